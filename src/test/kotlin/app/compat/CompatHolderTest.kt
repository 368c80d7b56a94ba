/*
 * Robolectric tests of CompatHolder, whose constructor arguments pick the role it plays, from
 * binder calls and content payloads to menus, fragments, headers, web messages, logging and
 * referrers. Binder tests put a FarSide at the remote end. It first enforces the expected
 * interface token, so a wrong descriptor fails the call. It then reads the parcel back exactly as
 * sent, and the callback binder it received can be answered. Global flags that a test flips are
 * reset in finally blocks.
 */
package app.compat

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentProviderClient
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.ContentInfo
import android.view.View
import android.widget.PopupMenu
import androidx.emoji2.text.MetadataRepoLoaderCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManagerImpl
import androidx.fragment.app.LaunchedFragmentInfo
import app.binder.ApiClient
import app.binder.ApiRequest
import app.credential.RestoreCredentialRequest
import app.events.EventLogger
import app.json.JsonTypeException
import app.menu.CascadingPopup
import app.menu.MenuModel
import app.menu.ShownMenu
import app.referrer.ReferrerClient
import app.request.CallRequest
import app.restore.RestoreCredentialClient
import app.result.ResultData
import app.safety.CrashGuard
import app.sdk.SdkCore
import app.sdk.SdkSettings
import app.service.ServiceClient
import app.setup.SetupCallback
import app.tasks.TaskCompletion
import app.view.InsetsControllerApi35
import com.android.installreferrer.api.ReferrerDetails
import com.getcapacitor.BridgeMessageListener
import com.getcapacitor.MessageHandler
import com.google.android.material.behavior.SwipeDismissBehavior
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.EnumSet
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The far side of a binder call: records code, flags and what [read] takes from the parcel. */
private class FarSide(val read: (Parcel) -> List<Any?>) : Binder() {
    var code = 0
    /**
     * Starts at -1 so that a call which never arrived cannot pass for flags 0.
     */
    var flags = -1
    var got: List<Any?> = emptyList()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        this.code = code
        this.flags = flags
        got = read(data)
        // Null for one-way calls; for two-way calls this lets the caller's readException succeed.
        reply?.writeNoException()
        return true
    }
}

/** Answers a query with the selection and its first argument. */
class EchoProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * A null args array gives a null second column.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf("selection", "arg")).apply { addRow(arrayOf(selection, args?.get(0))) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CompatHolderTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun bundle(value: String) = Bundle().apply { putString("k", value) }

    /** Reads the interface token, then the values [rest] reads. */
    private fun far(descriptor: String, rest: (Parcel) -> List<Any?>) =
        FarSide { it.enforceInterface(descriptor); rest(it) }

    /** Calls the callback binder as the far side answers. */
    private fun answer(callback: Any?, text: String) {
        // The same layout ApiCallback reads: the no-exception header, then the string.
        val p = Parcel.obtain().apply { writeNoException(); writeString(text) }
        (callback as IBinder).transact(1, p, null, 0)
        p.recycle()
    }

    /**
     * Answers each method by name from pairs and returns null otherwise; used to fake boundary
     * interfaces.
     */
    private fun answers(vararg pairs: Pair<String, Any?>) = InvocationHandler { _, m, _ -> mapOf(*pairs)[m.name] }

