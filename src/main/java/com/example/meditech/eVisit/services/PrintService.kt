/*
 * printHTML renders the HTML in an off-screen WebView and, once the page finishes, passes that
 * view to printWebView. printWebView wraps the view's own print adapter in FinishAdapter, so the
 * caller's callback runs after the print job finishes. The shared instance keeps at most one HTML
 * view pending, in htmlWebView.
 */
package com.example.meditech.eVisit.services

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Hands a WebView, or HTML loaded into a new WebView, to Android's PrintManager; the callback runs
 * when the print job's adapter finishes (or at once when nothing could be printed).
 */
class PrintService {

    companion object {
        val shared = PrintService()
    }

    // Holds the WebView that loads the HTML until it is printed
    private var htmlWebView: WebView? = null

    fun printHTML(context: Context, html: String, callback: () -> Unit) {
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Only the latest pending view prints: a page started by an earlier printHTML call
                // is ignored and its callback never runs. Clearing the field first keeps a second
                // onPageFinished from printing twice.
                if (htmlWebView === view) {
                    htmlWebView = null
                    printWebView(view, callback)
                }
            }
        }
        htmlWebView = webView
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun printWebView(webView: WebView, callback: () -> Unit) {
        val printManager = webView.context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        val jobName = webView.title?.takeIf { it.isNotEmpty() } ?: "Document"
        val adapter: PrintDocumentAdapter? = webView.createPrintDocumentAdapter(jobName)
        // For example, with no print service, or with a view that gives no adapter, the callback
        // runs at once and nothing prints.
        if (printManager == null || adapter == null ||
            printManager.print(jobName, FinishAdapter(adapter, callback), PrintAttributes.Builder().build()) == null) {
            callback()
        }
    }

    /**
     * Passes every step to the wrapped adapter unchanged. In onLayout and onWrite, the callback
     * parameter is the framework's result callback, which shadows the caller's one.
     */
    private class FinishAdapter(val adapter: PrintDocumentAdapter, val callback: () -> Unit) : PrintDocumentAdapter() {
        override fun onStart() = adapter.onStart()

        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?,
                              callback: LayoutResultCallback?, extras: Bundle?) =
            adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)

        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?,
                             callback: WriteResultCallback?) =
            adapter.onWrite(pages, destination, cancellationSignal, callback)

        override fun onFinish() {
            adapter.onFinish()
            callback()
        }
    }
}
