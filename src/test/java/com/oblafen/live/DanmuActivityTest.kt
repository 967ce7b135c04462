/*
 * Robolectric tests drive DanmuActivity through Screen. Each test builds the activity, types an
 * address, taps the connect button, and fakes the WebView's page-finished callback and the
 * bridge's snapshot calls. It then checks the visible views, the WebView shadow's last loaded URL
 * and evaluated script, and the companion's fields. The connected flag, room URL, count and lines
 * live in DanmuActivity's companion and outlive any one activity, so every test starts from the
 * reset in @Before. Pushes go to whatever URL the danmu.api system property names at the time they
 * are sent.
 */
package com.oblafen.live

import android.view.View
import android.webkit.PermissionRequest
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DanmuActivityTest {
    private val room = "https://live.example/123"

    @Before
    fun resetCompanion() {
        DanmuActivity.isConnected = false
        DanmuActivity.liveRoomUrl = ""
        DanmuActivity.danmuCount = 0
        DanmuActivity.danmuLines.clear()
        // Pushes go to a closed port on this machine unless a test points them elsewhere.
        System.setProperty("danmu.api", "http://127.0.0.1:9/danmu_api.aspx")
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist and can be
     * found before any test touches them.
     */
    private fun start() = Robolectric.buildActivity(DanmuActivity::class.java).setup()

    private fun open() = Screen(start().get())

    /**
     * The optional controller lets the recreation test keep hold of the same controller it later
     * recreates. The page-finished call is what moves the status to connected and injects the
     * observer script.
     */
    private fun connected(controller: ActivityController<DanmuActivity> = start()) =
        Screen(controller.get()).apply { type(room); tap(connect); pageLoaded() }

    /**
     * Strips the timestamp prefix, so "[12:30:05] 💬 a: b" gives "💬 a: b"; a line without "] "
     * comes back whole.
     */
    private fun content(line: String) = line.substringAfter("] ")

    @Test
    fun opensWithItsViewsAndBackClosesIt() {
        val screen = open()
        assertEquals("📡 抖音弹幕监听", screen.title.text.toString())
        assertEquals("🔗 连接", screen.connect.text.toString())
        assertEquals("● 未连接", screen.status.text.toString())
        assertEquals("弹幕: 0", screen.count.text.toString())
        assertEquals(View.GONE, screen.webView.visibility)
        // The page script and Screen.page reach the activity through this interface name, so it
        // must be registered as soon as the activity is created.
        assertNotNull(screen.web.getJavascriptInterface("MengBridge"))
        screen.tap(screen.back)
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun anEmptyAddressOnlyToasts() {
        val screen = open()
        // Whitespace alone counts as empty, so the address is trimmed before the check; nothing is
        // loaded and the button keeps its label.
        screen.type("   ")
        screen.tap(screen.connect)
        assertEquals("请输入直播地址", ShadowToast.getTextOfLatestToast())
        assertEquals("🔗 连接", screen.connect.text.toString())
        assertNull(screen.web.lastLoadedUrl)
    }

    @Test
    fun connectResetsLoadsAndInjectsWhenThePageFinishes() {
        // The count and an old line are seeded before the activity opens, to show that tapping
        // connect clears both. The padded address then shows that the URL is trimmed before it is
        // loaded.
        DanmuActivity.danmuCount = 7
        DanmuActivity.danmuLines.add("old")
        val screen = open()
        screen.type(" $room ")
        screen.tap(screen.connect)
        assertEquals("⏹ 断开", screen.connect.text.toString())
        assertEquals("● 连接中...", screen.status.text.toString())
        assertEquals("弹幕: 0", screen.count.text.toString())
        assertEquals("", screen.list.text.toString())
        assertEquals(room, screen.web.lastLoadedUrl)
        // Nothing is evaluated at load time; injection waits for onPageFinished.
        assertNull(screen.web.lastEvaluatedJavascript)

        screen.pageLoaded()
        assertEquals("● 已连接", screen.status.text.toString())
        assertTrue(screen.web.lastEvaluatedJavascript.contains("MutationObserver"))
    }

    @Test
    fun snapshotsBecomeChatWelcomeGiftAndFollowLines() {
        val screen = connected()
        // Page text such as the title, short strings, bare digits, a clock time, counters, a
        // digits-only name and a shopping prompt is mixed with real messages. Only five lines
        // survive: one chat, two entrances, one gift kept word for word, and one follow.
        val first = "抖音直播\n小明：你好 主播\nab\n12345\n12:30\n1.5万\n点赞 999\n123：数字名\n小红：去购买\n" +
            "阿强来了\n来了宝宝来了\n小刚送出了小心心 x1\n小明关注了\n粉丝关注了\n"
        screen.page(first)
        assertEquals(
            listOf("💬 小明: 你好 主播", "👋 阿强: 进入直播间", "👋 来了宝宝: 进入直播间", "🎁 小刚送出了小心心 x1", "❤️ 小明: 关注了主播"),
            screen.lines().map(::content)
        )
        // Every kept line starts with a two-digit hh:mm:ss stamp in brackets.
        assertTrue(screen.lines().all { it.matches(Regex("^\\[\\d{2}:\\d{2}:\\d{2}] .+")) })
        assertEquals("弹幕: 5", screen.count.text.toString())

        // Only what follows the previous snapshot is new; once the list drops old lines, and a new
        // one comes before other page text, only the lines not in the previous snapshot are.
        screen.page(first + "小白：第二条\n")
        screen.page("小白：第二条\n小黑：第三条\n抖音直播\n")
        assertEquals(listOf("💬 小白: 第二条", "💬 小黑: 第三条"), screen.lines().drop(5).map(::content))
        // Five from the first snapshot, one from the repeat-plus-one snapshot, and one from the
        // reordered snapshot give 5 + 1 + 1 = 7.
        assertEquals(7, DanmuActivity.danmuCount)
    }

    @Test
    fun eachDanmuIsPushedToTheDanmuApi() {
        // The queue passes each request from the server's thread to the test thread. Port 0 lets
        // the system pick a free port, which is read back below.
        val received = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/danmu_api.aspx") { exchange ->
            received.add(exchange.requestMethod + " " + exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            System.setProperty("danmu.api", "http://127.0.0.1:${server.address.port}/danmu_api.aspx")
            connected().page("小明：你好 主播\n")
            // The push happens off the test thread, so poll waits up to ten seconds. The split
            // limit of 2 keeps everything after the method as the body.
            val (method, body) = received.poll(10, TimeUnit.SECONDS)!!.split(" ", limit = 2)
            assertEquals("POST", method)
            // Each key=value pair is URL-decoded as UTF-8, so the encoded space inside the chat
            // text comes back as a space.
            val form = body.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            assertEquals(
                mapOf(
                    "action" to "push", "user_id" to "46", "platform" to "DY", "username" to "小明",
                    "content" to "你好 主播", "msg_type" to "chat", "live_room_url" to room
                ),
                form
            )
        } finally {
            // Stopping in finally frees the port even when an assertion fails or the poll returns
            // null.
            server.stop(0)
        }
    }

    @Test
    fun disconnectLoadsBlankAndDropsQueuedSnapshots() {
        val screen = connected()
        // With thenIdle false, the work the bridge posts stays queued on the main looper until the
        // tap below drains it.
        screen.page("小明：你好\n", thenIdle = false)
        screen.tap(screen.connect)
        assertEquals("🔗 连接", screen.connect.text.toString())
        assertEquals("● 已断开", screen.status.text.toString())
        assertEquals("about:blank", screen.web.lastLoadedUrl)
        assertEquals("弹幕: 0", screen.count.text.toString())
        // A late page-finished callback after disconnecting must not bring the status back to
        // connected.
        screen.pageLoaded()
        assertEquals("● 已断开", screen.status.text.toString())
    }

    @Test
    fun recreationRestoresTheLast500LinesAndReloadsWhileConnected() {
        val controller = start()
        // Sends 501 chat lines in one snapshot. Only the last 500 survive recreation, so the first
        // kept line is number 2, while the count keeps all 501.
        connected(controller).page((1..501).joinToString("") { "用户$it：消息$it\n" })

        controller.recreate()
        // Recreation posts its work to the main looper, so it is drained before the new views are
        // read.
        Screen.idle()
        // Recreation makes a new activity with new views, so a fresh Screen is needed.
        val after = Screen(controller.get())
        assertEquals(room, after.address.text.toString())
        assertEquals("⏹ 断开", after.connect.text.toString())
        assertEquals("● 已连接", after.status.text.toString())
        assertEquals("弹幕: 501", after.count.text.toString())
        assertEquals(500, after.lines().size)
        assertEquals("💬 用户2: 消息2", content(after.lines().first()))
        assertEquals(room, after.web.lastLoadedUrl)
        after.pageLoaded()
        assertTrue(after.web.lastEvaluatedJavascript.contains("MutationObserver"))
        // After the reload and re-injection, a new snapshot is still taken as new and appended
        // after the restored lines.
        after.page("新人：你好\n")
        assertEquals("💬 新人: 你好", content(after.lines().last()))
    }

    @Test
    fun onlyProtectedMediaIsGranted() {
        val screen = connected()
        val client = screen.web.webChromeClient

        // A request that mixes camera and protected media is granted only the protected media
        // resource and is not denied. A camera-only request is denied and gets no grant.
        val mixed = AskedPermission(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        client.onPermissionRequest(mixed)
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), mixed.granted?.toList())
        assertFalse(mixed.denied)

        val camera = AskedPermission(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        client.onPermissionRequest(camera)
        assertNull(camera.granted)
        assertTrue(camera.denied)
    }
}
