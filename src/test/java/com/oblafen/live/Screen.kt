/*
 * Walks the activity's content view tree once, at construction, and picks each view by its type or
 * its text. It therefore relies on the labels: the status starts with "●", the count starts with
 * "弹幕:", the back button has its label, and the title is the first TextView. Each user action
 * drains the main looper afterwards, so UI work the activity posts is applied before anything is
 * read. page calls the bridge's onDanmu by reflection on a fresh thread, off the main thread as
 * the page would. AskedPermission records how the app answered.
 */
package com.oblafen.live

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** The views of a DanmuActivity as a user finds them, and the WebView's part, for tests and the launcher. */
class Screen(val activity: DanmuActivity) {
    /**
     * Fails at once if the content view is missing.
     */
    private val views = mutableListOf<View>().also { collect(activity.findViewById<View>(android.R.id.content)!!, it) }
    private val texts = views.filterIsInstance<TextView>()

    val title = texts.first()
    val address = views.filterIsInstance<EditText>().single()
    val back = texts.single { it is Button && it.text == "返回" } as Button
    /**
     * Connect is whichever Button is not back, so it is found whatever its current label.
     */
    val connect = texts.single { it is Button && it != back } as Button
    val status = texts.single { it.text.startsWith("●") }
    val count = texts.single { it.text.startsWith("弹幕:") }
    /**
     * The message text is the first child of the only ScrollView.
     */
    val list = views.filterIsInstance<ScrollView>().single().getChildAt(0) as TextView
    val webView = views.filterIsInstance<WebView>().single()
    /**
     * The shadow exposes the last loaded URL, the evaluated script, the clients and the registered
     * interfaces.
     */
    val web = shadowOf(webView)

    fun type(text: String) = address.setText(text)

    fun tap(button: Button) {
        button.performClick()
        idle()
    }

    fun pageLoaded() {
        // Calls the client's onPageFinished directly with the last loaded URL, since no real page
        // loads.
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        idle()
    }

    /** What the page's observer hands to the bridge: the bridge is called off the main thread. */
    fun page(snapshot: String, thenIdle: Boolean = true) {
        val bridge = web.getJavascriptInterface("MengBridge")
        // Marking the method accessible lets the call work even when the bridge's class is not
        // public.
        val onDanmu = bridge.javaClass.getMethod("onDanmu", String::class.java).apply { isAccessible = true }
        // join waits for onDanmu to return, but the work it posts to the main thread stays queued
        // until idle.
        Thread { onDanmu.invoke(bridge, snapshot) }.apply { start() }.join()
        if (thenIdle) idle()
    }

    /**
     * Empty lines, including the trailing one after the last newline, are dropped.
     */
    fun lines() = list.text.lines().filter { it.isNotEmpty() }

    companion object {
        /**
         * Runs every task due on the main looper.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        private fun collect(view: View, into: MutableList<View>) {
            into.add(view)
            // A WebView is a ViewGroup, but its children are not the activity's views, so the walk
            // stops there.
            if (view is ViewGroup && view !is WebView) {
                for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
            }
        }
    }
}

/** A permission request as the page makes it, keeping what the app answered. */
class AskedPermission(private val asked: Array<String>) : PermissionRequest() {
    var granted: Array<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse("https://live.example")
    override fun getResources() = asked
    override fun grant(resources: Array<String>) { granted = resources }
    override fun deny() { denied = true }
}
