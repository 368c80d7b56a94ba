/*
 * Wraps one delegate object and an integer role code behind many unrelated interfaces. Each
 * constructor fixes the role and stores or builds the delegate, and each interface method casts
 * that delegate to the class its role needs. The roles cover background emoji metadata loading,
 * binder calls to remote services, content-provider queries, a name/value header list, WebView
 * message forwarding, submenu hover scheduling, fragment IntentSender results, install-referrer
 * handling and ContentInfo access. A method used on an instance built for another role fails at
 * its cast, so each instance must only be used through the methods of its own role.
 */
package app.compat

import android.content.ClipData
import android.content.ContentProviderClient
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.Window
import android.webkit.WebView

import androidx.emoji2.text.MetadataRepoLoader
import androidx.emoji2.text.MetadataRepoLoaderCallback
import androidx.emoji2.text.NamedThreadFactory
import androidx.fragment.app.FragmentManagerImpl

import app.accessibility.ViewCommand
import app.binder.ApiCallback
import app.binder.ApiClient
import app.binder.ApiRequest
import app.binder.ApiServiceProxy
import app.binder.BinderProxy
import app.binder.OptionsProvider
import app.binder.ParcelWriter
import app.boundary.BoundaryCasts
import app.calls.BinderCall
import app.core.TaggedDelegate
import app.credential.RestoreCredentialRequest
import app.events.EventLogger
import app.http.HeaderList
import app.json.JsonTypeException
import app.menu.CascadingPopup
import app.menu.MenuEntry
import app.menu.MenuModel
import app.menu.ShownMenu
import app.message.MessageData
import app.provider.ProviderQuery
import app.referrer.ReferrerClient
import app.request.CallRequest
import app.restore.RestoreCredentialCallback
import app.restore.RestoreCredentialClient
import app.restore.RestoreCredentialService
import app.restore.RestoreCredentialServiceProxy
import app.result.ResultCallback
import app.result.ResultData
import app.runner.TaskRunnable
import app.safety.CrashGuard
import app.sdk.SdkCore
import app.sdk.SdkSettings
import app.service.ServiceClient
import app.service.ServiceProxy
import app.setup.SetupCallback
import app.support.KeyboardControl
import app.support.ObjectFactory
import app.tasks.TaskCompletion
import app.text.StringHelpers
import app.view.ContentPayload
import app.view.InsetsControllerApi26
import app.view.InsetsControllerApi30
import app.view.InsetsControllerApi35
import app.view.InsetsControllerImpl
import app.view.MenuHoverTask
import app.widget.ChangeListener
import app.widget.MenuHoverListener
import app.widget.ProgressListener
import app.widget.ResultListener

import com.android.installreferrer.api.ReferrerDetails
import com.getcapacitor.BridgeMessageListener
import com.getcapacitor.MessageHandler
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.internal.GmsClient
import com.google.android.material.behavior.SwipeDismissBehavior

import java.lang.reflect.InvocationHandler
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface

