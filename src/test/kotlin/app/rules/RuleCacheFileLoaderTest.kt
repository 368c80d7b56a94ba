/*
 * Runs RuleCacheFileLoader against one kind of target per test, each built from a target object
 * and an integer, and checks what reaches that target: a rejected call, loaded tensors and rule
 * files, a stored update, committed content, picked URIs, a result, a credential or applied
 * insets. Robolectric supplies the application, views, bundles and the main Looper. setUp points
 * SdkCore at that application and empties MNNFlowNative.instances, so the single() and isEmpty()
 * checks count only flows made by the current test. Tests that touch other static state,
 * MNNFlowNative.mapping and CrashGuard's crashed set, undo it themselves before returning.
 */
package app.rules

import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.graphics.Insets as GraphicsInsets
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ContentInfo
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputContentInfo
import android.webkit.ValueCallback
import app.result.ResultData
import app.safety.CrashGuard
import app.sdk.SdkCore
import compat.ViewInsets
import content.ContentWrapper
import handlers.ResultFunction
import inputcontent.ContentInfoImpl
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import lists.PopularList
import model.MNNFlowNative
import model.ModelFiles
import model.ModelSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.PendingCall
import storage.Store
import web.FileChooser

@RunWith(RobolectricTestRunner::class)
class RuleCacheFileLoaderTest {
    /**
     * The Robolectric application; setUp stores it in SdkCore, and the view tests build their
     * views on it.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Code under test that reads SdkCore.context gets the test application rather than
        // whatever an earlier test left there.
        SdkCore.context = context
        MNNFlowNative.instances.clear()
    }

    /** A tensor file: header length, JSON header, then the float blocks in sorted-name order. */
    private fun tensorFile(header: String, floats: FloatArray): File {
        val headerBytes = header.toByteArray()
        // For example, the header {"a":[2]} is 9 bytes, so with one float the buffer is 4 + 9 + 4
        // = 17 bytes.
        val buffer = ByteBuffer.allocate(4 + headerBytes.size + 4 * floats.size).order(ByteOrder.LITTLE_ENDIAN)
        // The little-endian order set above covers the length prefix and every float alike.
        buffer.putInt(headerBytes.size).put(headerBytes)
        floats.forEach { buffer.putFloat(it) }
        // Each call writes a fresh temp file, so no two calls share one.
        return File.createTempFile("tensors", ".bin").apply { writeBytes(buffer.array()) }
    }

    /**
     * With a PendingCall as target, onFailure must pass the very exception object to reject;
     * assertSame checks identity, and the message argument is not checked.
     */
    @Test fun onFailureRejectsPendingCall() {
        var rejected: Exception? = null
        val call = object : PendingCall {
            override fun reject(message: String?, error: Exception) {
                rejected = error
            }
        }
        val error = IllegalStateException("no account")
        RuleCacheFileLoader(call, 0).onFailure(error)
        assertSame(error, rejected)
    }

