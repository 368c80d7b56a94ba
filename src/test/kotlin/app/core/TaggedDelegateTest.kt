/*
 * Robolectric tests that build TaggedDelegate through its many constructors and check each action
 * against the real framework or library object it wraps. These objects include a content resolver,
 * views, menus, a binder client, a fragment manager and preference stores. FilesProvider serves
 * fixed query rows and cache-directory files, so content reads can be steered by the last URI
 * segment. InstallReceiver forwards a broadcast to onInstallResult, so ordered-broadcast result
 * codes can be observed. All tests share one Robolectric application and its main looper. Some
 * effects only appear after idle() runs posted work, and some tests reset or set static state
 * before use.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Insets
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns.DATE_ADDED
import android.provider.MediaStore.MediaColumns.DATE_TAKEN
import android.provider.OpenableColumns
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManagerImpl
import androidx.fragment.app.LaunchedFragmentInfo
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.RecyclerView
import app.menu.MenuModel
import app.sdk.SdkCore
import app.tasks.TaskCompletion
import appbar.ActivityDelegate
import appbar.ToolbarBar
import appbar.ToolbarDecor
import com.getcapacitor.PluginCall
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.UPCAWriter
import compat.ViewInsets
import concurrent.WorkerThreadFactory
import credentials.CredentialClient
import files.FileMissingException
import files.ReadOptions
import files.UnsupportedAccessException
import flowimpl.SafeStreamCollector
import input.EditTextHelper
import kotlinx.coroutines.runBlocking
import layout.ChildParams
import menu.PresenterCallback
import menu.SubMenuModel
import net.ConnectionRoute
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
import recycler.ItemLayoutParams
import recycler.LayoutController
import sheet.SheetDialog
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.ArrayDeque
import java.util.concurrent.ThreadPoolExecutor

/** Serves files of its cache directory by last path segment; query rows depend on the name. */
class FilesProvider : ContentProvider() {
    /**
     * Returning true lets Robolectric register the provider under the authority passed to
     * setupContentProvider.
     */
    override fun onCreate() = true
    /**
     * Columns are chosen by the last path segment. For example, "taken" gives DATE_TAKEN 111 and
     * DATE_ADDED 222, and "blank" gives null in both of its columns. Any other name gets only a
     * display-name column, so readers find no date or size column and must fall back.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        when (uri.lastPathSegment) {
            "taken" -> MatrixCursor(arrayOf(DATE_TAKEN, DATE_ADDED)).apply { addRow(arrayOf(111L, 222L)) }
            "added" -> MatrixCursor(arrayOf(DATE_ADDED)).apply { addRow(arrayOf(222L)) }
            "sized" -> MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(42L)) }
            "blank" -> MatrixCursor(arrayOf(DATE_TAKEN, OpenableColumns.SIZE)).apply { addRow(arrayOf(null, null)) }
            else -> MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("f")) }
        }
    /**
     * The last path segment names a file in the cache directory. The descriptor spans the whole
     * file, so a size fallback reads its full length, for example 5 for five written bytes.
     */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val file = File(context!!.cacheDir, uri.lastPathSegment!!)
        // The URI string in the exception is what the delegate later exposes as
        // FileMissingException.uri.
        if (!file.exists()) throw FileNotFoundException(uri.toString())
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }
    /**
     * Type lookup and writes are stubs returning null or 0, since the tests only query and open
     * files.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Reports an install result for the broadcast it receives. */
class InstallReceiver(private val code: Int, private val error: Serializable?) : ProfileInstallReceiver() {
    /**
     * Each broadcast builds a fresh delegate over this receiver with kind 0 and passes the
     * constructor's code and error. The delegate sets the ordered-broadcast result code from them,
     * which the final receiver in installResult reads.
     */
    override fun onReceive(context: Context, intent: Intent) = TaggedDelegate(this, 0).onInstallResult(code, error)
}

/**
 * The Robolectric runner supplies the shadowed Android framework that every test relies on.
 */
