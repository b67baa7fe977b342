/*
 * Applies token and merchant events to a TokenLink state and derives from it the single job to run
 * next. Callers pass each event through reduce and keep the returned copy. They then ask nextJob
 * what to run, and report the outcome back as a Register or Delete event. shouldRetry and
 * deleteSettled classify the HTTP results that decide which outcome event applies. A pending
 * DELETE always takes priority over the upsert.
 */
package com.alravo.swpos.pager

/**
 * Lógica PURA (sin Android) del registro de tokens: aplica eventos sobre el estado
 * [TokenLink] y decide a partir de él el siguiente trabajo ([TokenJob]).
 *
 * Modelo de estado (ver [TokenLink]): `token` + `resUuid` describen el registro
 * intentado; `linkedResUuid` es la res_uuid bajo la que el registro quedó enlazado;
 * `deleteResUuid` es la res_uuid del DELETE pendiente. `retryUpsert` y
 * `retryDelete` marcan los trabajos que quedan por ejecutar.
 */
object TokenRegistration {

  /** Huella para el log: solo los primeros 8 caracteres; vacío si no hay valor. */
  fun logHint(secret: String?): String =
    if (!secret.isNullOrEmpty()) secret.take(8) else ""

  /**
   * ¿Un fallo del POST amerita retry? SÍ ante errores de transporte, sin código
   * HTTP, 408, 429 y 5xx; NO ante 2xx ni el resto de los códigos.
   */
  fun shouldRetry(ioFailure: Boolean, httpCode: Int?): Boolean =
    ioFailure || httpCode == null ||
      httpCode == 408 || httpCode == 429 || httpCode in 500..599

  /** Función pura: aplica el evento al estado y devuelve el estado nuevo. */
  fun reduce(state: TokenLink, event: TokenEvent): TokenLink = when (event) {
    is TokenEvent.TokenSaved ->
      state.copy(
        token = event.token,
        linkedResUuid = // la bandera anterior solo es válida del MISMO token
          if (state.token == event.token) state.linkedResUuid else null,
        retryUpsert = !state.loggedOut && !state.resUuid.isNullOrBlank(),
      )
    is TokenEvent.MerchantKnown -> when {
      // A blank res_uuid is ignored and the state is returned untouched.
      event.resUuid.isBlank() -> state
      // El comercio cambió respecto al enlazado: queda un DELETE pendiente bajo
      // la res_uuid enlazada anterior.
      state.linkedResUuid != null && state.linkedResUuid != event.resUuid ->
        state.copy(
          resUuid = event.resUuid,
          deleteResUuid = state.linkedResUuid, // DELETE real pendiente
          retryDelete = !state.token.isNullOrBlank(),
          retryUpsert = !state.loggedOut && !state.token.isNullOrBlank(),
        )
      else ->
        state.copy(
          resUuid = event.resUuid,
          retryUpsert = !state.loggedOut && !state.token.isNullOrBlank(),
        )
    }
    TokenEvent.MerchantCleared -> {
      // Prefers the linked res_uuid, then the attempted one, then a DELETE already pending; e.g.
      // linked null and resUuid "A" means the DELETE targets "A".
      val deleteResUuid = state.linkedResUuid ?: state.resUuid ?: state.deleteResUuid
      state.copy(
        resUuid = null,
        linkedResUuid = null,
        deleteResUuid = deleteResUuid,
        retryUpsert = false,
        // DELETE con res_uuid Y token ⇒ ejecutable.
        retryDelete = !deleteResUuid.isNullOrBlank() && !state.token.isNullOrBlank(),
      )
    }
    TokenEvent.LoggedIn ->
      state.copy(
        loggedOut = false,
        retryUpsert = !state.token.isNullOrBlank() && !state.resUuid.isNullOrBlank(),
      )
    TokenEvent.LoggedOut -> {
      // resUuid is kept, unlike MerchantCleared, so that a later LoggedIn can queue the upsert
      // again for the same merchant.
      val deleteResUuid = state.linkedResUuid ?: state.resUuid ?: state.deleteResUuid
      state.copy(
        linkedResUuid = null,
        deleteResUuid = deleteResUuid,
        loggedOut = true,
        retryUpsert = false,
        retryDelete = !deleteResUuid.isNullOrBlank() && !state.token.isNullOrBlank(),
      )
    }
    // Rebuilds the upsert flag from session, token and res_uuid, so a registration is attempted on
    // every start when all three are present.
    TokenEvent.AppStarted ->
      // Con sesión, token y res_uuid presentes, repone el upsert pendiente.
      if (!state.loggedOut && !state.token.isNullOrBlank() && !state.resUuid.isNullOrBlank())
        state.copy(retryUpsert = true)
      else state
    // Marks the attempted res_uuid as linked, so a later merchant switch, clear or logout knows
    // which res_uuid to delete.
    TokenEvent.RegisterSucceeded ->
      state.copy(
        linkedResUuid = state.resUuid,
        retryUpsert = false,
      )
    // A retryable failure, as judged by shouldRetry, leaves the upsert pending; RegisterRejected
    // covers the rest.
    TokenEvent.RegisterFailed ->
      state.copy(retryUpsert = true)
    TokenEvent.RegisterRejected ->
      // Rechazo definitivo: no se reintenta.
      state.copy(retryUpsert = false)
    // Keeps any upsert already pending, such as one queued by a merchant switch, so it runs once
    // the old registration is gone.
    TokenEvent.DeleteSucceeded ->
      state.copy(
        linkedResUuid = null,
        deleteResUuid = null,
        // Con la sesión viva y registro intentado, el upsert vuelve a quedar pendiente.
        retryUpsert = state.retryUpsert ||
          (!state.loggedOut && !state.token.isNullOrBlank() && !state.resUuid.isNullOrBlank()),
        retryDelete = false,
      )
    // deleteResUuid is left set, so nextJob returns Delete again.
    TokenEvent.DeleteFailed ->
      state.copy(retryDelete = true)
  }

  /** Trabajo implicado por el estado; el DELETE retenido va antes que el upsert. */
  fun nextJob(state: TokenLink): TokenJob {
    // A null or blank token yields None even with a DELETE pending.
    val token = state.token?.takeIf { it.isNotBlank() } ?: return TokenJob.None
    return when {
      // For example, after MerchantKnown switches from "A" to "B", both flags are set, and "A" is
      // deleted before "B" is upserted.
      state.retryDelete && !state.deleteResUuid.isNullOrBlank() -> TokenJob.Delete
      state.retryUpsert && !state.loggedOut && !state.resUuid.isNullOrBlank() &&
        token.isNotBlank() -> TokenJob.Upsert
      else -> TokenJob.None
    }
  }

  /**
   * A 2xx or a 404 both mean nothing is left registered under that res_uuid, so the DELETE is
   * considered done.
   */
  fun deleteSettled(httpCode: Int): Boolean = httpCode in 200..299 || httpCode == 404
}
