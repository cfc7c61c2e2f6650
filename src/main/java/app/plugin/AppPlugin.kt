package app.plugin

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.os.Build
import android.os.storage.StorageVolume
import android.util.Log
import android.view.inputmethod.InputMethodManager

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import app.discovery.SambaDiscoveryListener

import tv.zalvilio.flutter.R
import tv.zalvilio.flutter.VideoActivity
import tv.zalvilio.flutter.plugins.TalkPlugin

import common.KeyValue

import collections.Lists
import collections.Maps
import collections.Strings

import permission.StorageAccess

import androidx.core.app.ActivityOptionsCompat

import provider.RootPaths

import java.io.File
import java.io.IOException

class AppPlugin(val activity: Activity) : MethodChannel.MethodCallHandler,
    ActivityAware {
    /**
     * Starts as the application context and is replaced by the activity once attached; play and
     * install start activities from it, which is why both add FLAG_ACTIVITY_NEW_TASK.
     */
    var context: Context = activity.applicationContext
    val discovery: SambaDiscoveryListener = SambaDiscoveryListener(activity)
    val talkPlugin = TalkPlugin(activity)

    init {
        // Discovery runs from construction on, so every service found before a detectDisk call is
        // already in the listener's name list.
        discovery.nsdManager.discoverServices("_smb._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "detectDisk" -> {
                val list = ArrayList<Map<*, *>>()
                val volumeList = ArrayList<Map<*, *>>()
                // Volumes are scanned only when the storage access check passes; otherwise the
                // reply holds only discovered SMB names.
                if (StorageAccess.getInstance().check(activity, true)) {
                    // Any throwable from the reflective calls ends the scan, keeping the volumes
                    // already added, and the call still replies with success.
                    try {
                        // Volume list and state are read from StorageManager through reflection
                        val storageManager = activity.getSystemService(Context.STORAGE_SERVICE)!!
                        @Suppress("UNCHECKED_CAST")
                        val volumes =
                            storageManager.javaClass.getMethod("getVolumeList").invoke(storageManager) as Array<StorageVolume>
                        val getVolumeState = storageManager.javaClass.getMethod(
                            "getVolumeState",
                            String::class.java
                        )
                        val storageVolumeClass = Class.forName("android.os.storage.StorageVolume")
                        val getDescription =
                            storageVolumeClass.getMethod("getDescription", Context::class.java)
                        // Before R the path comes from the reflective getPath. From R on,
                        // StorageVolume.directory is used instead, so getPath is only set below R.
                        val getPath = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            storageVolumeClass.getMethod("getPath")
                        } else null
                        volumes.forEach {
                            // From R on, a volume that is not mounted has no directory and is skipped.
                            val path =
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) getPath!!(it) as String else it.directory?.absolutePath ?: return@forEach
                            // Only volumes whose reported state equals mounted are listed, each as
                            // desc plus path.
                            if ("mounted" == getVolumeState(
                                    storageManager,
                                    path
                                )
                            ) {
                                val desc = getDescription(it, activity) as String
                                volumeList.add(Maps.of(KeyValue("desc", desc), KeyValue("path", path)))
                            }
                        }
                    } catch (ignored: Throwable) {
                    }
                    Log.d("volume", "search done.")
                }
                list.addAll(volumeList)
                discovery.serviceNames.toTypedArray().mapTo(list) {
                    Maps.of(
                        KeyValue("path", "smb://$it"),
                        KeyValue("desc", it)
                    )
                }
                result.success(list)
            }

            "play" -> {
                val intent = Intent(context, VideoActivity::class.java)
                // If VideoActivity is already on top of its task it is reused instead of stacked
                // again.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val args = call.arguments as HashMap<*, *>?
                args?.forEach {
                    // Every value becomes a string extra through toString, so numbers and booleans
                    // arrive as text; a null value throws, and null arguments start the activity
                    // without extras.
                    intent.putExtra(it.key as String, it.value!!.toString())
                }
                context.startActivity(
                    intent,
                    ActivityOptions.makeCustomAnimation(
                        context,
                        R.anim.slide_in_from_right_fullscreen,
                        R.anim.slide_out_to_left_fullscreen
                    ).toBundle()
                )
                result.success(null)
            }

            "version" -> {
                // Both version answers are fixed strings, not read from the installed package.
                result.success("87")
            }

            "versionName" -> {
                result.success("0.7.10")
            }

            "deviceInfo" -> {
                val info = HashMap<String, Any?>()
                info["device"] = Build.DEVICE
                info["id"] = Build.ID
                info["model"] = Build.MODEL
                info["hardware"] = Build.HARDWARE
                info["brand"] = Build.BRAND
                info["product"] = Build.PRODUCT
                val abis = Build.SUPPORTED_ABIS
                // Only the first supported ABI is reported, and the key is left out when the array
                // is empty.
                if (abis.isNotEmpty()) {
                    info["abi"] = Strings.first(abis)
                }
                info["playstore"] = false
                result.success(info)
            }

            "hideIME" -> {
                val imm =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The decor view's focus is cleared and its window token names the window whose
                // keyboard is hidden.
                val view = activity.window.peekDecorView()
                view.clearFocus()
                imm.hideSoftInputFromWindow(
                    view.windowToken,
                    0
                )
                result.success(null)
            }

            "install" -> {
                // Without a path argument the branch returns before result is called.
                val path: String = call.argument("path") ?: return
                // Sets the file mode to owner read-write and world read in a separate process that
                // is started but not awaited.
                ProcessBuilder(Lists.of("chmod", "644", path)).start()
                val file = File(path)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val rootPaths = RootPaths.from(context, "tv.zalvilio.flutter.provider")
                // The canonical form resolves links and relative segments, so root containment is
                // tested on the real location.
                val canonicalPath = try {
                    file.canonicalPath
                } catch (e: IOException) {
                    throw IllegalArgumentException("Failed to resolve canonical path for $file")
                }
                // Pick the longest configured root that contains the file
                var root: Map.Entry<String, File>? = null
                // With roots /storage (8 characters) and /storage/emulated/0 (19) both containing
                // /storage/emulated/0/Download/a.apk, the second wins because 19 is longer.
                for (candidate in rootPaths.roots.entries) {
                    val rootPath = candidate.value.path
                    if (RootPaths.isInRoot(canonicalPath, rootPath) &&
                        (root == null || rootPath.length > root.value.path.length)
                    ) {
                        root = candidate
                    }
                }
                // The exception leaves onMethodCall without a reply when no configured root holds
                // the file.
                if (root == null) {
                    throw IllegalArgumentException("Failed to find configured root that contains $canonicalPath")
                }
                val rootPath = root.value.path
                // For root /storage/emulated/0, substring(20) skips the separating slash and
                // yields Download/a.apk; a root ending in a slash already includes it in its
                // length.
                val relativePath = if (rootPath.endsWith("/")) {
                    canonicalPath.substring(rootPath.length)
                } else {
                    canonicalPath.substring(rootPath.length + 1)
                }
                // The root key is encoded whole and the relative path keeps its slashes, giving a
                // path like key/Download/a.apk under the provider authority.
                val encodedPath = Uri.encode(root.key) + "/" + Uri.encode(relativePath, "/")
                val uri = Uri.Builder().scheme("content").authority(rootPaths.authority)
                    .encodedPath(encodedPath).build()
                // The package-archive type together with the read grant lets the handling
                // installer open the content URI.
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())
                result.success(null)
            }

            else -> talkPlugin.onMethodCall(call, result)
        }
    }

    /**
     * Only this callback changes context; the detach and reattach callbacks leave it on the last
     * attached activity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        context = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }
}