@RunWith(RobolectricTestRunner::class)
class TaggedDelegateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * setup() drives the activity through create, start and resume, so it has a live window.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Runs everything queued on the main looper; needed where the delegate posts work instead of
     * doing it at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A window callback over the activity's that records panel calls. */
    private fun recorder(base: Window.Callback, calls: MutableList<String>, prepared: Boolean = true) =
        object : Window.Callback by base {
            // Records the close without forwarding it; every callback not overridden here goes to
            // the activity's own callback.
            override fun onPanelClosed(featureId: Int, menu: Menu) { calls += "closed $featureId" }
            // Always reports the menu as opened.
            override fun onMenuOpened(featureId: Int, menu: Menu) = true.also { calls += "opened $featureId" }
            // Returns the chosen `prepared` flag, so a test can make panel preparation refuse and
            // check that no open follows.
            override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) = prepared.also { calls += "prepare $featureId" }
        }

    /**
     * The store holds a default account id, that id's account JSON and an options entry that is
     * not JSON. savedAccount must still return the account JSON.
     */
    @Test fun sharedInstanceOverSignInStore() {
        // commit() writes synchronously, so the values are in place before getInstance reads the
        // store.
        app.getSharedPreferences("com.google.android.gms.signin", 0).edit()
            .putString("defaultGoogleSignInAccount", "id")
            .putString("googleSignInAccount:id", "{\"id\":\"id\"}")
            .putString("googleSignInOptions:id", "not json")
            .commit()
        // Clears the static singleton so getInstance builds a new delegate over the seeded store
        // rather than reusing one from another test.
        TaggedDelegate.instance = null
        val delegate = TaggedDelegate.getInstance(app)
        // forApplication must hand back the same singleton that getInstance created.
        assertSame(delegate, TaggedDelegate.forApplication(app))
        val store = delegate.target as SignInStore
        assertEquals("{\"id\":\"id\"}", store.savedAccount())
        // After clearPreferences, no key is left in the store, not only the account keys.
        delegate.clearPreferences()
        assertTrue(store.preferences.all.isEmpty())
    }

    /**
     * Error mapping: FileNotFoundException becomes FileMissingException carrying the URI string.
     * UnsupportedOperationException is wrapped as the cause of UnsupportedAccessException. Any
     * other IOException is returned as the same instance.
     */
    @Test fun loadErrorsMapped() {
        val uri = Uri.parse("content://app.test/x")
        val missing = TaggedDelegate.toLoadError(FileNotFoundException(), uri)
        assertEquals(uri.toString(), (missing as FileMissingException).uri)
        val unsupported = UnsupportedOperationException()
        assertSame(unsupported, (TaggedDelegate.toLoadError(unsupported, uri) as UnsupportedAccessException).cause)
        val other = IOException()
        assertSame(other, TaggedDelegate.toLoadError(other, uri))
        val delegate = TaggedDelegate(0, false)
        // unwrapResult passes a success through unchanged and maps a failure's exception by the
        // same rules as toLoadError.
        assertEquals(Result.success(5), TaggedDelegate.unwrapResult(delegate, Result.success(5), uri))
        val failed = TaggedDelegate.unwrapResult(delegate, Result.failure<Int>(FileNotFoundException()), uri)
        assertTrue(failed.exceptionOrNull() is FileMissingException)
    }

    @Test fun collectionItem() {
        // The first argument sets selection and the second the row index; the other arguments are
        // not checked here.
        val holder = TaggedDelegate.obtainCollectionItem(true, 1, 2, 3, 4)
        assertEquals(11, holder.kind)
        val info = holder.target as CollectionItemInfo
        assertTrue(info.isSelected)
        assertEquals(1, info.rowIndex)
    }

    @Test fun readThroughContentResolver() = runBlocking {
        Robolectric.setupContentProvider(FilesProvider::class.java, "app.test")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        File(app.cacheDir, "data").writeBytes(bytes)
        val delegate = TaggedDelegate(app.contentResolver, 0)
        fun uri(name: String) = Uri.parse("content://app.test/$name")
        // DATE_TAKEN, else DATE_ADDED
        assertEquals(111L, delegate.loadImageInfo(uri("taken")).getOrThrow())
        assertEquals(222L, delegate.loadImageInfo(uri("added")).getOrThrow())
        // "blank" has a null DATE_TAKEN and no DATE_ADDED column, so the result falls through to
        // 0.
        assertEquals(0L, delegate.loadImageInfo(uri("blank")).getOrThrow())
        // SIZE column, else the descriptor length
        assertEquals(42L, delegate.readMetadata(uri("sized"), ReadOptions()).getOrThrow())
        // "data" hits the provider's default branch with no SIZE column, so the size comes from
        // the opened descriptor: 5 bytes.
        assertEquals(5L, delegate.readMetadata(uri("data"), ReadOptions()).getOrThrow())
        // Once a "blank" file exists, its null SIZE value also falls back to the descriptor
        // length, giving 5.
        File(app.cacheDir, "blank").writeBytes(bytes)
        assertEquals(5L, delegate.readMetadata(uri("blank"), ReadOptions()).getOrThrow())
        // bytes; a missing file fails
        assertTrue(bytes.contentEquals(delegate.loadDataFromUri(uri("data"), "r").getOrThrow()))
        // No "none" file exists, so the provider throws FileNotFoundException, which comes back
        // wrapped as FileMissingException.
        val missing = delegate.loadDataFromUri(uri("none"), "r").exceptionOrNull()
        assertEquals(uri("none").toString(), (missing as FileMissingException).uri)
        // a decoded bitmap
        File(app.cacheDir, "image.png").outputStream().use {
            // A 3×2 PNG, so matching width and height prove the bytes were really decoded.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val bitmap = delegate.loadFilmBitmap(uri("image.png")).getOrThrow()
        assertEquals(3, bitmap.width)
        assertEquals(2, bitmap.height)
    }

    @Test fun softKeyboard() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val edit = EditText(activity)
        activity.setContentView(edit)
        // The activity's window must have focus before the input method will show the soft
        // keyboard.
        controller.windowFocusChanged(true)
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        val delegate = TaggedDelegate(edit, 0)
        delegate.showKeyboard()
        assertTrue(edit.isFocused)
        // Focus is taken at once, but the keyboard request is posted, so it stays hidden until the
        // looper runs.
        assertFalse(imm.isSoftInputVisible)
        idle()
        assertTrue(imm.isSoftInputVisible)
        // Hiding takes effect immediately, with no idle needed.
        delegate.hideKeyboard()
        assertFalse(imm.isSoftInputVisible)
    }

    @Test fun targetActions() {
        val call = PluginCall()
        // resolvePluginCall must mark the wrapped call as resolved.
        TaggedDelegate(call, 0).resolvePluginCall()
        assertTrue(call.resolved)

        // This constructor creates its own mutable set of routes as the target.
        val routes = TaggedDelegate(7)
        @Suppress("UNCHECKED_CAST") val set = routes.target as MutableSet<ConnectionRoute>
        set += listOf(ConnectionRoute("a", 1), ConnectionRoute("b", 2))
        // A new but equal ConnectionRoute removes the stored one, so removal goes by equality, not
        // identity.
        routes.removeRoute(ConnectionRoute("a", 1))
        assertEquals(setOf(ConnectionRoute("b", 2)), set)

        val detached = ArrayList<View>()
        val recycler = object : RecyclerView(app) {
            override fun onChildDetachedFromWindow(child: View) { detached += child }
        }
        // The child carries a running animation so the test can check that removal clears it.
        val child = View(app).apply { animation = AlphaAnimation(0f, 1f) }
        recycler.addView(child)
        // removeChildAt must detach the child from the window, clear its animation and remove it
        // from the RecyclerView.
        TaggedDelegate(recycler, 0).removeChildAt(0)
        assertEquals(listOf(child), detached)
        assertNull(child.animation)
        assertEquals(0, recycler.childCount)
    }

    @Test fun collectsFlowThroughSafeCollector() {
        val got = ArrayList<Any?>()
        // collectFlow hands the lambda a collector and forwards each emitted value, in order, to
        // the given action.
        runBlocking { TaggedDelegate { it.emit(1); it.emit(2) }.collectFlow { got += it } }
        assertEquals(listOf<Any?>(1, 2), got)
        var safe: SafeStreamCollector? = null
        // An exception thrown inside the flow block propagates out of collectFlow unchanged in
        // type.
        assertThrows(IOException::class.java) {
            runBlocking { TaggedDelegate { safe = it as SafeStreamCollector; throw IOException() }.collectFlow { } }
        }
        // Even on failure, the SafeStreamCollector passed to the block ends up released.
        assertTrue(safe!!.released)
    }

    @Test fun boundsOfLayoutController() {
        val controller = LayoutController(app).apply { setPadding(10, 0, 16, 0) }
        val params = ItemLayoutParams(100, 50).apply { decorInsets.set(8, 0, 8, 0); leftMargin = 4; rightMargin = 4 }
        val child = View(app)
        controller.addView(child, params)
        // Exact specs make the controller 500 by 100, so its padding edges are fixed for the
        // bounds checks.
        controller.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        controller.layout(0, 0, 500, 100)
        val bounds = TaggedDelegate(controller, 0)
        // Parent end is width minus right padding, 500 − 16 = 484; parent start is the left
        // padding, 10.
        assertEquals(484, bounds.getParentEnd())
        assertEquals(10, bounds.getParentStart())
        assertSame(child, bounds.findViewAt(0))
        // The expected value reads as the child's left edge 14 minus decor inset 8 and left margin
        // 4, giving 2. The end mirrors it: right edge 114 plus 8 plus 4, giving 126.
        assertEquals(14 - 8 - 4, bounds.getChildStart(child))
        assertEquals(114 + 8 + 4, bounds.getChildEnd(child))
    }

    @Test fun exclusionString() {
        val exclusion = TaggedDelegate("ab", 3)
        val rasterizer = TypefaceEmojiRasterizer().apply { cache = 9 }
        // Range [1,3) of "xaby" is exactly "ab". The call returns false and sets the rasterizer
        // cache from 9 to 5.
        assertFalse(exclusion.handleEmoji("xaby", 1, 3, rasterizer))
        assertEquals(5, rasterizer.cache)
        // Range [0,2) is "xa", which does not match. The call returns true and leaves the cache at
        // 5.
        assertTrue(exclusion.handleEmoji("xaby", 0, 2, rasterizer))
        assertEquals(5, rasterizer.cache)
        // getResult returns the delegate itself.
        assertSame(exclusion, exclusion.getResult())
    }

    @Test fun credentialCall() {
        // The interface token that the client writes and Far checks with enforceInterface; the
        // strings must match or the transaction fails.
        val descriptor = "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService"
        class Far(val error: Exception?) : Binder() {
            val seen = ArrayList<Any?>()
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface(descriptor)
                // Records the transaction code, whether a callback binder was written, the int
                // before the bundle, and the bundle's "k" value.
                seen.addAll(listOf(code, data.readStrongBinder() != null, data.readInt(), data.readBundle()!!.getString("k")))
                // writeException makes the client side rethrow an exception of the same type and
                // message when it reads the reply.
                if (error == null) reply!!.writeNoException() else reply!!.writeException(error)
                return true
            }
        }
        val request = TaggedDelegate(GetCredentialRequest(Bundle().apply { putString("k", "v") }), 0)
        val far = Far(null)
        request.accept(CredentialClient(far), TaskCompletion())
        // Expect code 1, a non-null callback binder, the int 1, and the request bundle's value "v"
        // carried through intact.
        assertEquals(listOf<Any?>(1, true, 1, "v"), far.seen)
        // The remote IllegalStateException resurfaces from accept with its message "x".
        val error = assertThrows(IllegalStateException::class.java) {
            request.accept(CredentialClient(Far(IllegalStateException("x"))), TaskCompletion())
        }
        assertEquals("x", error.message)
    }

    @Test fun scopeStack() {
        val scopes = TaggedDelegate(12)
        // With an empty stack, checkScope(5) and checkDataCompleted both pass, and peekScope
        // reports 0.
        scopes.checkScope(5)
        scopes.checkDataCompleted()
        assertEquals(0L, scopes.peekScope())
        @Suppress("UNCHECKED_CAST") val stack = scopes.target as ArrayDeque<Long>
        stack.push(3L)
        // With 3 on top, checkScope(5) still passes.
        scopes.checkScope(5)
        stack.push(-1L)
        assertEquals(-1L, scopes.peekScope())
        // With −1 on top, checkScope(−1) passes, but checkScope(5) and checkDataCompleted both
        // throw IOException.
        scopes.checkScope(-1)
        assertThrows(IOException::class.java) { scopes.checkScope(5) }
        assertThrows(IOException::class.java) { scopes.checkDataCompleted() }
    }

    @Test fun installResult() {
        fun broadcast(receiver: InstallReceiver): Int {
            // The receiver is registered only for this one action, so the broadcast reaches it and
            // then the final result receiver.
            app.registerReceiver(receiver, IntentFilter("app.test.INSTALL"), Context.RECEIVER_EXPORTED)
            var code = -1
            // The final receiver runs last and captures the result code the InstallReceiver set.
            // It starts from initial code 0, so −1 would mean no delivery.
            app.sendOrderedBroadcast(Intent("app.test.INSTALL"), null, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { code = resultCode }
            }, null, 0, null, null)
            idle()
            // Unregistering keeps each call to a single InstallReceiver.
            app.unregisterReceiver(receiver)
            return code
        }
        assertEquals(1, broadcast(InstallReceiver(1, null)))
        val error = IOException("io")
        assertEquals(7, broadcast(InstallReceiver(7, error)))
        TaggedDelegate(0, false).onDiagnosticCompressed()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { Triple(it.type, it.msg, it.throwable) }
        // Code 1 logs a debug success line. Code 7 logs an error line carrying the same
        // IOException. onDiagnosticCompressed adds one debug line, all under the
        // "ProfileInstaller" tag.
        assertEquals(listOf(Triple(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null),
            Triple(Log.ERROR, "RESULT_IO_EXCEPTION", error),
            Triple(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null)), logs)
    }

    @Test fun menuCallbacks() {
        val activity = activity()
        val calls = ArrayList<String>()
        activity.window.callback = recorder(activity, calls)
        val menu = MenuModel(PopupMenu(activity, View(activity)).menu)
        val bar = TaggedDelegate(ActivityDelegate(activity.window), 20)
        // On the window-backed bar, a close reaches onPanelClosed and preparing reaches
        // onMenuOpened, both with feature 108, and preparing returns true.
        bar.onMenuChanged(menu, false)
        assertTrue(bar.onPrepareMenu(menu))
        assertEquals(listOf("closed 108", "opened 108"), calls)

        calls.clear()
        val presenter = widget.MenuPresenterBase()
        presenter.callback = object : PresenterCallback {
            override fun onMenuChanged(menu: MenuModel, opened: Boolean) { calls += "changed $opened" }
            override fun onPrepareMenu(menu: MenuModel) = true.also { calls += "prepare" }
        }
        val item = menu.add("item")
        val sub = SubMenuModel(menu, item)
        val delegate = TaggedDelegate(presenter, 0)
        // On the presenter path, the change is forwarded to the presenter's callback, and the root
        // menu is not left open.
        delegate.onMenuChanged(sub, true)
        assertFalse(menu.isOpen)
        // With no menu shown by the presenter, preparing forwards to its callback and returns
        // true.
        assertTrue(delegate.onPrepareMenu(sub))
        presenter.showedMenu = sub
        // Once the presenter already shows this submenu, preparing returns false without calling
        // the callback, as the call list confirms.
        assertFalse(delegate.onPrepareMenu(sub))
        // An item click also returns false and records no call.
        assertFalse(delegate.onMenuItemClick(sub, item))
        assertEquals(listOf("changed true", "prepare"), calls)
    }

    @Test fun toolbarPanelClosed() {
        val activity = activity()
        val menu = MenuModel(PopupMenu(activity, View(activity)).menu)
        fun panel(showing: Boolean, prepared: Boolean): List<String> {
            val toolbar = object : Toolbar(activity) { override fun isOverflowMenuShowing() = showing }
            val calls = ArrayList<String>()
            // The recorder's `prepared` flag decides whether a non-showing toolbar goes on to open
            // the panel.
            TaggedDelegate(ToolbarBar(recorder(activity, calls, prepared), ToolbarDecor(toolbar)), 0).onPanelClosed(menu)
            return calls
        }
        // If the overflow menu is showing, only the close is forwarded.
        assertEquals(listOf("closed 108"), panel(showing = true, prepared = true))
        // If it is not showing, panel 0 is prepared first, and feature 108 opens only when
        // preparation returned true.
        assertEquals(listOf("prepare 0", "opened 108"), panel(showing = false, prepared = true))
        assertEquals(listOf("prepare 0"), panel(showing = false, prepared = false))
    }

    @Test fun permissionResults() {
        val manager = FragmentManagerImpl()
        // Results are matched to launched fragments in queue order. "gone" has no active fragment,
        // but "known" does.
        manager.launchedFragments.add(LaunchedFragmentInfo("gone", 1))
        manager.launchedFragments.add(LaunchedFragmentInfo("known", 2))
        var delivered = ""
        manager.fragmentStore.active["known"] = object : Fragment() {
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                delivered = "$requestCode ${permissions.toList()} ${grantResults.toList()}"
            }
        }
        val delegate = TaggedDelegate(manager, 0)
        // The first result consumes "gone", logs it as unknown and leaves "known" at the head of
        // the queue.
        delegate.onRequestPermissionsResult(mapOf("p" to true))
        assertEquals("known", manager.launchedFragments.peekFirst()!!.who)
        delegate.onRequestPermissionsResult(mapOf("p" to false))
        // By now the queue is empty, so this result only logs that nothing was requested and does
        // not overwrite `delivered`.
        delegate.onRequestPermissionsResult(mapOf("p" to true))
        // The "known" fragment got request code 2 and permission p, with the false grant turned
        // into −1.
        assertEquals("2 [p] [-1]", delivered)
        val logs = ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        assertEquals(2, logs.size)
        assertEquals("Permission request result delivered for unknown Fragment gone", logs[0])
        assertTrue(logs[1].startsWith("No permissions were requested for "))
    }

    @Test fun upcA() {
        val writer = TaggedDelegate(9)
        // With argument 15, the output must match the library's own UPC-A writer bit for bit.
        val bars = writer.encodeUpcA("036000291452", 15, null)!!
        val expected = UPCAWriter().encode("036000291452", BarcodeFormat.UPC_A, 0, 0)
        assertEquals(expected, bars)
        // the left guard 101, then the first digit 0 as 0001101
        val start = (0 until bars.width).first { bars[it, 0] }
        assertEquals("1010001101", (start until start + 10).joinToString("") { if (bars[it, 0]) "1" else "0" })
        // With argument 8, encoding fails with an IllegalArgumentException whose message mentions
        // EAN_13.
        val error = assertThrows(IllegalArgumentException::class.java) { writer.encodeUpcA("036000291452", 8, null) }
        assertTrue(error.message!!.contains("EAN_13"))
    }

    @Test fun coordinatorInsets() {
        val layout = CoordinatorLayout(app)
        // The first fitting child's behavior consumes the insets, so the second one gets none.
        val given = ArrayList<Int>()
        for (consume in listOf(true, false)) {
            val child = View(app).apply { fitsSystemWindows = true }
            layout.addView(child, ChildParams(0, 0).apply {
                behavior = object : CoordinatorLayout.Behavior() {
                    override fun onApplyWindowInsets(parent: CoordinatorLayout, child: View, insets: ViewInsets): ViewInsets {
                        given += insets.getSystemWindowInsetTop()
                        return if (consume) ViewInsets(insets.impl.consumeSystemWindowInsets()) else insets
                    }
                }
            })
        }
        // Measuring and laying out first means the children exist and are laid out before insets
        // are dispatched.
        layout.measure(0, 0)
        layout.layout(0, 0, 100, 100)
        val insets = ViewInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build())
        val delegate = TaggedDelegate(layout, 1)
        // The call returns the given insets and stores them as lastInsets. Only the first behavior
        // sees the top inset of 24.
        assertSame(insets, delegate.onApplyWindowInsets(layout, insets))
        assertSame(insets, layout.lastInsets)
        assertEquals(listOf(24), given)
        // A non-zero top inset turns on the status-bar background, lets the layout draw and
        // requests a new layout.
        assertTrue(layout.drawStatusBarBackground)
        assertFalse(layout.willNotDraw())
        assertTrue(layout.isLayoutRequested)
        layout.layout(0, 0, 100, 100)
        val same = ViewInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build())
        // Insets equal to the stored ones keep the original instance in lastInsets and request no
        // layout, so the comparison is by equality.
        delegate.onApplyWindowInsets(layout, same)
        assertSame(insets, layout.lastInsets)
        assertFalse(layout.isLayoutRequested)
        // Empty insets turn the status-bar background off and set the layout back to not drawing.
        delegate.onApplyWindowInsets(layout, ViewInsets(WindowInsets.Builder().build()))
        assertFalse(layout.drawStatusBarBackground)
        assertTrue(layout.willNotDraw())
    }

    @Test fun sheetEdgeCallback() {
        val sheet = SheetDialog(activity())
        val delegate = TaggedDelegate(sheet, 2)
        val insets = ViewInsets(WindowInsets.Builder().build())
        // Each application installs a new edge-to-edge callback on the sheet.
        delegate.onApplyWindowInsets(sheet.bottomSheet, insets)
        val first = sheet.edgeToEdgeCallback
        delegate.onApplyWindowInsets(sheet.bottomSheet, insets)
        val current = sheet.edgeToEdgeCallback!!
        // The second application replaces the first callback. The behavior then holds only the
        // current one, so the old one was removed.
        assertFalse(current === first)
        assertEquals(listOf<Any?>(current), sheet.behavior.callbacks)
        // The callback is bound to the dialog's window and its bottom-sheet view.
        assertSame(sheet.window, current.window)
        assertSame(sheet.bottomSheet, current.sheet)
    }

    @Test fun otherConstructors() {
        // The factory's threads are named from "w", the first being "w-1". shutdown lets the
        // pool's threads end after the task.
        val pool = TaggedDelegate(WorkerThreadFactory("w")).target as ThreadPoolExecutor
        assertEquals("w-1", pool.submit<String> { Thread.currentThread().name }.get())
        pool.shutdown()
        val edit = EditText(app)
        val helper = TaggedDelegate(edit)
        // Built from an EditText, the delegate has kind 13 and wraps an EditTextHelper over that
        // same view.
        assertEquals(13, helper.kind)
        assertSame(edit, (helper.target as EditTextHelper).editText)
        // SdkCore.context must be set first, because this constructor opens its preference store
        // through that context.
        SdkCore.context = app
        val tokens = TaggedDelegate(3).target as SharedPreferences
        // The platform caches SharedPreferences per name, so the delegate's target must be that
        // same instance.
        assertSame(app.getSharedPreferences("com.facebook.AuthenticationTokenManager.SharedPreferences", 0), tokens)
    }
}
