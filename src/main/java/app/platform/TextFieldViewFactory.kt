/*
 * Builds native text field platform views: each create call reads the codec-decoded arguments and
 * passes them, with the shared messenger and view id, to TextFieldView.
 */
package app.platform

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class TextFieldViewFactory(val messenger: BinaryMessenger) : PlatformViewFactory(
    StandardMessageCodec.INSTANCE
) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as Map<String, Any?>
        val initialValue = params["initialValue"] as? String ?: ""
        // channelName, label and valueKey use plain casts, so a missing or non-string value
        // throws; initialValue falls back to empty and obscureText stays null when absent.
        val channelName = params["channelName"] as String
        val label = params["label"] as String
        val obscureText = params["obscureText"] as? Boolean
        val valueKey = params["valueKey"] as String
        return TextFieldView(
            context,
            messenger,
            viewId,
            label,
            channelName,
            valueKey,
            initialValue,
            obscureText
        )
    }
}
