/*
 * Runs as a JUnit test so that Robolectric can host the activity, then reads the script named by
 * the danmu.script property one line at a time and turns each command into a Screen action. The
 * commands are: type, tap (always the connect button), loaded, page (which collects the following
 * lines up to a lone "." into one snapshot), rotate, permission and back. The screen is printed
 * after each non-blank line, including unknown ones. When the property is unset, only the opening
 * screen is printed. The screen field is replaced after rotate, because recreation builds new
 * views.
 */
package com.oblafen.live

import android.widget.Toast
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The program's start here, not a test: `mvn -q test -Dtest=DanmuLauncher -Ddanmu.script=FILE`.
 * Robolectric hosts DanmuActivity, and the script stands in for the user, the WebView and the live
 * room's page (see README.md). The screen is printed at the start and after each line of the script.
 */
@RunWith(RobolectricTestRunner::class)
class DanmuLauncher {
    private val controller = Robolectric.buildActivity(DanmuActivity::class.java).setup()
    private var screen = Screen(controller.get())
    /**
     * Counts the toasts already printed, since the shadow's list keeps every toast the app has
     * shown.
     */
    private var toastsSeen = 0

    @Test
    fun run() {
        println("== open")
        show()
        // An unset property ends the run here. The whole file is read before the first command
        // runs.
        val lines = File(System.getProperty("danmu.script") ?: return).readLines().iterator()
        while (lines.hasNext()) {
            val line = lines.next().trim()
            // A blank line splits into a single empty word, which the "" branch skips without
            // printing the screen.
            val words = line.split(Regex("\\s+"))
            if (line.isNotEmpty()) println("== $line")
            when (words[0]) {
                "" -> continue
                "type" -> screen.type(line.removePrefix("type").trim())
                "tap" -> screen.tap(screen.connect)
                "loaded" -> {
                    // The callback object changes only when pageLoaded leads to a new
                    // evaluateJavascript call. Comparing identities shows whether the script was
                    // injected, and only then is its first line printed.
                    val injectedBefore = screen.web.lastEvaluatedJavascriptCallback
                    screen.pageLoaded()
                    if (screen.web.lastEvaluatedJavascriptCallback !== injectedBefore) {
                        println("evaluated: ${screen.web.lastEvaluatedJavascript.lines().first()}")
                    }
                }
                "page" -> {
                    val snapshot = StringBuilder()
                    while (lines.hasNext()) {
                        val pageLine = lines.next().trim()
                        // Page lines are trimmed, so leading spaces never reach the snapshot.
                        if (pageLine == ".") break
                        snapshot.append(pageLine).append("\n")
                    }
                    screen.page(snapshot.toString())
                }
                "rotate" -> {
                    controller.recreate()
                    Screen.idle()
                    screen = Screen(controller.get())
                }
                "permission" -> {
                    // A word without a dot gets the resource prefix, so PROTECTED_MEDIA_ID becomes
                    // "android.webkit.resource.PROTECTED_MEDIA_ID", the value of
                    // PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.
                    val request = AskedPermission(words.drop(1).map { if ("." in it) it else "android.webkit.resource.$it" }.toTypedArray())
                    screen.web.webChromeClient?.onPermissionRequest(request)
                    Screen.idle()
                    // Prints "unanswered" when the app neither granted nor denied the request.
                    println(request.granted?.let { "granted: ${it.joinToString()}" } ?: if (request.denied) "denied" else "unanswered")
                }
                "back" -> {
                    screen.tap(screen.back)
                    println("finishing: ${screen.activity.isFinishing}")
                }
                else -> println("unknown line: $line")
            }
            show()
        }
        Thread.sleep(2000) // pushes still in flight
    }

    private fun show() {
        println("address: ${screen.address.text}")
        println("button:  ${screen.connect.text}")
        println("status:  ${screen.status.text}")
        println("count:   ${screen.count.text}")
        screen.lines().forEach { println("  $it") }
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        toasts.drop(toastsSeen).forEach { println("toast:   ${toastText(it)}") }
        toastsSeen = toasts.size
        println("webview: ${screen.web.lastLoadedUrl}")
    }

    /**
     * Reads the shadow's private text field by reflection, so every toast since the last print can
     * be listed, not only the latest.
     */
    private fun toastText(toast: Toast) =
        ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(Shadow.extract(toast))
}
