/*
 * Acts as one shared callback for several unrelated interfaces, holding an untyped source and an
 * int kind that each callback casts to the type it expects. The download path parses a tensor file
 * into named float tensors and renames them through an optional native input mapping. It then
 * builds a native flow from them and loads or downloads each listed model's rule file with that
 * flow. The other callbacks hand failures, results, successes and insets to static helpers, report
 * a list's state, store update data, or commit input-method content to a receiving view.
 */
package app.rules

import android.app.Activity
import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputConnection

import androidx.credentials.playservices.controllers.CreateRestoreCredential.CredentialProviderCreateRestoreCredentialController

import callbacks.ModelFileTask

import com.alipay.sdk.app.H5PayActivity

import common.BooleanCallback

import conditions.Condition

import content.ContentWrapper

import download.DownloadCallback
import download.FileDownloadTask

import ee.forgr.capacitor.social.login.GoogleProvider

import handlers.ResultFunction

import inputcontent.ContentInfoImpl

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

import lists.PopularList

import model.MNNFlowNative
import model.ModelFiles
import model.ModelSpec
import model.Tensor

import org.json.JSONObject

import plugin.PendingCall

import app.result.ResultData as ActivityResultData
import result.ResultCallback

import app.safety.CrashGuard

import storage.Store

import tasks.FailureListener
import tasks.SuccessListener

import update.UpdateInfo

import viewsupport.ContentBuilder
import viewsupport.ContentBuilderImpl
import compat.ViewInsets as Insets
import viewsupport.InsetsListener
import viewsupport.ViewSupport

import web.FileChooser

import widget.ReceivingView

/**
 * Each callback casts source to a different type, so an instance only works through the callback
 * whose type its source matches; any other call throws ClassCastException. kind is read only by
 * onResult, where 8 selects the file-chooser branch.
 */