    /**
     * Worked case: the header is read in sorted-name order, so "a" with empty shape takes one
     * float (9) and "b" with shape [2,3] takes the next six (0 to 5), then "b" is stored under its
     * mapped name. The spec without a URI gets its rule file at once, the one with a URI only
     * later.
     */
    @Test fun onDownloadedLoadsTensorsAndHandsOnRuleFiles() {
        // The mapping is static, so this test clears it again at its end.
        MNNFlowNative.mapping["b"] = "renamed"
        val source = File.createTempFile("rule", ".txt").apply { writeText("rules") }
        // A spec with a null URI; its rule file is expected at once, named from its name and
        // version as spam_2_rule in ModelFiles.directory().
        val local = ModelSpec("spam", 2, null)
        // A spec whose URI points at a local temp file; its rule file is expected to arrive later
        // with the same text.
        val remote = ModelSpec("ham", 1, Uri.fromFile(source).toString())
        val floats = floatArrayOf(9f, 0f, 1f, 2f, 3f, 4f, 5f)
        RuleCacheFileLoader(arrayListOf(local, remote), 0).onDownloaded(tensorFile("""{"b":[2,3],"a":[]}""", floats))

        val flow = MNNFlowNative.instances.single()
        assertArrayEquals(floatArrayOf(9f), flow.inputs.getValue("a").data, 0f)
        assertArrayEquals(floats.copyOfRange(1, 7), flow.inputs.getValue("renamed").data, 0f)
        assertEquals(File(ModelFiles.directory(), "spam_2_rule"), flow.rules["spam"])
        // Polls up to 200 times with 10 ms sleeps, about two seconds, idling the main Looper each
        // round so work posted there runs; return@repeat only ends the current round, so rounds
        // after the rule appears do nothing.
        repeat(200) {
            if (flow.rules.containsKey("ham")) return@repeat
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The file under "ham" must hold the source file's text.
        assertEquals("rules", flow.rules.getValue("ham").readText())
        MNNFlowNative.mapping.clear()
    }

    /**
     * With MNNFlowNative marked as crashed in CrashGuard, the loaded input must keep its header
     * name "b".
     */
    @Test fun blockedMappingKeepsKeys() {
        CrashGuard.handle(Error("native"), MNNFlowNative::class.java)
        try {
            // One input "b" of shape [1], taking the single float 7.
            RuleCacheFileLoader(arrayListOf(ModelSpec("spam", 2, null)), 0).onDownloaded(tensorFile("""{"b":[1]}""", floatArrayOf(7f)))
        } finally {
            // The finally block removes the crashed mark even when onDownloaded throws, because
            // the set is static and a leftover mark would carry into later tests; the field is
            // private, so reflection reaches it.
            val crashed = CrashGuard::class.java.getDeclaredField("crashed").apply { isAccessible = true }
            (crashed.get(null) as MutableSet<*>).remove(MNNFlowNative::class.java)
        }
        assertEquals(setOf("b"), MNNFlowNative.instances.single().inputs.keys)
    }

    /**
     * Neither call may create a flow or throw.
     */
    @Test fun truncatedTensorFileLoadsNothing() {
        val loader = RuleCacheFileLoader(arrayListOf(ModelSpec("spam", 2, null)), 0)
        // The header asks for shape [2], two floats, but the file holds only one after the header.
        loader.onDownloaded(tensorFile("""{"a":[2]}""", floatArrayOf(1f)))
        // Two bytes cannot even hold the 4-byte length prefix.
        loader.onDownloaded(File.createTempFile("short", ".bin").apply { writeBytes(byteArrayOf(1, 0)) })
        assertTrue(MNNFlowNative.instances.isEmpty())
    }

    /**
     * A fresh PopularList gives false; once loading is set, a new loader over the same list gives
     * true.
     */
    @Test fun isMetWhileLoadingOrComplete() {
        val list = PopularList()
        assertFalse(RuleCacheFileLoader(list, 0).isMet())
        list.loading = true
        assertTrue(RuleCacheFileLoader(list, 0).isMet())
    }

    /**
     * An update is expected to be stored, as the whole raw string under its "key", only when it
     * parses, carries "extra" and the flag is true; u2 without "extra" and u3 with false stay out,
     * and text that is not JSON must not throw.
     */
    @Test fun onCompleteStoresParsedUpdate() {
        val update = """{"key":"u1","value":"2.0","extra":"notes"}"""
        RuleCacheFileLoader(update, 0).onComplete(true)
        assertEquals(update, Store.values["u1"])
        RuleCacheFileLoader("""{"key":"u2","value":"2.0"}""", 0).onComplete(true)
        RuleCacheFileLoader("""{"key":"u3","value":"2.0","extra":"x"}""", 0).onComplete(false)
        RuleCacheFileLoader("not json", 0).onComplete(true)
        assertFalse(Store.values.containsKey("u2") || Store.values.containsKey("u3"))
    }

    /**
     * Expects the input-method content to reach the view's receive-content listener as a
     * ContentInfo: the content URI as first clip item, source SOURCE_INPUT_METHOD, the link URI,
     * and extras that copy opts plus the androidx INPUT_CONTENT_INFO key, while opts itself stays
     * without that key.
     */
    @Test fun commitContentHandsPayloadToView() {
        val content = Uri.parse("content://images/1")
        val link = Uri.parse("https://example.com/1")
        val info = InputContentInfo(content, ClipDescription("image", arrayOf("image/png")), link)
        var received: ContentInfo? = null
        val view = View(context)
        view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload ->
            received = payload
            // Returning null tells the view the whole payload was consumed, so nothing falls back
            // to default handling.
            null
        }
        val opts = Bundle().apply { putString("k", "v") }
        assertTrue(RuleCacheFileLoader(view, 0).commitContent(ContentWrapper(ContentInfoImpl(info)), 1, opts))

        val payload = received!!
        assertEquals(content, payload.clip.getItemAt(0).uri)
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, payload.source)
        assertEquals(link, payload.linkUri)
        assertEquals("v", payload.extras!!.getString("k"))
        assertTrue(payload.extras!!.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        assertFalse(opts.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
    }

    /**
     * Result code -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED. An OK result with clip data
     * delivers every clip URI in one array and clears pendingCallback, so the second OK result
     * finds no callback and delivers nothing; a cancelled result delivers null.
     */
    @Test fun onResultDeliversPickedUrisOnce() {
        val chooser = FileChooser()
        val delivered = ArrayList<Array<Uri>?>()
        chooser.pendingCallback = ValueCallback { delivered.add(it) }
        val first = Uri.parse("content://files/1")
        val second = Uri.parse("content://files/2")
        // A clip with two items, first then second; that order must survive into the delivered
        // array.
        val clip = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        RuleCacheFileLoader(chooser, 8).onResult(ResultData(-1, Intent().apply { clipData = clip }))
        RuleCacheFileLoader(chooser, 8).onResult(ResultData(-1, Intent().setData(first)))
        assertNull(chooser.pendingCallback)
        assertArrayEquals(arrayOf(first, second), delivered.single())

        chooser.pendingCallback = ValueCallback { delivered.add(it) }
        RuleCacheFileLoader(chooser, 8).onResult(ResultData(0, Intent().setData(first)))
        assertNull(delivered.last())
    }

    /**
     * With kind 3 and a ResultFunction target, the same ResultData object, even with null data,
     * must be handed over unchanged.
     */
    @Test fun onResultOfOtherKindGoesToResultFunction() {
        var got: ResultData? = null
        val result = ResultData(-1, null)
        RuleCacheFileLoader(ResultFunction { got = it }, 3).onResult(result)
        assertSame(result, got)
    }

    /**
     * Expects the lambda target to receive the success value unchanged.
     */
    @Test fun onSuccessGoesThroughCredentialController() {
        var got: Any? = null
        RuleCacheFileLoader({ value: Any? -> got = value }, 0).onSuccess("credential")
        assertEquals("credential", got)
    }

    /**
     * fitsSystemWindows makes the platform View apply system window insets as padding; the loader
     * must return the very ViewInsets it was given.
     */
    @Test fun onApplyInsetsAppliesThemToView() {
        val view = View(context).apply { fitsSystemWindows = true }
        val insets = ViewInsets(
            WindowInsets.Builder().setSystemWindowInsets(GraphicsInsets.of(1, 2, 3, 4)).build()
        )
        assertSame(insets, RuleCacheFileLoader(view, 0).onApplyInsets(view, insets))
        // Insets.of takes left, top, right, bottom, so 1, 2, 3, 4 must appear as the matching
        // paddings.
        assertEquals(listOf(1, 2, 3, 4), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
    }
}