class CompatHolder : WebMessageListenerBoundaryInterface, BinderCall, ObjectFactory, ProviderQuery, ContentPayload,
    MetadataRepoLoader, ResultCallback, ViewCommand, MenuHoverListener, ChangeListener, ProgressListener,
    ResultListener {

    // Selects which of the wrapped roles this instance plays.
    @JvmField
    val type: Int

    /**
     * Holds the role's object, and its runtime class must match what the called method casts it
     * to. It is null after the (type, ignored) constructor and can also be null when a null is
     * passed in or no provider client is acquired.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Leaves delegate null. The Boolean only sets this overload apart from the Int-only one, and
     * its value is never read.
     */
    constructor(type: Int, ignored: Boolean) {
        this.type = type
    }

    /**
     * Stores any delegate under a role the caller picks, so the caller must pair them correctly;
     * for example, role 3 needs a String for toString.
     */
    constructor(delegate: Any?, type: Int) {
        this.type = type
        this.delegate = delegate
    }

    constructor(activity: SignInHubActivity) {
        type = 24
        delegate = activity
    }

    /**
     * Role 11 keeps the application context rather than the given one, so the delegate never holds
     * a shorter-lived context; every other code gets an unnamed EventLogger, which logSdkEvent
     * uses.
     */
    constructor(context: Context, type: Int) {
        this.type = type
        delegate = when (type) {
            11 -> context.applicationContext
            else -> EventLogger(context, null)
        }
    }

    /**
     * Fixes role 5 with a named EventLogger for logSdkEvent.
     */
    constructor(context: Context, name: String?) {
        type = 5
        delegate = EventLogger(context, name)
    }

    /**
     * Role 15 keeps only the referrer client for handleReferrer; the setup callback is accepted
     * but not stored.
     */
    constructor(client: ReferrerClient, callback: SetupCallback) {
        type = 15
        delegate = client
    }

    /**
     * Role 9 wraps the window and a keyboard controller for the view in the insets controller
     * matching the running API level.
     */
    constructor(window: Window, view: View) {
        type = 9
        delegate = windowDelegate(window, KeyboardControl(view))
    }

    /**
     * Role 16 gets a concurrent map keyed by class. Any other code gets an empty string list sized
     * for ten name/value pairs, which addPair, removeHeader and values work on.
     */
    constructor(type: Int) {
        this.type = type
        delegate = if (type == 16) ConcurrentHashMap<Class<*>, Any>() else ArrayList<String>(20)
    }

    /**
     * Role 6 acquires an unstable client for the provider behind the URI. The result is null when
     * no provider matches, and both close and query allow for that.
     */
    constructor(context: Context, uri: Uri) {
        type = 6
        delegate = context.contentResolver.acquireUnstableContentProviderClient(uri)
    }

    /**
     * Role 8 keeps the ContentInfo that getClip, getFlags, getSource, getContentInfo and toString
     * read.
     */
    constructor(info: ContentInfo) {
        type = 8
        delegate = info
    }

    companion object {
        /**
         * Tests the newest API level first so each device gets the most specific controller; for
         * example, SDK 33 fails the 35 test and gets the API 30 one.
         */
        private fun windowDelegate(window: Window, keyboard: KeyboardControl): Any =
            when {
                Build.VERSION.SDK_INT >= 35 -> InsetsControllerApi35(window, keyboard)
                Build.VERSION.SDK_INT >= 30 -> InsetsControllerApi30(window, keyboard)
                Build.VERSION.SDK_INT >= 26 -> InsetsControllerApi26(window, keyboard)
                else -> InsetsControllerImpl(window, keyboard)
            }
    }

    /**
     * Runs the load on a pool with no core threads and at most one worker, so it never blocks the
     * caller and the thread ends after 15 idle seconds. The task receives the executor and code 7
     * together with the callback.
     */
    override fun load(loaderCallback: MetadataRepoLoaderCallback) {
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer")
        val executor = ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), threadFactory
        )
        executor.allowCoreThreadTimeOut(true)
        executor.execute(TaskRunnable(this, loaderCallback, executor, 7))
    }

    /**
     * Sends the stored request to the client's connected service in one binder call. The role
     * picks the service interface, the parcel layout and the transaction code, and every role
     * other than 1 and 7 goes to the credential-restore service.
     */
    override fun accept(client: Any?, completion: Any?) {
        when (type) {
            1 -> {
                val gmsClient: GmsClient = client as ServiceClient
                val task = completion as TaskCompletion
                val proxy: BinderProxy = gmsClient.getService() as ServiceProxy
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(proxy.descriptor)
                val request = delegate as CallRequest?
                if (request == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    request.writeToParcel(parcel, 0)
                }
                try {
                    // Code 1 with flag 1, the one-way flag, returns without waiting and takes no
                    // reply parcel. The task is therefore completed with null right after sending,
                    // not when the service answers.
                    proxy.remote.transact(1, parcel, null, 1)
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws; in that case setResult is skipped and the exception propagates.
                    parcel.recycle()
                }
                task.setResult(null)
            }
            7 -> {
                val task = completion as TaskCompletion
                val gmsClient: GmsClient = client as ApiClient
                val request = delegate as ApiRequest
                // The callback carries both the request and the task, so the service's answer
                // completes the task; nothing on this path sets a result directly.
                val callback = ApiCallback(request, task, 0)
                val proxy: BinderProxy = gmsClient.getService() as ApiServiceProxy
                val options = OptionsProvider.defaults()
                val parcel = proxy.obtainData()
                parcel.writeStrongBinder(callback)
                parcel.writeString(request.requestId)
                // The binder, request id and options must stay in this order because the service
                // reads them in the same order.
                ParcelWriter.writeTyped(parcel, options)
                // Sends as transaction code 2 without waiting for a reply.
                proxy.transactOneway(parcel, 2)
            }
            else -> {
                val gmsClient: GmsClient = client as RestoreCredentialClient
                val task = completion as TaskCompletion
                val request = delegate as RestoreCredentialRequest
                val callback = RestoreCredentialCallback(task, 0)
                val service = gmsClient.getService() as RestoreCredentialService
                val parcel = Parcel.obtain()
                // The interface token lets the remote side check the interface before reading. A 1
                // then marks the request as present, followed by the request fields and the
                // callback binder.
                parcel.writeInterfaceToken("com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService")
                parcel.writeInt(1)
                request.writeToParcel(parcel, 0)
                parcel.writeStrongBinder(callback)
                (service as RestoreCredentialServiceProxy).transact(parcel, 4)
            }
        }
    }

    override fun getClip(): ClipData? = (delegate as ContentInfo).clip

    override fun dismissView(view: View): Boolean {
        val behavior: SwipeDismissBehavior<*> = delegate as SwipeDismissBehavior<*>
        val canDismiss = behavior.canSwipeDismissView(view)
        if (canDismiss) {
            // The sign of the offset flips with the layout direction and with the swipe direction.
            val isLayoutRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            // For example, with a width of 300 and swipe direction 0 on a right-to-left view, the
            // view moves left by 300 pixels.
            val offset = if (behavior.swipeDirection == 0 && isLayoutRtl
                || behavior.swipeDirection == 1 && !isLayoutRtl) -view.width
            else view.width
            view.offsetLeftAndRight(offset)
            view.alpha = 0f
        }
        return canDismiss
    }

    override fun close() {
        val client = delegate as ContentProviderClient?
        client?.release()
    }

    override fun getFlags(): Int = (delegate as ContentInfo).flags

    override fun getContentInfo(): ContentInfo = delegate as ContentInfo

    /**
     * Returns null without querying when no client was acquired, and also when the provider fails
     * with RemoteException, so callers see both cases as no result. The fixed selection has one
     * placeholder, filled from selectionArgs, and no sort order or cancellation signal is passed.
     */
    override fun query(args: Uri, projection: Array<String?>?, selectionArgs: Array<String?>?): Cursor? {
        val client = delegate as ContentProviderClient? ?: return null
        return try {
            client.query(args, projection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            Log.w("FontsProvider", "Unable to query the content provider", e)
            null
        }
    }

    /**
     * Ignores change notifications for every role.
     */
    override fun onChanged(i: Int) {}

    /**
     * Declares the two web-message features this listener handles, including the ArrayBuffer
     * payloads that onPostMessage decodes.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf<String>("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    /**
     * Finds the shown menu whose model is the hovered one and posts a hover task 200 ms later,
     * tagged with that menu so cancelCallbacks can remove it. The task receives the next deeper
     * shown menu, or null when the hovered menu is the last one. A menu that is not currently
     * shown schedules nothing; for example, with three shown menus and a hover in the second, the
     * task gets the third.
     */
    override fun scheduleCallback(menu: MenuModel, item: MenuEntry) {
        val popup = delegate as CascadingPopup
        // A null token clears all queued work, so only the newest hover can fire.
        popup.handler.removeCallbacksAndMessages(null)
        val shownMenus = popup.showingMenus
        var indexOf = -1
        var i = 0
        val size = shownMenus.size
        while (true) {
            if (i >= size) {
                break
            }
            // Compares by identity, so an equal but distinct model does not match.
            if (menu === shownMenus[i].menu) {
                indexOf = i
                break
            }
            i += 1
        }
        if (indexOf != -1) {
            var next: ShownMenu? = null
            val nextIndex = indexOf + 1
            if (nextIndex < shownMenus.size) {
                next = shownMenus[nextIndex]
            }
            val task = MenuHoverTask(this, next, item, menu)
            popup.handler.postAtTime(
                task,
                menu,
                SystemClock.uptimeMillis() + 200
            )
        }
    }

    /**
     * Takes the oldest launched-IntentSender record from the front of the queue, so results must
     * arrive in launch order. The record's who string finds the fragment, which then gets the
     * record's request code with the result's code and data. An empty queue, or a fragment no
     * longer in the store, only logs a warning and drops the result.
     */
    override fun onIntentSenderResult(result: Any?) {
        val data = result as ResultData
        val manager = delegate as FragmentManagerImpl
        val info = manager.launchedFragments.pollFirst()
        if (info == null) {
            Log.w("FragmentManager", "No IntentSenders were started for " + this)
        } else {
            val who = info.who
            val fragment = manager.fragmentStore.findFragmentByWho(who)
            if (fragment == null) {
                Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who)
            } else {
                fragment.onActivityResult(info.requestCode, data.resultCode, data.data)
            }
        }
    }

    /**
     * Ignores result codes for every role.
     */
    override fun onResult(i: Int) {}

    override fun getSource(): Int = (delegate as ContentInfo).source

    /**
     * Removes only callbacks posted with this menu as token, so hovers scheduled for other menus
     * stay queued.
     */
    override fun cancelCallbacks(menu: MenuModel, item: MenuEntry) {
        (delegate as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Builds an empty EnumSet for a generic type such as EnumSet<Color>. A raw type, or a first
     * type argument that is not a plain Class such as a wildcard, raises JsonTypeException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createEnumSet(): Any {
        val enumSetType = delegate as Type
        if (enumSetType !is ParameterizedType) {
            throw JsonTypeException("Invalid EnumSet type: " + enumSetType.toString())
        }
        val elementType = enumSetType.getActualTypeArguments()[0]
        if (elementType !is Class<*>) {
            throw JsonTypeException("Invalid EnumSet type: " + enumSetType.toString())
        }
        // The Class<Nothing> cast only satisfies noneOf's enum bound at compile time; a non-enum
        // class still fails inside noneOf at runtime.
        return EnumSet.noneOf(elementType as Class<Nothing>)
    }

    /**
     * Ignores progress updates for every role.
     */
    override fun onProgress(i: Int, f: Float) {}

    /**
     * Appends the name unchanged and then the value after StringHelpers.trim, keeping the pair
     * order that removeHeader and values rely on.
     */
    @Suppress("UNCHECKED_CAST")
    fun addPair(name: String, value: String) {
        val list: ArrayList<String> = delegate as ArrayList<String>
        list.add(name)
        list.add(StringHelpers.trim(value).toString())
    }

    /**
     * Turns a boundary WebView message into MessageData and passes it to the bridge listener's
     * handler, along with the view, frame URI, main-frame flag and a reply peer. Each port is
     * wrapped in a new TaggedDelegate with code 28 before the payload is read.
     */
    override fun onPostMessage(
        view: WebView?,
        message: InvocationHandler,
        uri: Uri?,
        isMainFrame: Boolean,
        replyHandler: InvocationHandler
    ) {
        val webMessage = BoundaryCasts.castTo(
            WebMessageBoundaryInterface::class.java,
            message
        ) as WebMessageBoundaryInterface
        val ports = webMessage.getPorts()
        val wrappedPorts = arrayOfNulls<TaggedDelegate>(ports.size)
        for (i in ports.indices) {
            val port = TaggedDelegate(28, false)
            port.target = BoundaryCasts.castTo(
                WebMessagePortBoundaryInterface::class.java,
                ports[i]
            ) as WebMessagePortBoundaryInterface
            wrappedPorts[i] = port
        }
        val messageData: MessageData?
        if (WebFeatures.PAYLOAD_FEATURE.isSupported()) {
            val payload = BoundaryCasts.castTo(
                WebMessagePayloadBoundaryInterface::class.java,
                webMessage.getMessagePayload()
            ) as WebMessagePayloadBoundaryInterface
            val payloadType = payload.getType()
            if (payloadType == 0) {
                messageData = MessageData(payload.getAsString(), wrappedPorts)
            } else if (payloadType == 1) {
                messageData = MessageData(payload.getAsArrayBuffer(), wrappedPorts)
            } else {
                messageData = null
            }
        } else {
            messageData = MessageData(webMessage.getData(), wrappedPorts)
        }
        if (messageData != null) {
            val replyProxy = BoundaryCasts.castTo(
                JsReplyProxyBoundaryInterface::class.java,
                replyHandler
            ) as JsReplyProxyBoundaryInterface
            // The factory lambda builds a ReplyProxy around the boundary reply object when the
            // boundary asks for a new peer.
            val peer = replyProxy.getOrCreatePeer { ReplyProxy(replyProxy) } as ReplyProxy
            MessageHandler.handleWebMessage(
                (delegate as BridgeMessageListener).handler,
                view,
                messageData,
                uri,
                isMainFrame,
                peer
            )
        }
    }

    /**
     * Copies the list into a new array, so later addPair or removeHeader calls do not change the
     * returned HeaderList.
     */
    @Suppress("UNCHECKED_CAST")
    fun values(): HeaderList = HeaderList((delegate as ArrayList<String>).toTypedArray<String>())

    /**
     * Forwards only when SDK logging is enabled; otherwise the event is dropped without touching
     * the delegate.
     */
    fun logSdkEvent(bundle: Bundle?, eventName: String?) {
        if (SdkSettings.isLoggingEnabled()) {
            (delegate as EventLogger).logEvent(bundle, eventName)
        }
    }

    /**
     * A response code of 0 reads the referrer, saves it when StringHelpers.contains matches either
     * of two marker strings, and sets the referrer-updated flag. Code 2 only sets that flag, and
     * other codes store nothing. The connection is closed afterwards unless a RemoteException
     * during reading returns first. Any other throwable goes to CrashGuard, and an instance it has
     * disabled returns at once.
     */
    fun handleReferrer(referrerResponse: Int) {
        if (CrashGuard.isDisabled(this)) {
            return
        }
        val installReferrerClient: ReferrerClient = delegate as ReferrerClient
        try {
            if (referrerResponse != 0) {
                if (referrerResponse == 2) {
                    SdkCore.getApplicationContext()
                        .getSharedPreferences(
                            "com.facebook.sdk.appEventPreferences",
                            Context.MODE_PRIVATE
                        ).edit().putBoolean("is_referrer_updated", true)
                        .apply()
                }
            } else {
                val referrerDetails: ReferrerDetails
                try {
                    referrerDetails = installReferrerClient.getInstallReferrer()
                } catch (e: RemoteException) {
                    return
                }
                val installReferrer: String? =
                    referrerDetails.originalBundle.getString("install_referrer")
                if (installReferrer != null && (StringHelpers.contains(
                        "fb",
                        installReferrer
                    ) || StringHelpers.contains(
                        "facebook",
                        installReferrer
                    ))
                ) {
                    SdkCore.getApplicationContext()
                        .getSharedPreferences(
                            "com.facebook.sdk.appEventPreferences",
                            Context.MODE_PRIVATE
                        ).edit().putString(
                            "install_referrer",
                            installReferrer
                        ).apply()
                }
                SdkCore.getApplicationContext()
                    .getSharedPreferences(
                        "com.facebook.sdk.appEventPreferences",
                        Context.MODE_PRIVATE
                    ).edit().putBoolean(
                        "is_referrer_updated",
                        true
                    ).apply()
            }
            try {
                // Errors on closing are swallowed so they cannot reach CrashGuard after the
                // preferences have already been written.
                installReferrerClient.endConnection()
            } catch (e: Exception) {
            }
        } catch (th: Throwable) {
            CrashGuard.handle(th, this)
        }
    }

    // Entries are stored as name/value pairs, so the index moves in steps of two.
    @Suppress("UNCHECKED_CAST")
    fun removeHeader(name: String) {
        var i = 0
        val list: ArrayList<String> = delegate as ArrayList<String>
        while (i < list.size) {
            if (name.equals(list[i], ignoreCase = true)) {
                list.removeAt(i)
                list.removeAt(i)
                // Steps back two so the following += 2 checks index i again, which now holds the
                // pair that moved down. For example, removing the pair at 2 from [a,1,b,2,c,3]
                // leaves c at 2 for the next check, and every pair with a matching name is removed
                // regardless of case.
                i -= 2
            }
            i += 2
        }
    }

    /**
     * Role 3 shows its String delegate in angle brackets and role 8 wraps its ContentInfo; every
     * other role falls back to the default identity string.
     */
    override fun toString(): String {
        return when (type) {
            3 -> "<${delegate as String}>"
            8 -> "ContentInfoCompat{${delegate as ContentInfo}}"
            else -> super.toString()
        }
    }
}