class RuleCacheFileLoader(
    val source: Any,
    val kind: Int
) : Condition, BooleanCallback, ResultCallback, DownloadCallback, FailureListener, SuccessListener, InsetsListener {

    /**
     * Rejects the pending call held in source with the given exception.
     */
    override fun onFailure(exception: Exception) {
        val call = source as PendingCall
        GoogleProvider.rejectCall(call, exception)
    }

    /**
     * Expects a 4-byte little-endian header length, a UTF-8 JSON header mapping tensor names to
     * dimension arrays, then little-endian float32 blocks in sorted-name order. For example,
     * header {"a":[2,3],"b":[4]} puts 24 bytes for a right after the header, followed by 16 bytes
     * for b.
     */
    override fun onDownloaded(file: File) {
        val models = source as ArrayList<ModelSpec>

        var modelMap: HashMap<String, Tensor>? = null
        // When the guard blocks ModelFiles, parsing is skipped, modelMap stays null and no model
        // is loaded.
        if (!CrashGuard.isBlocked(ModelFiles::class.java)) {
            try {
                val data = FileInputStream(file)

                // The whole content is read by taking available() as the length; readFully throws
                // EOFException if fewer bytes arrive, and the catch below swallows it.
                val fileLength = data.available()
                val input = DataInputStream(data)
                val bytes = ByteArray(fileLength)
                input.readFully(bytes)
                input.close()

                // Files under 4 bytes and headers longer than the data both leave modelMap null.
                if (fileLength < 4) {
                    // File too small
                } else {
                    val buffer = ByteBuffer.wrap(bytes, 0, 4)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    val headerLength = buffer.getInt()
                    var offset = 4 + headerLength
                    if (fileLength < offset) {
                        // File truncated header
                    } else {
                        val headerString = String(bytes, 4, headerLength, Charsets.UTF_8)
                        val headerJson = JSONObject(headerString)
                        val parsedNames = headerJson.names()!!
                        val namesArray = arrayOfNulls<String>(parsedNames.length())
                        for (i in namesArray.indices) {
                            namesArray[i] = parsedNames.getString(i)
                        }
                        // The data blocks follow sorted-name order, not the order of keys in the
                        // JSON, so the names are sorted before any block is read.
                        if (namesArray.size > 1) {
                            Arrays.sort(namesArray)
                        }

                        val result = HashMap<String, Tensor>()
                        for (name in namesArray) {
                            if (name == null) continue
                            val dimensions = headerJson.getJSONArray(name)
                            val intDims = IntArray(dimensions.length())
                            // The element count is the product of the dimensions, so [2,3] gives 6
                            // floats (24 bytes), and an empty dimension array gives 1.
                            var tensorSize = 1
                            for (i in intDims.indices) {
                                intDims[i] = dimensions.getInt(i)
                                tensorSize *= intDims[i]
                            }

                            // offset is advanced first, so the current block starts at offset
                            // minus its own byte size.
                            offset += 4 * tensorSize
                            if (offset > fileLength) {
                                // File truncated content: nothing is loaded
                                return
                            }

                            val contentBuffer = ByteBuffer.wrap(bytes, offset - 4 * tensorSize, 4 * tensorSize)
                            contentBuffer.order(ByteOrder.LITTLE_ENDIAN)
                            val tensor = Tensor(intDims)
                            // Copies tensorSize floats from the block into the tensor's backing
                            // array.
                            contentBuffer.asFloatBuffer().get(tensor.data, 0, tensorSize)
                            result[name] = tensor
                        }
                        modelMap = result
                    }
                }
            } catch (e: Exception) {
                // Parsing error
            } catch (t: Throwable) {
                // Bad JSON or a short read land in the Exception branch and leave modelMap null
                // without a report; only non-Exception throwables reach the guard.
                CrashGuard.report(t, ModelFiles::class.java)
            }
        }

        if (modelMap != null) {
            // A blocked or throwing native class is treated as having no mapping, so every key
            // keeps its parsed name.
            val inputMapping = if (CrashGuard.isBlocked(MNNFlowNative::class.java)) {
                null
            } else {
                try {
                    MNNFlowNative.mapping
                } catch (e: Throwable) {
                    CrashGuard.report(e, MNNFlowNative::class.java)
                    null
                }
            }
            val newMap = HashMap<String, Tensor>()
            for ((rawKey, value) in modelMap) {
                // Mapped keys are renamed; without a mapping every key stays. A key mapped to null
                // ends the method without loading any model.
                val inputName = if (inputMapping != null && inputMapping.containsKey(rawKey)) {
                    val newName = inputMapping[rawKey]
                    newName ?: return
                } else {
                    rawKey
                }
                newMap[inputName] = value
            }
            modelMap = newMap
        }

        // A failing flow constructor yields null, and then no model file is loaded.
        val flow = if (modelMap != null) {
            try {
                MNNFlowNative(modelMap)
            } catch (e: Exception) {
                null
            }
        } else null

        if (flow != null) {
            for (model in models) {
                // Model "x" at version 2 gives "x_2_rule" inside the model files directory.
                val fileName = "${model.name}_${model.version}_rule"
                val task = ModelFileTask(model, 3, flow)
                val fileObj = File(ModelFiles.directory(), fileName)
                val url = model.url
                // A download starts only when a URL exists and the file is absent. Otherwise the
                // task receives the local file directly, even if it is missing because there is no
                // URL.
                if (url != null && !fileObj.exists()) {
                    FileDownloadTask(url, fileObj, task).execute(*emptyArray<String>())
                } else {
                    task.onDownloaded(fileObj)
                }
            }
        }
    }

    /**
     * True while the list is still loading or once it has completed.
     */
    override fun isMet(): Boolean {
        val popularList = source as PopularList
        return popularList.loading || popularList.complete
    }

    /**
     * source is the update string. Only a successful completion parses it, and it is stored under
     * its key only when both value and extra are present; parse errors are dropped.
     */
    override fun onComplete(success: Boolean) {
        val updateUrl = source as String
        if (success) {
            try {
                val info = UpdateInfo(updateUrl)
                if (info.value != null && info.extra != null) {
                    Store.put(info.key, info.toString())
                }
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    fun commitContent(inputContentInfoCompat: ContentWrapper, flags: Int, opts: Bundle?): Boolean {
        var opts = opts
        // Only on API 25+ with the read flag set. A failed permission request returns false before
        // any content is sent.
        if (Build.VERSION.SDK_INT >= 25
            && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0
        ) {
            try {
                (inputContentInfoCompat.value as ContentInfoImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            // The unwrapped content info goes into a copy of opts, so the caller's bundle is left
            // unchanged.
            val contentInfo = (inputContentInfoCompat.value as ContentInfoImpl).unwrap() as Parcelable
            opts = (if (opts == null) Bundle() else Bundle(opts))
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo)
        }
        val info: ClipData?
        val inputInfo = inputContentInfoCompat.value as ContentInfoImpl
        // The clip carries the content description and one item holding the content URI.
        info = ClipData(inputInfo.getDescription(), ClipData.Item(inputInfo.contentUri()))

        val builder: ContentBuilder
        // API 31+ uses ContentWrapper. Older versions fill ContentBuilderImpl by hand with the
        // same input-method source.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = ContentWrapper(info, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            val p = ContentBuilderImpl(0)

            p.clip = info
            p.source = ContentInfo.SOURCE_INPUT_METHOD
            builder = p
        }
        builder.setLinkUri(inputInfo.linkUri())
        builder.setExtras(opts)
        val payload = builder.build()
        // Commit counts as done only when receiveContent returns null; any non-null result makes
        // this return false.
        return ViewSupport.receiveContent(source as ReceivingView, payload) == null
    }

    override fun onResult(result: Any?) {
        val activityResult = result as ActivityResultData
        when (kind) {
            8 -> {
                val chooser = source as FileChooser
                val callback = chooser.pendingCallback
                var results: Array<Uri>? = null
                // The pending callback is cleared before delivery, so it receives at most one
                // answer.
                chooser.pendingCallback = null
                if (callback != null) {
                    // Any code other than RESULT_OK delivers null.
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        val intent = activityResult.data
                        if (intent != null) {
                            val clipData = intent.clipData
                            // Multiple selections come through clipData, and items without a URI
                            // are skipped. If every item lacks one, results stays null; without
                            // clipData the single data URI is used.
                            if (clipData != null && clipData.itemCount > 0) {
                                val list = ArrayList<Uri>()
                                for (i in 0 until clipData.itemCount) {
                                    clipData.getItemAt(i).uri?.let { list.add(it) }
                                }
                                if (list.isNotEmpty()) {
                                    results = list.toTypedArray()
                                }
                            } else {
                                intent.data?.let { results = arrayOf(it) }
                            }
                        }
                    }
                    // Runs whenever a callback was pending, passing null on cancel or when nothing
                    // was selected.
                    callback.onReceiveValue(results)
                }
            }
            else -> {
                (source as ResultFunction).invoke(activityResult)
            }
        }
    }

    override fun onSuccess(result: Any?) {
        // Hands the success result to the function held in source through the static helper.
        CredentialProviderCreateRestoreCredentialController.deliverResult(source as Function1<Any?, Any?>, result)
    }

    override fun onApplyInsets(v: View, insets: Insets): Insets {
        // Insets are resolved by the static helper using the source view alongside the view being
        // laid out.
        return H5PayActivity.applyWindowInsets(source as View, v, insets)
    }
}
