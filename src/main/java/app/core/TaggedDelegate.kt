/*
 * Holds one object in target and picks what to do by the type of that object, with kind choosing a
 * branch only in the menu and insets callbacks. Each constructor stores a different object: a
 * sign-in store, a route set, a digit writer, a deque of longs, shared preferences, an editor
 * helper, a suspend block or a thread pool. Each method casts target to the type it needs, so
 * calling a method on an instance built for another purpose throws ClassCastException. The
 * companion keeps one process-wide instance and has cursor helpers. The suspend loaders use those
 * helpers on the IO dispatcher and return failures as Result values, with not-found and
 * unsupported errors mapped to file-specific exceptions.
 */
package app.core

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.emoji2.text.EmojiProcessCallback
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.fragment.app.FragmentManagerImpl
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.RecyclerView

import api.RemoteOperation

import appbar.ActivityDelegate
import appbar.ToolbarBar

import com.getcapacitor.PluginCall
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.zxing.common.BitMatrix

import compat.InsetsListener
import compat.ViewInsets
import compat.ViewPostTask

import concurrent.WorkerThreadFactory

import credentials.CredentialClient
import credentials.CredentialResultCallback
import credentials.ServiceProxy

import encoding.CodeWriter

import files.FileMissingException
import files.ReadOptions
import files.UnsupportedAccessException

import flow.Stream
import flow.StreamCollector

import flowimpl.SafeStreamCollector

import formats.FormatNames

import input.EditTextHelper

import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import layout.ChildParams

import linear.ThirteenDigitWriter

import menu.MenuCallback
import app.menu.MenuModel
import menu.PresenterCallback
import menu.SubMenuModel

import net.ConnectionRoute

import org.json.JSONException

import profile.InstallDiagnostics

import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.LayoutController

import result.ResultListener

import app.sdk.SdkCore as SdkState

import sheet.InsetsEdgeCallback
import sheet.SheetDialog

import support.ComponentCallback

import app.tasks.TaskCompletion as CompletionSource

import widget.ActionCallback
import widget.MenuPresenterBase

/**
 * A tagged wrapper class for multi-functional purposes.
 */
