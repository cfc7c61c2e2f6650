package app.platform

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * A native text field shown inside Flutter. Every change of its text is sent to Dart on
 * channelName as a call of valueKey with the text.
 */
class TextFieldView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    label: String,
    channelName: String,
    valueKey: String,
    initialValue: String,
    obscureText: Boolean?
) : PlatformView {
    private val channel = MethodChannel(messenger, channelName)
    private var editText: EditText? = EditText(context)

    init {
        val field = editText!!
        field.id = viewId
        field.hint = label
        field.setText(initialValue)
        if (obscureText == true) {
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                channel.invokeMethod(valueKey, s.toString())
            }
        })
    }

    override fun getView(): View? = editText

    override fun dispose() {
        editText = null
    }
}
