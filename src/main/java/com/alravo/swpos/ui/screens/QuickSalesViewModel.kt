/*
 * Holds the state of a quick-sale keypad screen, where the cashier enters a single amount,
 * optionally as a sum of several terms, and takes payment by cash, QR or pay link. Keypad handlers
 * all route through applyAmount, which recomputes the total and the display strings into one
 * immutable state flow. QR and pay-link checkouts first try the REST endpoints, then poll for
 * payment; if REST yields nothing they fall back to a socket that delivers the QR and the result.
 * A generation counter lets stale poll, socket and timeout results be dropped. Every successful
 * path ends in finalizeSale, which stores the sale locally and then syncs and prints in the
 * background.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.benefitpay.BenefitPayTransactionResult
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.BenefitCheckoutRepository
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.QuickPayItem
import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.BenefitCheckoutRequest
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.printer.ReceiptPrinter
import com.alravo.swpos.util.ConnectivityHelper
import com.alravo.swpos.util.CurrencyFormat
import com.alravo.swpos.util.Money
import com.alravo.swpos.util.QrCodeGenerator
import com.alravo.swpos.work.PendingSyncScheduler
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.WebSocket

class QuickSalesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Shared database helper; the repositories below take its readable or writable database on
     * each call instead of holding one.
     */
    internal val dbHelper = SwposDbHelper.getInstance(application)
    private val sessionStore = SessionStore(application)
    internal val apiConfigStore = ApiConfigStore(application)
    private val appPrefs = AppPreferencesStore(application)
    internal val salesRepository = LocalSalesRepository()
    internal val checkoutRepository = BenefitCheckoutRepository()
    /**
     * Cache of the catalogue item every quick sale is booked against; saveSale fills it on first
     * use so later sales skip the lookup.
     */
    internal var quickPayItem: QuickPayItem? = null

    private val _uiState = MutableStateFlow(QuickSalesUiState())
    val uiState: StateFlow<QuickSalesUiState> = _uiState.asStateFlow()

    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Remembers the last online state so refreshOnline can spot an offline-to-online transition;
     * it is written from network callbacks as well as from init.
     */
    @Volatile
    private var wasOnline: Boolean = false

    /**
     * Every network event re-reads the active network rather than trusting the network passed in,
     * so the state always reflects the system's current default.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshOnline()
        override fun onLost(network: Network) = refreshOnline()
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) = refreshOnline()
    }

    /**
     * Live checkout resources; closeCheckoutSession cancels or closes all three together.
     */
    private var socket: WebSocket? = null
    private var pollJob: Job? = null
    private var timeoutJob: Job? = null

    // Bumped for every checkout attempt; results from older attempts are ignored.
    internal var checkoutGeneration: Long = 0L

    /**
     * The online flag is read before the callback is registered, so the first state is correct
     * even if no callback fires.
     */
    init {
        wasOnline = isNetworkOnline()
        registerNetworkCallback()
        _uiState.update {
            it.copy(isOnline = wasOnline)
        }
        // The company name is read off the main thread, and a blank name falls back to the app
        // title; applyAmount then fills the formatted display fields the default state leaves
        // empty.
        viewModelScope.launch {
            val company = withContext(Dispatchers.IO) {
                loadCompanyName()
            }
            _uiState.update {
                it.copy(
                    companyName = company.ifBlank { appString(R.string.app_title) },
                )
            }
            applyAmount(_uiState.value.rawInput)
            // Sets a one-shot flag the screen must clear through consumeRegisterOpen after
            // navigating.
            if (shouldOpenRegister()) {
                _uiState.update { it.copy(needsRegisterOpen = true) }
            }
        }
    }

    fun consumeRegisterOpen() {
        _uiState.update { it.copy(needsRegisterOpen = false) }
    }

    fun consumeShare() {
        _uiState.update { it.copy(shareText = null) }
    }

    /**
     * The payment method can only change while entering an amount or while the cash confirmation
     * is open, never during a running checkout or on the receipt.
     */
    fun selectPayment(method: QuickSalesPayMethod) {
        val step = _uiState.value.step
        if (step != QuickSalesStep.ENTRY && step != QuickSalesStep.CASH_CONFIRM) return
        _uiState.update { it.copy(selectedPayment = method, errorMessage = null) }
    }

    fun startPayment() {
        when (_uiState.value.selectedPayment) {
            QuickSalesPayMethod.CASH -> requestCash()
            QuickSalesPayMethod.QR -> startQr()
            QuickSalesPayMethod.PAYLINK -> startPaylink()
        }
    }

    /**
     * Digits are only accepted on the entry step; a digit that would push the input past
     * MAX_RAW_DIGITS is silently dropped.
     */
    fun onDigit(digit: Char) {
        if (!digit.isDigit()) return
        if (_uiState.value.step != QuickSalesStep.ENTRY) return
        val next = _uiState.value.rawInput + digit
        if (isValidInput(next)) {
            applyAmount(next)
        }
    }

    /**
     * An empty input is left alone, so "00" can never start an amount.
     */
    fun onDoubleZero() {
        if (_uiState.value.step != QuickSalesStep.ENTRY) return
        val current = _uiState.value.rawInput
        if (current.isEmpty()) return
        val next = current + "00"
        if (isValidInput(next)) {
            applyAmount(next)
        }
    }

    /**
     * With the current input empty, backspace pops the last summed term back into the input for
     * editing; for example terms ["500","250"] and input "" become terms ["500"] and input "250".
     */
    fun onBackspace() {
        if (_uiState.value.step != QuickSalesStep.ENTRY) return
        val state = _uiState.value
        when {
            state.rawInput.isNotEmpty() -> applyAmount(state.rawInput.dropLast(1))
            state.sumTerms.isNotEmpty() -> applyAmount(
                state.sumTerms.last(),
                state.sumTerms.dropLast(1),
            )
        }
    }

    fun onClear() {
        if (_uiState.value.step != QuickSalesStep.ENTRY) return
        applyAmount("", emptyList())
    }

    /**
     * Pushes the current input onto the sum and clears it; a zero or empty input, or a sum already
     * holding MAX_SUM_TERMS terms, is ignored.
     */
    fun onAddTerm() {
        if (_uiState.value.step != QuickSalesStep.ENTRY) return
        val state = _uiState.value
        if (state.sumTerms.size >= MAX_SUM_TERMS) return
        val amountCents = Money.toCents(parseAmount(state.rawInput))
        if (amountCents <= 0L) return
        applyAmount("", state.sumTerms + state.rawInput)
    }

    fun onRemoveTerm(index: Int) {
        if (_uiState.value.step != QuickSalesStep.ENTRY) return
        val state = _uiState.value
        if (index !in state.sumTerms.indices) return
        val next = state.sumTerms.toMutableList().apply { removeAt(index) }
        applyAmount(state.rawInput, next)
    }

    /**
     * Only opens the confirmation; the sale is written only after confirmCash.
     */
    fun requestCash() {
        if (!_uiState.value.canPay) return
        _uiState.update {
            it.copy(
                step = QuickSalesStep.CASH_CONFIRM,
                showCashConfirm = true,
                errorMessage = null,
            )
        }
    }

    fun dismissCashConfirm() {
        _uiState.update { it.copy(step = QuickSalesStep.ENTRY, showCashConfirm = false) }
    }

    /**
     * isSubmitting guards against a double tap saving the same cash sale twice.
     */
    fun confirmCash() {
        if (_uiState.value.isSubmitting) return
        finalizeSale("cash", benefitReference = null, benefitStatus = null)
    }

    fun startQr() {
        startBenefitCheckout(isPaylink = false)
    }

    fun startPaylink() {
        startBenefitCheckout(isPaylink = true)
    }

    /**
     * Prefers the bare payment URL, then the earlier share text, then a freshly built message;
     * setting shareText triggers the screen's share action until consumeShare clears it.
     */
    fun sharePaylinkAgain() {
        val state = _uiState.value
        val text = state.paymentUrl?.takeIf { it.isNotBlank() }
            ?: state.shareText
            ?: paylinkShareText(state.amount, state.reference, state.paymentUrl)
        _uiState.update { it.copy(shareText = text) }
    }

    /**
     * The reference is read before the state is reset, because the reset clears it;
     * closeCheckoutSession bumps the generation, so late poll, socket or timeout results for this
     * checkout are ignored.
     */
    fun cancelCheckout() {
        val ref = _uiState.value.reference
        closeCheckoutSession()
        // The remote cancel runs on its own so the screen returns to entry at once.
        viewModelScope.launch { cancelRemoteQuietly(ref) }
        _uiState.update {
            it.copy(
                step = QuickSalesStep.ENTRY,
                showCashConfirm = false,
                checkoutState = QuickSalesCheckoutState.IDLE,
                checkoutMessage = null,
                qrBitmap = null,
                paymentUrl = null,
                shareText = null,
                reference = null,
                errorMessage = null,
                isSubmitting = false,
            )
        }
    }

    /**
     * Rebuilds the state from scratch, keeping only the payment choice, online flag and company
     * name; the final applyAmount runs with the now empty terms and refreshes the currency symbol.
     */
    fun startNewSale() {
        closeCheckoutSession()
        val payment = _uiState.value.selectedPayment
        val online = _uiState.value.isOnline
        val company = _uiState.value.companyName
        _uiState.update {
            QuickSalesUiState(
                amountText = formatDisplay(0.0),
                amountNumber = formatNumber(0.0),
                currencySymbol = CurrencyFormat.symbol,
                selectedPayment = payment,
                companyName = company,
                isOnline = online,
            )
        }
        applyAmount("")
    }

    /**
     * Prints only a sale that this screen has already stored.
     */
    fun printReceipt() {
        val saleId = _uiState.value.lastSale?.id ?: return
        viewModelScope.launch {
            runPrint(saleId)
        }
    }

    /**
     * Keeps rawInput, sumTerms and every derived display field consistent in one update. When the
     * input is empty the display shows the terms total, otherwise just the input being typed. With
     * three currency decimals, terms ["500","250"] and input "125" give amount 0.875, display
     * 0.125 and equation "0.500+0.250+0.125".
     */
    private fun applyAmount(raw: String, terms: List<String> = _uiState.value.sumTerms) {
        val rawValue = parseAmount(raw)
        val termsTotal = terms.sumOf { parseAmount(it) }
        val total = rawValue + termsTotal
        val displayInput = if (raw.isEmpty()) termsTotal else rawValue
        val sumLines = terms.map { formatNumber(parseAmount(it)) }
        val equation = buildEquationText(terms, raw)
        val payable = Money.toCents(total) > 0L
        _uiState.update {
            it.copy(
                rawInput = raw,
                sumTerms = terms,
                sumTermsDisplay = sumLines,
                sumEquation = equation,
                amountText = formatDisplay(displayInput),
                amountNumber = formatNumber(displayInput),
                amount = total,
                currencySymbol = CurrencyFormat.symbol,
                canPay = payable,
                errorMessage = null,
            )
        }
    }

    /**
     * An empty string is valid so backspace and clear can reach it; anything over MAX_RAW_DIGITS
     * characters or containing a non-digit is rejected.
     */
    private fun isValidInput(raw: String): Boolean {
        if (raw.isEmpty()) return true
        if (raw.length > MAX_RAW_DIGITS) return false
        return raw.all { it.isDigit() }
    }

    /**
     * The raw input counts minor units: it is divided by 10 to the currency's decimal count, so
     * "12345" is 123.45 with two decimals or 12.345 with three. Unparsable or blank input yields
     * 0.0.
     */
    private fun parseAmount(raw: String): Double {
        if (raw.isBlank()) return 0.0
        val minor = raw.toLongOrNull() ?: return 0.0
        val divisor = Math.pow(10.0, CurrencyFormat.decimals.coerceAtLeast(0).toDouble())
        return (minor.toDouble() / divisor).coerceAtLeast(0.0)
    }

    /**
     * Always shows at least three decimals, more if the currency has more, so 12.34 in a
     * two-decimal currency prints as "12.340"; Locale.US keeps the separator a dot.
     */
    private fun formatNumber(amount: Double): String {
        val minDecimals = CurrencyFormat.decimals.coerceAtLeast(0)
        val decimals = max(minDecimals, 3)
        val pattern = "%.${decimals}f"
        return String.format(Locale.US, pattern, amount)
    }

    private fun formatDisplay(amount: Double): String {
        val symbol = CurrencyFormat.symbol
        return symbol + formatNumber(amount)
    }

    /**
     * Empty with no terms, so the equation line only appears once a sum has started; a zero
     * current input adds no trailing "+".
     */
    private fun buildEquationText(terms: List<String>, currentRaw: String): String {
        if (terms.isEmpty()) return ""
        val parts = terms.map { formatNumber(parseAmount(it)) }
        val tail = parseAmount(currentRaw)
        val suffix = if (Money.toCents(tail) > 0L) "+${formatNumber(tail)}" else ""
        return parts.joinToString("+") + suffix
    }

    /**
     * Requires a payable amount, no submission in progress and a connection; offline shows a
     * message and keeps the entry step.
     */
    private fun startBenefitCheckout(isPaylink: Boolean) {
        val state = _uiState.value
        if (!state.canPay || state.isSubmitting) return
        if (!ConnectivityHelper.isOnline(getApplication())) {
            _uiState.update { it.copy(errorMessage = appString(R.string.quick_sales_need_network)) }
            return
        }

        // Closing any previous session bumps the generation, and the extra increment gives this
        // attempt a fresh value that every later callback is checked against.
        closeCheckoutSession()
        checkoutGeneration++
        val generation = checkoutGeneration
        // Local reference built from the clock; a REST response may replace it.
        val reference = "BP${System.currentTimeMillis()}"
        val total = state.amount

        _uiState.update {
            it.copy(
                step = if (isPaylink) QuickSalesStep.PAYLINK else QuickSalesStep.QR,
                showCashConfirm = false,
                checkoutState = QuickSalesCheckoutState.CONNECTING,
                checkoutMessage = null,
                qrBitmap = null,
                paymentUrl = null,
                shareText = null,
                reference = reference,
                errorMessage = null,
            )
        }

        // REST is tried first; when it succeeds, payment is detected by polling plus a timeout.
        // Otherwise the socket flow takes over. The generation check drops the result if the user
        // cancelled while REST was running.
        viewModelScope.launch {
            val restOk = tryRestCheckout(generation, isPaylink, total, reference)
            if (generation != checkoutGeneration) return@launch
            if (restOk) {
                beginPoll(generation, reference, total, isPaylink)
                startTimeout(generation)
                return@launch
            }
            startSocketCheckout(generation, isPaylink, total, reference)
        }
    }

    /**
     * Returns false, so that the socket path is used, when the API client or key is missing, the
     * call returns null, the response has neither a QR payload nor a payment URL, or anything
     * throws.
     */
    private suspend fun tryRestCheckout(
        generation: Long,
        isPaylink: Boolean,
        total: Double,
        reference: String,
    ): Boolean {
        val api = apiClient() ?: return false
        val key = apiConfigStore.getApiKey() ?: return false
        val request = BenefitCheckoutRequest(
            amount = Money.roundForApi(total),
            reference = reference,
            location_id = sessionStore.getLocationId(),
            register_id = sessionStore.getRegisterId(),
            employee_id = sessionStore.getEmployeeId(),
        )
        return try {
            val response = if (isPaylink) {
                checkoutRepository.createPaylink(api, key, request)
            } else {
                checkoutRepository.createQr(api, key, request)
            } ?: return false
            // A blank server reference falls back to the local one.
            val ref = response.reference?.takeIf { it.isNotBlank() } ?: reference
            val payload = response.qrPayload
            // Without an explicit URL, the repository derives one from the payload.
            val url = response.paymentUrl ?: checkoutRepository.paymentUrlFromPayload(payload)
            if (isPaylink) {
                if (url.isNullOrBlank() && payload.isNullOrBlank()) return false
            } else {
                if (payload.isNullOrBlank() && url.isNullOrBlank()) return false
            }
            // The QR image is built only from a payload; a pay link with just a URL shows no code.
            val bitmap = payload?.let { QrCodeGenerator.generate(it) }
            val share = if (isPaylink) paylinkShareText(total, ref, url ?: payload) else null
            if (generation != checkoutGeneration) return false
            _uiState.update {
                it.copy(
                    checkoutState = QuickSalesCheckoutState.WAITING,
                    qrBitmap = bitmap,
                    paymentUrl = url,
                    shareText = share,
                    reference = ref,
                )
            }
            true
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Waits for the socket to deliver the QR while it also reports the final paid or failed result
     * through callbacks. Those callbacks launch onto the view model scope tagged with this
     * generation, so results from an abandoned checkout are discarded.
     */
    private suspend fun startSocketCheckout(
        generation: Long,
        isPaylink: Boolean,
        total: Double,
        reference: String,
    ) {
        // Without a stored checkout configuration the checkout fails at once.
        val config = withContext(Dispatchers.IO) {
            checkoutRepository.loadConfig(dbHelper.readableDatabase)
        } ?: run {
            if (generation != checkoutGeneration) return
            _uiState.update {
                it.copy(
                    checkoutState = QuickSalesCheckoutState.FAILED,
                    checkoutMessage = appString(R.string.pos_benefitpay_not_configured),
                )
            }
            return
        }

        try {
            // The first lambda hands over the open socket so closeCheckoutSession can close it
            // later.
            val (payload, paymentUrl) = checkoutRepository.awaitQrFromSocket(
                { ws -> socket = ws },
                config,
                reference,
                total,
                { result ->
                    viewModelScope.launch { notifyCheckoutPaid(generation, result, total) }
                },
                { result ->
                    viewModelScope.launch { notifyCheckoutFailed(generation, result) }
                },
            )
            if (generation != checkoutGeneration) return
            // A payload that cannot be turned into a QR image fails the checkout instead of
            // showing an empty code.
            val bitmap = try {
                QrCodeGenerator.generate(payload)
            } catch (ex: Exception) {
                onCheckoutFailed(generation, ex.message)
                return
            }
            val share = if (isPaylink) paylinkShareText(total, reference, paymentUrl ?: payload) else null
            _uiState.update {
                it.copy(
                    checkoutState = QuickSalesCheckoutState.WAITING,
                    qrBitmap = bitmap,
                    paymentUrl = paymentUrl,
                    shareText = share,
                )
            }
            // The timeout starts only once the QR is shown, so time spent connecting does not
            // count.
            startTimeout(generation)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            onCheckoutFailed(generation, ex.message)
        }
    }

    /**
     * Polls the status endpoint (pollCheckout) while this checkout is current; the first check
     * comes only after one interval.
     */
    private fun beginPoll(
        generation: Long,
        reference: String,
        total: Double,
        isPaylink: Boolean,
    ) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            pollCheckout(generation, reference, total)
        }
    }

    /**
     * After 120 seconds (awaitCheckoutTimeout) the checkout fails with the timeout message unless
     * a newer generation or a close has already made it stale.
     */
    private fun startTimeout(generation: Long) {
        timeoutJob?.cancel()
        timeoutJob = viewModelScope.launch {
            awaitCheckoutTimeout(generation, this@QuickSalesViewModel)
        }
    }

    /**
     * Handles a confirmed payment from polling or the socket. The session is closed with
     * keepGeneration so the nested onCheckoutFailed still passes the generation check. The amount
     * reported by the gateway wins; a missing or unparsable orderAmount falls back to the amount
     * requested.
     */
    internal fun onCheckoutPaid(
        generation: Long,
        result: BenefitPayTransactionResult,
        fallbackTotal: Double,
    ) {
        if (generation != checkoutGeneration) return
        closeCheckoutSession(keepGeneration = true)
        val paidAmount = result.orderAmount?.trim()?.toDoubleOrNull()
            ?: fallbackTotal
        if (Money.toCents(paidAmount) <= 0L) {
            onCheckoutFailed(generation, appString(R.string.pos_error_valid_amount))
            return
        }
        _uiState.update {
            it.copy(
                amount = paidAmount,
                checkoutState = QuickSalesCheckoutState.IDLE,
                reference = result.referenceNumber ?: it.reference,
            )
        }
        // Whether the sale is booked as QR or pay link depends on the step still shown, which only
        // startBenefitCheckout sets.
        val paymentType = if (_uiState.value.step == QuickSalesStep.PAYLINK) {
            PAYLINK_PAYMENT_TYPE
        } else {
            QR_PAYMENT_TYPE
        }
        finalizeSale(
            paymentType = paymentType,
            benefitReference = result.referenceNumber ?: _uiState.value.reference,
            benefitStatus = result.transactionStatus,
        )
    }

    /**
     * Leaves the QR or pay-link step in place with FAILED, so the user can cancel or retry; a
     * blank or null message becomes the generic failure text.
     */
    internal fun onCheckoutFailed(generation: Long, message: String?) {
        if (generation != checkoutGeneration) return
        closeCheckoutSession(keepGeneration = true)
        val text = message?.takeIf { it.isNotBlank() }
            ?: appString(R.string.quick_sales_payment_failed)
        _uiState.update {
            it.copy(
                checkoutState = QuickSalesCheckoutState.FAILED,
                checkoutMessage = text,
            )
        }
    }

    /**
     * Checks the amount and the session synchronously and shows a message on failure; only the
     * database work runs in a coroutine.
     */
    private fun finalizeSale(
        paymentType: String,
        benefitReference: String?,
        benefitStatus: String?,
    ) {
        val total = _uiState.value.amount
        if (Money.toCents(total) <= 0L) {
            _uiState.update { it.copy(errorMessage = appString(R.string.quick_sales_need_amount)) }
            return
        }
        val employeeId = sessionStore.getEmployeeId()
        val locationId = sessionStore.getLocationId()
        val registerId = sessionStore.getRegisterId()
        if (employeeId == null || locationId == null || registerId == null) {
            _uiState.update {
                it.copy(errorMessage = appString(R.string.pos_error_missing_session))
            }
            return
        }
        viewModelScope.launch {
            saveSale(
                total = total,
                locationId = locationId,
                registerId = registerId,
                employeeId = employeeId,
                paymentType = paymentType,
                benefitReference = benefitReference,
                benefitStatus = benefitStatus,
            )
        }
    }

    /**
     * Books the whole amount as one line, quantity 1, of the quick-pay item at that price. The
     * sale is inserted, then read back so the receipt shows what was stored.
     */
    private suspend fun saveSale(
        total: Double,
        locationId: Int,
        registerId: Int,
        employeeId: Int,
        paymentType: String,
        benefitReference: String?,
        benefitStatus: String?,
    ) {
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        val itemInfo = quickPayItem ?: withContext(Dispatchers.IO) {
            ensureQuickPayItem()
        }.also { quickPayItem = it }
        val cartItems = listOf(
            CartItem(
                itemId = itemInfo.itemId,
                name = itemInfo.name,
                itemNumber = itemInfo.itemNumber,
                unitPrice = total,
                quantity = 1,
            ),
        )
        try {
            val localId = withContext(Dispatchers.IO) {
                insertPendingSaleRow(
                    locationId,
                    registerId,
                    employeeId,
                    cartItems,
                    paymentType,
                    total,
                    benefitReference,
                    benefitStatus,
                )
            }
            val stored = withContext(Dispatchers.IO) { loadSale(localId) }
            _uiState.update {
                it.copy(
                    step = QuickSalesStep.RECEIPT,
                    showCashConfirm = false,
                    checkoutState = QuickSalesCheckoutState.IDLE,
                    isSubmitting = false,
                    lastSale = stored,
                )
            }
            // Sync and print run in a separate coroutine so the receipt screen appears without
            // waiting for the network or the printer.
            viewModelScope.launch(Dispatchers.IO) {
                runSyncAndPrint(localId)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // A failed insert keeps the current step and shows the error text, or the generic
            // message when it is blank.
            val message = ex.message?.takeIf { it.isNotBlank() }
                ?: appString(R.string.quick_sales_payment_failed)
            _uiState.update { it.copy(errorMessage = message, isSubmitting = false) }
        }
    }

    /**
     * Sync is attempted only when both subdomain and API key are set; the sale is then re-read so
     * the receipt reflects any change the sync made. Printing follows only if auto-print is on and
     * a printer is configured.
     */
    internal suspend fun syncAndPrint(localId: Long) {
        val subdomain = apiConfigStore.getSubdomain()
        val apiKey = apiConfigStore.getApiKey()
        if (!subdomain.isNullOrBlank() && !apiKey.isNullOrBlank()) {
            val api = RetrofitFactory.create(subdomain)
            val db = dbHelper.writableDatabase
            val url = RetrofitFactory.v1SalesUrl(subdomain)
            salesRepository.trySync(localId, api, apiKey, db, url)
            val updated = loadSale(localId)
            _uiState.update { it.copy(lastSale = updated ?: it.lastSale) }
        }
        if (!appPrefs.isAutoPrintEnabled()) return
        val configured = withContext(Dispatchers.IO) {
            ReceiptPrinter.isPrintConfigured(getApplication(), dbHelper.readableDatabase)
        }
        if (configured) {
            runPrint(localId)
        }
    }

    /**
     * Turns the print result into a user message; a failure with no message falls back to the
     * exception's class name.
     */
    private suspend fun runPrint(saleId: Long) {
        val result = ReceiptPrinter.printReceipt(
            getApplication(),
            dbHelper.readableDatabase,
            saleId,
        )
        val message = result.fold(
            onSuccess = { appString(R.string.pos_receipt_printed) },
            onFailure = { ex ->
                val msg = ex.message?.takeIf { it.isNotBlank() } ?: ex.javaClass.simpleName
                appString(R.string.pos_print_failed, msg)
            },
        )
        _uiState.update { it.copy(printStatus = message) }
    }

    /**
     * Asks whether the current register needs its open screen before selling.
     */
    private suspend fun shouldOpenRegister(): Boolean = withContext(Dispatchers.IO) {
        RegisterSessionStore.needsOpenScreen(getApplication(), sessionStore.getRegisterId())
    }

    /**
     * The link is the URL when present, otherwise the reference, otherwise empty; the amount goes
     * through Money's cent conversion before formatting.
     */
    private fun paylinkShareText(amount: Double, reference: String?, url: String?): String {
        val amountText = Money.centsToDisplay(Money.toCents(amount))
        val link = url?.takeIf { it.isNotBlank() } ?: reference.orEmpty()
        return getApplication<Application>().getString(
            R.string.quick_sales_paylink_text,
            amountText,
            link,
        )
    }

    /**
     * Null when no subdomain is stored, so callers treat the API as unavailable.
     */
    internal fun apiClient(): VswApi? {
        val subdomain = apiConfigStore.getSubdomain() ?: return null
        return RetrofitFactory.create(subdomain)
    }

    /**
     * Does nothing without a reference, client or key; the result of the cancel call is not used.
     */
    private suspend fun cancelRemoteQuietly(reference: String?) {
        if (reference.isNullOrBlank()) return
        val api = apiClient() ?: return
        val key = apiConfigStore.getApiKey() ?: return
        checkoutRepository.cancelRemote(api, key, reference)
    }

    /**
     * By default bumps the generation so every outstanding result is ignored; onCheckoutPaid and
     * onCheckoutFailed pass keepGeneration because they already hold the current one. 1000 is the
     * WebSocket normal-closure code, and errors from closing are ignored.
     */
    private fun closeCheckoutSession(keepGeneration: Boolean = false) {
        if (!keepGeneration) {
            checkoutGeneration++
        }
        pollJob?.cancel()
        pollJob = null
        timeoutJob?.cancel()
        timeoutJob = null
        try {
            socket?.close(1000, "closed")
        } catch (ignored: Exception) {
        }
        socket = null
    }

    internal fun appString(resId: Int): String =
        getApplication<Application>().getString(resId)

    private fun appString(resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)

    /**
     * Registration failures are swallowed, leaving the online flag at its initial value.
     */
    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    /**
     * Pending syncs are queued only on an offline-to-online transition, not on every capability
     * change.
     */
    private fun refreshOnline() {
        val online = isNetworkOnline()
        _uiState.update { it.copy(isOnline = online) }
        if (online && !wasOnline) {
            PendingSyncScheduler.enqueueOnReconnect(getApplication())
        }
        wasOnline = online
    }

    /**
     * Online means the active network has internet capability and has been validated, not merely
     * connected.
     */
    private fun isNetworkOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Unregisters the callback and ends any checkout, which also bumps the generation so late
     * results are dropped.
     */
    override fun onCleared() {
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        closeCheckoutSession()
        super.onCleared()
    }

    private companion object {
        const val MAX_SUM_TERMS = 20
        const val MAX_RAW_DIGITS = 9
        const val QR_PAYMENT_TYPE = "benefitpay"
        const val PAYLINK_PAYMENT_TYPE = "paylink"
    }
}
