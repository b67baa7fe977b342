/*
 * Forwards each request unchanged, then reports the response's Date header to ServerClock before
 * returning it.
 */
package com.alravo.swpos.network

import com.alravo.swpos.pager.ServerClock
import okhttp3.Interceptor
import okhttp3.Response

/** Источник серверного времени: заголовок `Date` каждого HTTP-ответа передаём в [ServerClock]. */
class ServerDateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // OkHttp returns null here when the response lacks a Date header, so noteHttpDate can
        // receive null.
        ServerClock.noteHttpDate(response.header("Date"))
        return response
    }
}
