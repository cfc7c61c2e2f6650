/*
 * Bridges a Flutter method channel to native video playback. registerWith binds one handler per
 * engine, and onMethodCall serves three methods. play starts VideoActivity with the call's
 * arguments as string extras, and getSurfaceId creates a renderer texture and returns its id.
 * releaseSurface frees a texture by that id, so Dart must send back the id it got from
 * getSurfaceId for the entry to be found.
 */
package tv.zalvilio.flutter.plugins

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import tv.zalvilio.flutter.R
import tv.zalvilio.flutter.VideoActivity

/**
 * Handles the video channel. Surface textures created for Dart are kept by id until a
 * releaseSurface call releases them.
 */
class VideoPlugin(activity: Activity, renderer: FlutterRenderer) : MethodChannel.MethodCallHandler {
    /**
     * Keyed by the texture's own id, so getSurfaceId and releaseSurface agree on the key.
     */
    private val mSurfaceTextures: MutableMap<Long, TextureRegistry.SurfaceTextureEntry> = mutableMapOf()
    private val mRenderer = renderer
    private var mContext: Activity = activity

    companion object {
        private const val CHANNEL = "tv.zalvilio.flutter/video"

        fun registerWith(flutterEngine: FlutterEngine, activity: Activity) {
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            channel.setMethodCallHandler(
                    VideoPlugin(activity, flutterEngine.renderer)
            )
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "play" -> {
                val intent = Intent(mContext, VideoActivity::class.java)
                // SINGLE_TOP reuses the player when it is already on top instead of stacking
                // another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

                val args = call.arguments as HashMap<*, *>?
                if (args != null) {
                    for ((key, value) in args) {
                        if (value != null) {
                            // Each non-null value is sent as its string form, so a number 3
                            // arrives as "3"; null values are dropped.
                            intent.putExtra(key as String, value.toString())
                        }
                    }
                }
                mContext.startActivity(
                        intent,
                        ActivityOptions.makeCustomAnimation(
                                mContext,
                                R.anim.activity_bottom_to_top_enter,
                                R.anim.activity_bottom_to_top_exit
                        ).toBundle()
                )
                result.success(null)
            }
            "getSurfaceId" -> {
                val textureEntry = mRenderer.createSurfaceTexture()
                val surfaceId = textureEntry.id()
                mSurfaceTextures.put(textureEntry.id(), textureEntry)
                result.success(surfaceId)
            }
            "releaseSurface" -> {
                val id = call.argument<Int>("id")
                if (id != null) {
                    // Dart sends the id as an Int, so it is widened to Long to match the map key;
                    // an unknown id is ignored and the call still succeeds.
                    mSurfaceTextures.remove(id.toLong())?.release()
                }
                result.success(null)
            }
        }
    }

}
