package com.example.meditech.eVisit.helpers

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * External sign-in (UMA): recognizes the portal's UMA start URL and fetches its redirect without
 * following it, so the redirect can be opened in the browser and its cookies given to the WebView.
 */
class UmaHelper {

    /**
     * url is the request's URL; response is what the WebView gets in place of loading it.
     */
    class FetchResponse(
        @JvmField val redirect: Uri,
        @JvmField val cookies: List<String>,
        @JvmField val url: String,
        @JvmField val response: WebResourceResponse
    )

    /** A portal (http or https) URL whose path ends in "umastart", the twin of the "umaresult" app link. */
    fun isUMAStart(uri: Uri): Boolean {
        /**
         * Compared lower-cased, so "HTTPS" counts too.
         */
        val scheme = uri.scheme?.lowercase()
        return (scheme == "https" || scheme == "http") && uri.path?.endsWith("umastart", ignoreCase = true) == true
    }

    @Throws(IOException::class)
    fun fetchUmaRedirect(request: WebResourceRequest, userAgent: String): FetchResponse {
        val url = request.url.toString()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Following the redirect would hide its Location and the cookies set with it.
            connection.instanceFollowRedirects = false
            request.requestHeaders?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // Set after the request's own headers, so it replaces any User-Agent among them.
            connection.setRequestProperty("User-Agent", userAgent)
            // The WebView's cookies live in CookieManager, not in HttpURLConnection's handler, so
            // they are copied in by hand.
            CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }

            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            // A relative Location such as "/login" resolves against the request URL; no Location
            // gives Uri.EMPTY.
            val redirect = if (location == null) Uri.EMPTY else Uri.parse(URL(URL(url), location).toString())
            // Header names match case-insensitively; every Set-Cookie value is kept.
            val cookies = connection.headerFields.filterKeys { "Set-Cookie".equals(it, ignoreCase = true) }.values.flatten()
            val body = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() } ?: ByteArray(0)

            // A WebResourceResponse can't carry a 3xx status: the WebView gets the redirect's body as a 200 page
            val redirected = status in 300..399
            // WebResourceResponse rejects an empty reason phrase, so a 418 without one gets
            // "Status 418".
            val reason = if (redirected) "OK" else connection.responseMessage?.takeIf { it.isNotEmpty() } ?: "Status $status"
            val response = WebResourceResponse("text/html", "UTF-8", if (redirected) 200 else status, reason,
                emptyMap(), ByteArrayInputStream(body))

            return FetchResponse(redirect, cookies, url, response)
        } finally {
            connection.disconnect()
        }
    }
}