class TaggedDelegate : InsetsListener, Stream, RemoteOperation, CodeWriter, EmojiProcessCallback, ResultListener,
    InstallDiagnostics, PresenterCallback, MenuCallback, ComponentCallback, BoundsCallback, ActionCallback {
    /**
     * Set by every constructor and read only by onMenuChanged and onPrepareMenu, which test for
     * 20, and by onApplyWindowInsets, which tests for 1.
     */
    val kind: Int

    /**
     * Null until a constructor sets it. The (kind, flag) constructor leaves it null and does not
     * use flag.
     */
    var target: Any? = null
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }
    constructor(value: Any?, kind: Int) {
        this.kind = kind
        target = value
    }

    /**
     * Always uses kind 0. It reads the default account name and, if that name is non-empty, looks
     * up the options stored under a key built from it. A JSON error while parsing those options is
     * swallowed, so construction never fails on bad stored data.
     */
    constructor(context: Context) {
        kind = 0
        val store = SignInStore.getInstance(context)
        target = store
        store.savedAccount()
        val accountName = store.read("defaultGoogleSignInAccount")
        // TextUtils.isEmpty is true for both null and "", so either one skips the options lookup.
        if (!TextUtils.isEmpty(accountName)) {
            val optionsJson = store.read(SignInStore.keyFor("googleSignInOptions", accountName))
            if (optionsJson != null) {
                try {
                    GoogleSignInOptions.fromJson(optionsJson)
                } catch (e: JSONException) {
                    // stored options that cannot be parsed are ignored
                }
            }
        }
    }

    /**
     * Kind 7 gets a route set, 9 a digit writer and 12 a deque. Any other kind, such as 0 or 13,
     * gets private shared preferences from the SDK's application context.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            7 -> LinkedHashSet<ConnectionRoute>()
            9 -> ThirteenDigitWriter(0)
            // The deque starts with room for 16 entries and grows as needed. checkScope, peekScope
            // and checkDataCompleted use it as a stack of scopes.
            12 -> ArrayDeque<Long>(16)
            else -> SdkState.applicationContext()
                .getSharedPreferences("com.facebook.AuthenticationTokenManager.SharedPreferences", Context.MODE_PRIVATE)
        }
    }

    /**
     * Kind 13 wraps the editor in a helper, and no method shown here reads that helper back.
     */
    constructor(text: EditText) {
        kind = 13
        target = EditTextHelper(text)
    }

    /**
     * The block is run later by collectFlow. Storing it does not run it.
     */
    constructor(block: suspend (StreamCollector) -> Unit) {
        kind = 2
        target = block
    }

    /**
     * The pool has no core threads, no thread limit and a 60-second idle timeout. A
     * SynchronousQueue hands each task straight to a thread, so a task submitted while no thread
     * is idle starts a new thread.
     */
    constructor(threadFactory: WorkerThreadFactory) {
        kind = 6
        target = ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(),
            threadFactory
        )
    }

    companion object {

        /**
         * Shared by getInstance and forApplication. Once it is set, it is never replaced.
         */
        @JvmField var instance: TaggedDelegate? = null

        /**
         * FileNotFoundException becomes FileMissingException carrying the URI string, and
         * UnsupportedOperationException becomes UnsupportedAccessException. Any other throwable is
         * returned unchanged.
         */
        @JvmStatic fun toLoadError(error: Throwable, uri: Uri): Throwable {
            return when (error) {
                is FileNotFoundException -> FileMissingException(uri.toString(), error)
                is UnsupportedOperationException -> UnsupportedAccessException(error)
                else -> error
            }
        }

        /**
         * Wraps the accessibility collection item in kind 11. The heading flag is always false,
         * and the selected flag passes through.
         */
        @JvmStatic fun obtainCollectionItem(
            selected: Boolean,
            rowIndex: Int,
            rowSpan: Int,
            columnIndex: Int,
            columnSpan: Int
        ): TaggedDelegate {
            return TaggedDelegate(
                AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected),
                11
            )
        }

        /**
         * Passes the application context, so the singleton never holds an activity. This call and
         * getInstance lock the same companion monitor, and that lock is reentrant.
         */
        @Synchronized
        @JvmStatic fun forApplication(context: Context): TaggedDelegate {
            return getInstance(context.applicationContext)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TaggedDelegate {
            // The first call creates and stores the instance. Later calls return that same
            // instance whatever context they pass.
            return instance ?: TaggedDelegate(context).also {
                instance = it
            }
        }

        /**
         * delegate.target must be a ContentResolver. For example, a SIZE of "2048" returns 2048. A
         * SIZE of "abc" falls through to the descriptor length, and a null descriptor gives 0.
         */
        @JvmStatic fun queryFileSize(
            delegate: TaggedDelegate,
            cursor: Cursor,
            uri: Uri
        ): Long {
            // A missing SIZE column, or a null or a value that does not parse as a number, falls back
            // to the descriptor length.
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIndex >= 0) {
                val value = cursor.getString(sizeIndex)?.toLongOrNull()
                if (value != null) return value
            }
            (delegate.target as ContentResolver).openAssetFileDescriptor(uri, "r")?.use {
                // Returns the descriptor length as reported. A descriptor whose length is unknown
                // reports -1, and that -1 is returned.
                return it.length
            }
            return 0L
        }

        /**
         * A success passes through as the same object. A failure is rebuilt around the mapped
         * exception from toLoadError.
         */
        @JvmStatic
        fun <T> unwrapResult(
            delegate: TaggedDelegate,
            result: Result<T>,
            uri: Uri
        ): Result<T> {
            result.exceptionOrNull()?.let {
                return Result.failure(toLoadError(it, uri))
            }
            return result
        }

        /**
         * Returns the index of the first name, in list order, that exists in the cursor. It
         * returns null when none exists or the list is empty. For example, with only DATE_ADDED
         * present at index 3, it returns 3.
         */
        @JvmStatic fun findColumnIndex(
            cursor: Cursor,
            names: List<String>
        ): Int? {
            return names.firstNotNullOfOrNull {
                with(cursor.getColumnIndex(it)) {
                    if (this >= 0) this else null
                }
            }
        }

        @JvmStatic
        fun readDateTaken(cursor: Cursor): Long {
            // DATE_TAKEN is preferred over DATE_ADDED. A missing column or a null or non-numeric
            // value yields 0.
            findColumnIndex(cursor, listOf(MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED))
                ?.let { cursor.getString(it)?.toLongOrNull() }
                ?.let { return it }
            // Reached when neither column exists or the chosen column's value is null or not a
            // number.
            return 0
        }

    }

    /**
     * Does nothing when target is null. It hides the keyboard using the view's window token.
     */
    fun hideKeyboard() {
        (target as View?)?.let {
            (it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * When target is not a text editor and is not in edit mode, this uses whatever view currently
     * has focus in its hierarchy. Otherwise it focuses target itself.
     */
    fun showKeyboard() {
        val view = target as View? ?: return
        var focused: View?
        if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
            focused = view.rootView.findFocus()
        } else {
            view.requestFocus()
            focused = view
        }
        // When nothing has focus, it falls back to the content root of the window.
        if (focused == null) {
            focused = view.rootView.findViewById(android.R.id.content)
        }
        // Posts the task only when the chosen view's window has focus, so nothing is queued for a
        // window in the background.
        if (focused != null && focused.hasWindowFocus()) {
            focused.post(ViewPostTask(focused, 0))
        }
    }

    /**
     * Reads the date from the first row. A null cursor or an empty cursor gives 0, and any thrown
     * error becomes a mapped failure.
     */
    suspend fun loadImageInfo(uri: Uri): Result<Long> = withContext(Dispatchers.IO) {
        val result = runCatching {
            (target as ContentResolver).query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) readDateTaken(cursor) else 0L
            } ?: 0L
        }
        unwrapResult(this@TaggedDelegate, result, uri)
    }

    /**
     * Reads the whole stream into memory. A null descriptor makes the !! throw
     * NullPointerException, and runCatching turns that into a failure that toLoadError leaves
     * unchanged.
     */
    suspend fun loadDataFromUri(
        uri: Uri,
        mode: String
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        val result = runCatching {
            (target as ContentResolver).openAssetFileDescriptor(uri, mode)!!.use { descriptor ->
                descriptor.createInputStream().use { it.readBytes() }
            }
        }
        unwrapResult(this@TaggedDelegate, result, uri)
    }

    /**
     * The use block closes the stream after decoding, whether or not decoding succeeds.
     */
    suspend fun loadFilmBitmap(uri: Uri): Result<Bitmap> = withContext(Dispatchers.IO) {
        val result = runCatching {
            (target as ContentResolver).openInputStream(uri)!!.use {
                BitmapFactory.decodeStream(it)
            }
        }
        unwrapResult(this@TaggedDelegate, result, uri)
    }

    /**
     * Takes the size from the first row using queryFileSize. A null or empty cursor gives 0.
     */
    suspend fun readMetadata(uri: Uri, options: ReadOptions): Result<Long> = withContext(Dispatchers.IO) {
        val result = runCatching {
            (target as ContentResolver).query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) queryFileSize(this@TaggedDelegate, cursor, uri) else 0L
            } ?: 0L
        }
        unwrapResult(this@TaggedDelegate, result, uri)
    }

    fun resolvePluginCall() {
        (target as PluginCall).resolve()
    }

    /**
     * Synchronized on this instance, so removals from the route set are serialized with other
     * synchronized methods on it.
     */
    @Synchronized fun removeRoute(route: ConnectionRoute) {
        (target as LinkedHashSet<ConnectionRoute>).remove(route)
    }
    /**
     * The child is marked detached and its animation is cleared before removal. An index with no
     * child still goes to removeViewAt.
     */
    fun removeChildAt(index: Int) {
        val view = (target as RecyclerView).getChildAt(index)
        if (view != null) {
            RecyclerView.dispatchChildDetached(view)
            view.clearAnimation()
        }
        (target as RecyclerView).removeViewAt(index)
    }

    // Runs the stored block against a safe collector and releases it afterwards.
    override suspend fun collectFlow(collector: StreamCollector) {
        // Wraps the collector with the calling coroutine's context before the stored block sees
        // it.
        val safeCollector = SafeStreamCollector(collector, coroutineContext)
        try {
            (target as suspend (StreamCollector) -> Unit).invoke(safeCollector)
        } finally {
            // Runs in finally, so the release happens even when the block throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Holds both this monitor and the store's own lock while clearing. apply writes the cleared
     * preferences in the background and does not wait.
     */
    @Synchronized fun clearPreferences() {
        val store = target as SignInStore
        with(store.lock) {
            lock()
            try {
                store.preferences
                    .edit()
                    .clear()
                    .apply()
            } finally {
                unlock()
            }
        }
    }

    /**
     * For example, a width of 1080 and a right padding of 32 give 1048.
     */
    override fun getParentEnd(): Int {
        return with(target as LayoutController) {
            width - getPaddingRight()
        }
    }

    override fun getParentStart(): Int {
        return (target as LayoutController).getPaddingLeft()
    }

    override fun findViewAt(index: Int): View? {
        return (target as LayoutController).childAt(index)
    }

    /**
     * Compares the span start..end with target. A match updates the rasterizer cache and returns
     * false. Any other span, and any span when target is null, returns true.
     */
    override fun handleEmoji(seq: CharSequence, start: Int, end: Int, rasterizer: TypefaceEmojiRasterizer): Boolean {
        if (TextUtils.equals(seq.subSequence(start, end), target as String?)) {
            // The low two bits of cache are kept, bit 4 is set and the rest is cleared. For example,
            // 9 (1001) becomes 5 (0101) and 7 stays 7.
            rasterizer.cache = (rasterizer.cache and 3) or 4
            return false
        }
        return true
    }

    /**
     * Adds the decor inset and the margin. For example, right 500, decor 8 and margin 16 give 524.
     */
    override fun getChildEnd(child: View): Int {
        return child.run {
            val params = layoutParams as ItemLayoutParams
            right + params.decorInsets.right + params.rightMargin
        }
    }
    /**
     * Subtracts the decor inset and the margin. For example, left 40, decor 8 and margin 16 give
     * 16.
     */
    override fun getChildStart(child: View): Int {
        return child.run {
            val params = layoutParams as ItemLayoutParams
            left - params.decorInsets.left - params.leftMargin
        }
    }

    /**
     * Writes the interface token, the result callback binder, a 1 and then the request into one
     * parcel, and sends it as transaction 1. Flags of 0 make the call synchronous.
     */
    override fun accept(request: Any?, callback: Any?) {
        val client = request as CredentialClient
        val source = callback as CompletionSource
        val credentialRequest = target as GetCredentialRequest
        val resultCallback = CredentialResultCallback(source)
        val service = client.getService() as ServiceProxy
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
        data.writeStrongBinder(resultCallback)
        data.writeInt(1)
        credentialRequest.writeToParcel(data, 0)
        val reply = Parcel.obtain()
        try {
            service.remote.transact(1, data, reply, 0)
            // Rethrows an exception reported by the remote side. Both parcels are still recycled
            // in finally.
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * For example, with 5 on top and value 7, the check passes. With -1 on top and value 3, it
     * throws. With -1 on top and value -1, it passes. An empty stack reads as 0 and always passes.
     */
    fun checkScope(value: Long) {
        val found = peekScope()
        // -1 and -2 mark string scopes; any other mismatch is accepted
        if (found != value && (found == -1L || found == -2L)) {
            throw IOException("expected non-string scope or scope $value but found $found")
        }
    }
    /**
     * Throws when any scope is still open, and the message reports how many scopes remain and
     * which one is on top.
     */
    fun checkDataCompleted() {
        val stack = target as ArrayDeque<*>
        if (!stack.isEmpty()) {
            throw IOException(
                "data item not completed, stackSize: ${stack.size} scope: ${peekScope()}"
            )
        }
    }
    /**
     * Returns 0 when the stack is empty instead of throwing, so callers get a neutral scope.
     */
    fun peekScope(): Long {
        return if ((target as ArrayDeque<Long>).isEmpty()) {
            0
        } else {
            (target as ArrayDeque<Long>).peek()
        }
    }

    /**
     * Codes 9 and any unknown code map to an empty name.
     */
    override fun onInstallResult(resultCode: Int, response: Serializable?) {
        val resultName = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only codes 6, 7 and 8 are logged as errors with the response as the cause, so for those
        // codes the response must be a Throwable or null.
        when (resultCode) {
            6,
            7,
            8 -> Log.e("ProfileInstaller", resultName, response as Throwable?)
            else -> Log.d("ProfileInstaller", resultName)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }
    override fun onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }
    /**
     * Kind 20 closes the action menu. For a submenu, other kinds first close the parent's root
     * menu, then pass the change to the presenter's callback if it has one.
     */
    override fun onMenuChanged(menu: MenuModel, opened: Boolean) {
        when (kind) {
            20 -> (target as ActivityDelegate).closeActionMenu(menu)
            else -> {
                if (menu is SubMenuModel) {
                    menu.parentMenu.rootMenu().close(false)
                }
                (target as MenuPresenterBase)
                    .callback
                    ?.let {
                        it.onMenuChanged(menu, opened)
                    }
            }
        }
    }
    /**
     * While the overflow menu is showing, this reports the panel as closed for feature 108.
     * Otherwise it reports the panel as opened, but only when onPreparePanel accepts the menu.
     */
    override fun onPanelClosed(menu: MenuModel) {
        with(target as ToolbarBar) {
            val callback = windowCallback
            if (decor.toolbar.isOverflowMenuShowing()) {
                callback.onPanelClosed(108, menu)
                return
            }
            if (callback.onPreparePanel(0, null, menu)) {
                callback.onMenuOpened(108, menu)
            }
        }
    }
    /**
     * Turns the map into parallel arrays in the map's iteration order. For example, {A=true,
     * B=false} gives keys [A, B] and states [GRANTED, DENIED]. A value that is not a Boolean
     * throws.
     */
    override fun onRequestPermissionsResult(result: Any?) {
        val value = result as Map<String, Any?>
        val keys = value.keys.toTypedArray()
        val states = IntArray(value.keys.size) {
            when (value.values.elementAt(it) as Boolean) {
                true -> PackageManager.PERMISSION_GRANTED
                else -> PackageManager.PERMISSION_DENIED
            }
        }
        val manager = target as FragmentManagerImpl
        // Takes the oldest pending request, so each result goes to requests in the order they were
        // launched.
        val next = manager.launchedFragments.pollFirst()
        if (next == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val who = next.who
        // An unknown fragment is only logged. A known one gets the request code, keys and states.
        val fragment = manager.fragmentStore.findFragmentByWho(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
        } else {
            fragment.onRequestPermissionsResult(next.requestCode, keys, states)
        }
    }

    /**
     * Kind 20 reports the menu as opened and returns true. Other kinds return false for the
     * presenter's shown menu. Any other menu must be a SubMenuModel or the cast throws, and its
     * result comes from the presenter callback, or false when there is none.
     */
    override fun onPrepareMenu(menu: MenuModel): Boolean {
        when (kind) {
            20 -> {
                val callback = (target as ActivityDelegate).window.callback
                callback?.onMenuOpened(108, menu)
                return true
            }
            else -> {
                val presenter = target as MenuPresenterBase
                var handled = false
                if (menu !== presenter.showedMenu) {
                    (menu as SubMenuModel).item
                    handled = presenter.callback?.onPrepareMenu(menu) ?: false
                }
                return handled
            }
        }
    }
    override fun getResult(): Any = this

    /**
     * Accepts only format 15 and throws IllegalArgumentException for any other. It prefixes a 0 so
     * the thirteen-digit writer encodes the UPC-A contents.
     */
    override fun encodeUpcA(
        contents: String,
        format: Int,
        hints: EnumMap<*, *>?
    ): BitMatrix? {
        if (format != 15) {
            throw IllegalArgumentException("Can only encode UPC-A, but got ${FormatNames.name(format)}")
        }
        return (target as ThirteenDigitWriter).encode("0$contents", 8, hints)
    }
    /**
     * Always reports the click as not handled.
     */
    override fun onMenuItemClick(menu: MenuModel, item: MenuItem) = false
    /**
     * Kind 1 applies the insets to a CoordinatorLayout. Any other kind rebuilds a sheet dialog's
     * edge-to-edge callback.
     */
    override fun onApplyWindowInsets(v: View, insets: ViewInsets): ViewInsets {
        return when (kind) {
            1 -> {
                val layout = target as CoordinatorLayout
                // Insets equal to the stored ones skip all work, including the relayout.
                if (layout.lastInsets != insets) {
                    layout.lastInsets = insets
                    val hasTopInset = insets.getSystemWindowInsetTop() > 0
                    layout.drawStatusBarBackground = hasTopInset
                    // The layout skips drawing only when it has no top inset and no background.
                    // With a top inset it must draw the status bar background.
                    layout.setWillNotDraw(
                        !hasTopInset
                                && layout.background == null
                    )
                    // Each child gets insets only when it fits system windows and has a behavior.
                    // The loop stops once the insets are consumed.
                    var impl = insets.impl
                    if (!impl.isConsumed()) {
                        for (index in 0 until layout.childCount) {
                            val child = layout.getChildAt(index)
                            val behavior = (child.layoutParams as ChildParams).behavior
                            if (child.fitsSystemWindows && behavior != null) {
                                // Each behavior gets what the ones before it left unconsumed.
                                impl = behavior.onApplyWindowInsets(layout, child, ViewInsets(impl)).impl
                                if (impl.isConsumed()) break
                            }
                        }
                    }
                    layout.requestLayout()
                }
                // Returns the insets it received, not what the behaviors consumed.
                insets
            }
            else -> {
                val sheet = target as SheetDialog
                // Removes the old callback from the behavior before a new one is bound to the
                // current insets.
                sheet.edgeToEdgeCallback?.let {
                    with(sheet.behavior) {
                        callbacks.remove(it)
                    }
                }
                with(InsetsEdgeCallback(sheet.bottomSheet, insets)) {
                    sheet.edgeToEdgeCallback = this
                    setWindow(sheet.window)
                }
                val callbacks = sheet.behavior.callbacks
                val current = sheet.edgeToEdgeCallback
                // The contains check keeps the new callback from being added twice.
                if (!callbacks.contains(current)) {
                    callbacks.add(current)
                }
                insets
            }
        }
    }
}