    /**
     * With a context and kind 11, load runs on a thread named EmojiCompatInitializer. onFailed is
     * expected because the test app ships no such font, and the thread must end once the executor
     * shuts down.
     */
    @Test fun emojiLoaderReportsOnItsOwnThreadThenEnds() {
        val done = CountDownLatch(1)
        var heard = ""
        var thread: Thread? = null
        // The latch's countDown and await make heard and thread, which are written on the loader
        // thread, visible here.
        CompatHolder(context, 11).load(object : MetadataRepoLoaderCallback {
            override fun onLoaded(font: Typeface) = hear("loaded")
            override fun onFailed(error: Throwable) = hear("failed")
            fun hear(what: String) {
                heard = what
                thread = Thread.currentThread()
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals("failed", heard) // no font asset here
        assertEquals("EmojiCompatInitializer", thread!!.name)
        thread!!.join(10_000)
        assertFalse(thread!!.isAlive)
    }

    /**
     * The holder writes 1 and the request's bundle, or 0 alone for null. It sends code 1 one-way
     * and settles the task with null at once.
     */
    @Test fun serviceCallIsOneWayAndCompletesAtOnce() {
        val far = far("com.google.android.gms.common.internal.service.ICommonService") {
            val flag = it.readInt()
            listOf(flag, if (flag == 1) it.readBundle(javaClass.classLoader)!!.getString("k") else null)
        }
        val task = TaskCompletion()
        CompatHolder(CallRequest(bundle("req")), 1).accept(ServiceClient(far), task)
        assertEquals(listOf(1, IBinder.FLAG_ONEWAY, listOf(1, "req")), listOf(far.code, far.flags, far.got))
        assertEquals(Result.success(null), task.outcome)
        // A null request still sends, with only the 0 flag.
        CompatHolder(null, 1).accept(ServiceClient(far), TaskCompletion())
        assertEquals(listOf(0, null), far.got)
    }

    /**
     * The api call sends code 2 one-way with a callback binder, the request id, an int 1 and an
     * empty bundle. The task stays open until that binder is called back.
     */
    @Test fun apiCallSendsCallbackAndCompletesOnAnswer() {
        val far = far("com.google.android.gms.common.internal.service.IApiService") {
            listOf(it.readStrongBinder(), it.readString(), it.readInt(), it.readBundle(javaClass.classLoader)!!.isEmpty)
        }
        val task = TaskCompletion()
        CompatHolder(ApiRequest("id-7"), 7).accept(ApiClient(far), task)
        assertEquals(listOf(2, IBinder.FLAG_ONEWAY), listOf(far.code, far.flags))
        // drop(1) skips the binder, which is checked by answering it below.
        assertEquals(listOf("id-7", 1, true), far.got.drop(1))
        assertNull(task.outcome)
        // Runs ApiCallback.onTransact, which completes the task with the string.
        answer(far.got[0], "granted")
        assertEquals(Result.success("granted"), task.outcome)
    }

    /**
     * Unlike the others, this call is two-way (flags 0) and uses code 4, with the typed request
     * first and the callback binder last.
     */
    @Test fun restoreCallSendsRequestThenCallback() {
        val far = far("com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService") {
            listOf(it.readInt(), it.readBundle(javaClass.classLoader)!!.getString("k"), it.readStrongBinder())
        }
        val task = TaskCompletion()
        CompatHolder(RestoreCredentialRequest(bundle("restore")), 3).accept(RestoreCredentialClient(far), task)
        assertEquals(listOf(4, 0, 1, "restore"), listOf(far.code, far.flags) + far.got.take(2))
        assertNull(task.outcome)
        answer(far.got[2], "restored")
        assertEquals(Result.success("restored"), task.outcome)
    }

    /**
     * Over a platform ContentInfo, the holder reads clip, flags and source from it, returns the
     * same instance, and prints it inside ContentInfoCompat{...}.
     */
    @Test fun contentInfoPayload() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        val payload = CompatHolder(info)
        assertSame(clip, payload.getClip())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, payload.getFlags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, payload.getSource())
        assertSame(info, payload.getContentInfo())
        assertEquals("ContentInfoCompat{$info}", payload.toString())
    }

    /**
     * dismissView slides the view off by its width of 300 and fades it to alpha 0. Direction 0
     * (start to end) moves +300 in LTR and -300 in RTL, and direction 1 does the reverse. If
     * canSwipeDismissView is false, nothing moves and false is returned.
     */
    @Test fun swipeDismissMovesViewOffByItsWidth() {
        // A view resolves to RTL only in an app that declares RTL support.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        fun dismiss(direction: Int, rtl: Boolean, may: Boolean = true): Triple<Boolean, Int, Float> {
            val behavior = object : SwipeDismissBehavior<View>() { override fun canSwipeDismissView(view: View) = may }
            behavior.swipeDirection = direction
            // Left 0 and width 300, which is the distance the dismiss should move.
            val view = View(context).apply { layout(0, 0, 300, 10) }
            view.layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            return Triple(CompatHolder(behavior, 0).dismissView(view), view.left, view.alpha)
        }
        assertEquals(Triple(true, 300, 0f), dismiss(0, rtl = false))
        assertEquals(Triple(true, -300, 0f), dismiss(0, rtl = true))
        assertEquals(Triple(true, -300, 0f), dismiss(1, rtl = false))
        assertEquals(Triple(true, 300, 0f), dismiss(1, rtl = true))
        assertEquals(Triple(false, 0, 1f), dismiss(0, rtl = false, may = false))
    }

