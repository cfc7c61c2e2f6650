/*
 * Answers method-channel calls from Dart for disk discovery, file scanning, existence checks,
 * Blu-ray play selections, device info, toasts, subtitle clearing and APK installs. Slow work runs
 * through RxJava on the io scheduler, and results go back to Dart on the main thread or are sent
 * with Fuel to the address from Network.getApiAddress(). "fileExist" and "showPlaySelection" only
 * push maps into two PublishSubjects; the subscriptions set up in init process them later.
 * registerWith builds one handler and binds it to CHANNEL on the engine's messenger.
 */
package tv.zalvilio.flutter.plugins

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.isSuccessful
import com.google.gson.Gson
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import jcifs.context.SingletonContext
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import tv.zalvilio.flutter.VideoActivity
import tv.zalvilio.flutter.models.Folder
import tv.zalvilio.flutter.utile.Network
import tv.zalvilio.flutter.utile.Subtitle
import tv.zalvilio.flutter.utile.storage.Smb
import tv.zalvilio.flutter.utile.storage.Smb2
import tv.zalvilio.flutter.utile.storage.Storage

class TalkPlugin(activity: Activity): MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Starts as the application context; onAttachedToActivity swaps in the activity itself.
     */
    private var mContext: Context = activity.applicationContext;
    private var mActivity: Activity = activity;
    /**
     * Fed by "fileExist" with maps that must hold a "path" key; only the buffering subscription in
     * init reads them.
     */
    private val mFileQueue: PublishSubject<Map<String, Any>> = PublishSubject.create();
    /**
     * Fed by "showPlaySelection" with "path" and "fileId" maps; each one is handled as it arrives,
     * with no buffering.
     */
    private val mBlurayQueue: PublishSubject<Map<String, Any>> = PublishSubject.create()

    init {
        // buffer emits a list every ten seconds, even an empty one. An empty list gives no groups,
        // so nothing is sent.
        mFileQueue.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).buffer(10,
                TimeUnit.SECONDS).subscribe {
            // Groups paths by where they live. Paths starting with "/" share the key "/". Other
            // paths are parsed as URLs through the jcifs handler and keyed by userInfo plus host,
            // so "guest" on "nas" gives "guestnas"; with no user info the key is the host alone.
            it.groupBy { item ->
                if ("^/".toRegex().containsMatchIn(item["path"].toString())) {
                    "/"
                } else {
                    // A path that cannot be parsed throws here, and this is outside any
                    // runCatching.
                    val url = URL(null, item["path"].toString(),
                            SingletonContext.getInstance().getUrlHandler());
                    if (url.userInfo != null && !url.userInfo.isNullOrEmpty()) {
                        url.userInfo + url.host
                    } else {
                        url.host
                    }
                }
            }.forEach{ item ->
                val firstPath = item.value.get(0)["path"].toString()
                val context =
                        if ("^/".toRegex().containsMatchIn(firstPath)) {
                            null
                        } else {
                            Smb.getSambaContext(firstPath)
                        }

                // If Smb2.getSession throws, the session becomes Unit rather than null.
                val session =
                        if ("^/".toRegex().containsMatchIn(firstPath)) { null }
                        else runCatching {
                            Smb2.getSession(firstPath)
                        }.getOrElse { Unit }
                // Storage.exist is tried first with the Samba context. If that throws, it is
                // retried with the Smb2 session. If that also throws, getOrDefault(true) counts
                // the file as present, so a failed check never reports it missing.
                val missingFiles = item.value.filter { file ->
                            runCatching {
                                Storage.exist(file["path"].toString(), context)
                            }.getOrElse {
                                runCatching {
                                    Storage.exist(file["path"].toString(), session)
                                }.getOrDefault(true)
                            }.not()
                        }

                if (missingFiles.isEmpty()) {
                    return@forEach;
                }

                // Sends a blocking DELETE on the io thread whose body is {"files": [...]}, holding
                // the original maps of missing files. The response is not checked.
                Fuel.delete(Network.getApiAddress() + "/file")
                        .header(mapOf("content-type" to "application/json"))
                        .body(Gson().toJson(mapOf("files" to missingFiles))).response()
            }
        }

        mBlurayQueue.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe {
            // The casts require Dart to send the path as a String and fileId as an Int.
            val path = it["path"] as String;
            val fileId = it["fileId"] as Int;

            // Builds the selection list from the path and posts it together with fileId.
            val selections = VideoActivity._showPlaySelection(path).toList();
            Fuel.post(Network.getApiAddress() + "/blurayFile")
                    .header(mapOf("content-type" to "application/json"))
                    .body(Gson().toJson(mapOf("fileId" to fileId, "files" to selections)))
                    .response { _, response, _ ->
                        if (!response.isSuccessful) {
                            Log.d("detectBlurayFile", "post file failed");
                        }
                    }
        }
    }

    /**
     * Synchronous branches reply at once. "enumShare" and "pathVerify" reply on the main thread
     * once their Rx chain finishes.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "detectDisk" ->
                Folder.discovery(mContext)
                        .observeOn(AndroidSchedulers.mainThread())
                        .buffer(1024)
                        .subscribe({ c ->
                            result.success(c.map { it.toJson().toString() })
                        }, {
                            // Any discovery error is reported as "not found folders"; until then
                            // each chunk of up to 1024 folders is mapped to JSON strings.
                            result.error("not found folders", "", "")
                        }, {})
            "detectFile" -> {
                val paths: List<String>? = call.argument("paths");
                if (paths != null) {
                    // Runs asynchronously; Dart receives null right away, without waiting for the
                    // scan.
                    detectFile(paths)
                }
                result.success(null)
            }
            "showPlaySelection" -> {
                // The !! operators throw inside the handler if either argument is missing. The
                // lookup itself runs later on the io thread.
                mBlurayQueue.onNext(mapOf(
                        "path" to call.argument<Any>("path")!!,
                        "fileId" to call.argument<Any>("fileId")!!))
                result.success(null)
            }
            "fileExist" -> {
                // Unchecked cast; the arguments must be a list of maps, each with a "path" key.
                val files = call.arguments as List<Map<String,Any>>;
                files.forEach {
                    mFileQueue.onNext(it);
                }
                result.success(null)
            }
            "address" -> result.success(Network.address);
            "port" -> result.success(Network.port);
            "toast" -> {
                val text: String? = call.argument("text");
                if (text != null) {
                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                }
                result.success(null)
            }
            "enumShare" -> {
                val path: String? = call.argument("path");
                if (path != null) {
                    // getShares is blocked on the io thread, and the list is delivered on the main
                    // thread.
                    Observable.create<List<Map<String, String>>> { e ->
                        e.onNext(Smb().getShares(path).toList().blockingGet());
                        e.onComplete()
                    }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { result.success(it) },
                                    { result.error("enum share failed.", "", "") }
                            );
                }
            }
            "version" -> result.success("42");
            "versionName" -> result.success("0.6.0");
            "deviceInfo" -> result.success(
                    hashMapOf<String, String>().apply {
                        put("device", Build.DEVICE)
                        put("id", Build.ID)
                        put("model", Build.MODEL)
                        put("hardware", Build.HARDWARE)
                        put("brand", Build.BRAND)
                        put("product", Build.PRODUCT)

                        // The first entry of SUPPORTED_ABIS is the preferred one; "abi" is left
                        // out when the array is empty.
                        Build.SUPPORTED_ABIS.takeIf { it.isNotEmpty() }?.also {
                            put("abi", it.first())
                        }
                    })
            "pathVerify" -> {
                val path = call.argument<String>("path");
                path?.also {
                    Observable.create<Boolean> { e ->
                        e.onNext(Storage.exist("$it/", null, false));
                        e.onComplete();
                    }.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { result.success(it) },
                                    { result.error("pathVerify failed.", "", "") }
                            )
                }
            }
            "clearSubtitle" -> {
                call.argument<String>("id")?.also {
                    // Subtitle.clear receives the id and the current context.
                    Subtitle.clear(it, mContext);
                }
                result.success(null)
            }
            "install" -> {
                call.argument<String>("path")?.also {
                    install(it);
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Makes the file readable with chmod 644 without waiting for the process, then opens it with
     * the package installer. On Android N and later it passes a FileProvider content URI with a
     * read grant; older versions get a plain file URI.
     */
    fun install(path: String) {
        ProcessBuilder(listOf("chmod", "644", path)).start();
        val file = File(path);
        val intent = Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                    FileProvider.getUriForFile(mContext, "tv.zalvilio.flutter.provider", file),
                    "application/vnd.android.package-archive"
            )
        } else {
            intent.setDataAndType(
                    Uri.fromFile(file),
                    "application/vnd.android.package-archive"
            );
        }
        // FLAG_ACTIVITY_NEW_TASK allows the start even while mContext is still the application
        // context. The scene transition options come from mActivity.
        ContextCompat.startActivity(
                mContext, intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(mActivity).toBundle()
        )
    }

    /**
     * Folder.refresh emits items that are batched by 50, and each batch is POSTed as JSON to
     * /file. When the stream completes, one POST is sent with no body. For example, 120 items give
     * three posts of 50, 50 and 20, then the empty one. Errors are ignored.
     */
    fun detectFile(paths: List<String>) {
        val batches =
                Folder.refresh(mContext, paths)
                        .subscribeOn(Schedulers.io())
                        .buffer(50);

        batches.subscribe(
                {
                    val data = Gson().toJson(it);

                    Fuel.post(Network.getApiAddress() + "/file")
                            .header(mapOf("content-type" to "application/json"))
                            .body(data)
                            .response { _, response, _ ->
                                if (!response.isSuccessful) {
                                    Log.d("detectFile", "post file failed");
                                }
                            }
                },
                {},
                {
                    Fuel.post(Network.getApiAddress() + "/file")
                            .response { _, response, _ ->
                                if (!response.isSuccessful) {
                                    Log.d("detectFile", "post file failed");
                                }
                            }
                }
        );
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Only the context is replaced; mActivity keeps the activity passed to the constructor.
        mContext = binding.activity;
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onDetachedFromActivity() {}

    companion object {
        /**
         * The Dart side must use this same channel name.
         */
        val CHANNEL = "tv.zalvilio.flutter/talk"

        fun registerWith(flutterEngine: FlutterEngine, activity: Activity) {
            // Each call creates a new handler, and with it new queues and subscriptions.
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler(TalkPlugin(activity));
        }
    }
}