    /**
     * From a context and a uri, the holder acquires a client for that authority. query sends the
     * selection query = ? with the arguments, and close releases the client. An authority with no
     * provider yields a null cursor.
     */
    @Test fun providerQueryRunsSelectionAndReleases() {
        // Registers EchoProvider under app.echo so the uri resolves.
        Robolectric.buildContentProvider(EchoProvider::class.java).create("app.echo")
        val holder = CompatHolder(context, Uri.parse("content://app.echo/fonts"))
        holder.query(Uri.parse("content://app.echo/fonts"), null, arrayOf("emoji"))!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("query = ?", "emoji"), listOf(it.getString(0), it.getString(1)))
        }
        holder.close()
        assertTrue(shadowOf(holder.delegate as ContentProviderClient).isReleased)
        val none = CompatHolder(context, Uri.parse("content://app.nobody/fonts"))
        assertNull(none.query(Uri.parse("content://app.nobody/fonts"), null, arrayOf("x")))
        none.close()
    }

    /**
     * Hover posts a message with what 0 and the hovered menu as its token, due 200 ms later, and
     * cancelCallbacks removes it. Once rescheduled, it closes the next shown menu at 200 ms, not
     * at 199, and leaves the hovered menu open.
     */
    @Test fun hoverSchedulesClosingOfNextMenu() {
        // Used to read the next task time and to advance the clock by hand.
        val looper = shadowOf(Looper.getMainLooper())
        val handler = Handler(Looper.getMainLooper())
        val (hovered, next) = List(2) { MenuModel(PopupMenu(context, View(context)).menu) }
        val holder = CompatHolder(CascadingPopup(handler, listOf(ShownMenu(hovered), ShownMenu(next))), 0)
        val item = hovered.add("item")
        holder.scheduleCallback(hovered, item)
        assertTrue(handler.hasMessages(0, hovered))
        assertEquals(SystemClock.uptimeMillis() + 200, looper.nextScheduledTaskTime.toMillis())
        holder.cancelCallbacks(hovered, item)
        assertFalse(handler.hasMessages(0, hovered))
        holder.scheduleCallback(hovered, item)
        looper.idleFor(Duration.ofMillis(199))
        assertTrue(next.isOpen)
        looper.idleFor(Duration.ofMillis(1))
        assertFalse(next.isOpen)
        assertTrue(hovered.isOpen)
    }

    /**
     * Each result takes the oldest launched entry. f1 gets request 5 with the code and intent.
     * gone has no active fragment, so the second result is logged and dropped. The third finds the
     * queue empty.
     */
    @Test fun intentSenderResultGoesToOldestFragment() {
        val args = ArrayList<Any?>()
        val manager = FragmentManagerImpl()
        manager.fragmentStore.active["f1"] = object : Fragment() {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { args.addAll(listOf(requestCode, resultCode, data)) }
        }
        manager.launchedFragments.add(LaunchedFragmentInfo("f1", 5))
        manager.launchedFragments.add(LaunchedFragmentInfo("gone", 6))
        val holder = CompatHolder(manager, 0)
        val data = Intent("picked")
        repeat(3) { holder.onIntentSenderResult(ResultData(Activity.RESULT_OK, data)) }
        assertEquals(listOf(5, Activity.RESULT_OK, data), args)
        val logs = ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        assertEquals("Intent Sender result delivered for unknown Fragment gone", logs[0])
        assertTrue(logs[1].startsWith("No IntentSenders were started for"))
    }

    /**
     * Only a parameterized type whose argument is an enum class works: ArrayList<TimeUnit> yields
     * an empty, writable EnumSet, while a raw class or AbstractSet<E> throws JsonTypeException.
     */
    @Test fun enumSetFromParameterizedType() {
        // The anonymous subclass keeps the type argument in its generic superclass.
        val type = object : ArrayList<TimeUnit>() {}.javaClass.genericSuperclass
        val set = CompatHolder(type, 0).createEnumSet()
        assertEquals(EnumSet.noneOf(TimeUnit::class.java), set)
        @Suppress("UNCHECKED_CAST") (set as EnumSet<TimeUnit>).add(TimeUnit.SECONDS)
        assertThrows(JsonTypeException::class.java) { CompatHolder(EnumSet::class.java, 0).createEnumSet() }
        assertThrows(JsonTypeException::class.java) { CompatHolder(EnumSet::class.java.genericSuperclass, 0).createEnumSet() }
    }

    /**
     * Values are trimmed, names are kept as given, and duplicates are kept in order. removeHeader
     * ignores case, so ACCEPT drops both Accept and accept.
     */
    @Test fun headerListTrimsAndRemovesAnyCase() {
        val headers = CompatHolder(0)
        headers.addPair("Accept", "  text/plain ")
        headers.addPair("X-Id", "1")
        headers.addPair("accept", "*/*")
        assertArrayEquals(arrayOf("Accept", "text/plain", "X-Id", "1", "accept", "*/*"), headers.values().namesAndValues)
        headers.removeHeader("ACCEPT")
        assertArrayEquals(arrayOf("X-Id", "1"), headers.values().namesAndValues)
    }

    /**
     * The holder acts as a web message listener that reports two features. Type 0 delivers the
     * payload string, type 1 the byte array, and an unknown type is dropped; with PAYLOAD_FEATURE
     * off, the getData string is used instead. The reply peer is made once through the Callable
     * and shared by every message.
     */
    @Test fun postedMessagesReachCapacitorWithOnePeer() {
        val messages = MessageHandler()
        val holder = CompatHolder(BridgeMessageListener(messages), 0)
        assertArrayEquals(arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"), holder.getSupportedFeatures())
        var created = 0
        var peer: Any? = null
        // Caches and counts the object the Callable creates, and returns it on later calls.
        val reply = InvocationHandler { _, _, a -> peer ?: (a!![0] as Callable<*>).call().also { created++; peer = it } }
        val port = answers()
        val bytes = byteArrayOf(1, 2)
        fun post(type: Int) = holder.onPostMessage(null, answers("getData" to "plain", "getPorts" to arrayOf(port),
            "getMessagePayload" to answers("getType" to type, "getAsString" to "text", "getAsArrayBuffer" to bytes)), null, true, reply)
        post(0)
        post(1)
        post(5) // unknown payload type: dropped
        WebFeatures.PAYLOAD_FEATURE.supported = false
        // Reset in finally so that a failure cannot leave the feature off for later tests.
        try { post(5) } finally { WebFeatures.PAYLOAD_FEATURE.supported = true }
        val data = messages.received.map { it.first as app.message.MessageData }
        assertEquals(listOf("text", bytes, "plain"), data.map { it.data })
        // The port arrives wrapped, with a boundary proxy over the fake port as its target.
        assertSame(port, Proxy.getInvocationHandler(data[0].ports.single()!!.target))
        assertEquals(1, created)
        assertTrue(messages.received.all { it.second === peer })
        assertSame(reply, Proxy.getInvocationHandler((peer as ReplyProxy).boundary))
    }

    /**
     * With logging off, the second event is skipped, leaving one line under the logger's name.
     */
    @Test fun sdkEventLoggedOnlyWhileLoggingAllowed() {
        val holder = CompatHolder(context, "app")
        holder.logSdkEvent(Bundle(), "opened")
        SdkSettings.loggingEnabled = false
        try { holder.logSdkEvent(Bundle(), "hidden") } finally { SdkSettings.loggingEnabled = true }
        val logs = ShadowLog.getLogsForTag("EventLogger").map { it.msg }
        assertEquals(1, logs.size)
        assertTrue(logs[0].startsWith("app: opened"))
    }

    /**
     * handleReferrer takes the connection result. On 0 it stores utm_source=fb but not
     * utm_source=google, and marks is_referrer_updated; on 2 it only marks it; on 1 it writes
     * nothing. Each of these ends the connection once. A holder that CrashGuard has disabled does
     * nothing, and a throwing client gets the holder disabled.
     */
    @Test fun referrerStoredAndConnectionEnded() {
        // Set first, since reading SdkCore.context throws until it is assigned.
        SdkCore.context = context
        val prefs = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
        class Client(val referrer: String?) : ReferrerClient {
            var ended = 0
            override fun getInstallReferrer() =
                ReferrerDetails(Bundle().apply { putString("install_referrer", referrer ?: throw IllegalStateException()) })
            override fun endConnection() { ended++ }
        }
        val callback = object : SetupCallback {}
        fun handle(code: Int, client: Client = Client("utm_source=fb"), disabled: Boolean = false): Pair<Map<String, *>, Int> {
            // Cleared each round so that only this call's writes are seen.
            prefs.edit().clear().commit()
            val holder = CompatHolder(client, callback)
            if (disabled) CrashGuard.handle(RuntimeException("crashed"), holder)
            holder.handleReferrer(code)
            return Pair(prefs.all, client.ended)
        }
        assertEquals(Pair(mapOf("install_referrer" to "utm_source=fb", "is_referrer_updated" to true), 1), handle(0))
        assertEquals(Pair(mapOf("is_referrer_updated" to true), 1), handle(0, Client("utm_source=google")))
        assertEquals(Pair(mapOf("is_referrer_updated" to true), 1), handle(2))
        assertEquals(Pair(emptyMap<String, Any>(), 1), handle(1))
        assertEquals(Pair(emptyMap<String, Any>(), 0), handle(0, disabled = true))
        val failing = CompatHolder(Client(null), callback)
        failing.handleReferrer(0)
        assertTrue(CrashGuard.isDisabled(failing))
    }

    /**
     * A window and a view give an API 35 insets controller over both; 16 alone gives a
     * ConcurrentHashMap; an activity with 11 gives the application context; with 5 it gives an
     * EventLogger.
     */
    @Test fun otherRolesPickTheirDelegates() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        val controller = CompatHolder(activity.window, view).delegate as InsetsControllerApi35
        assertSame(activity.window, controller.window)
        assertSame(view, controller.keyboard.target)
        assertTrue(CompatHolder(16).delegate is ConcurrentHashMap<*, *>)
        assertSame(context, CompatHolder(activity, 11).delegate)
        assertTrue(CompatHolder(activity, 5).delegate is EventLogger)
    }
}
