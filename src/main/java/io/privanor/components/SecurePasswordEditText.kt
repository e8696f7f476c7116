/*
 * Password field that decides, on every read, whether the caller may see the real text by
 * inspecting the call stack. Framework-internal classes and the component group get the real text
 * from getEditableText, and only this class gets it from getText. Every other caller gets a
 * placeholder that shows only whether the field is empty.
 */
package io.privanor.components

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

@Keep
class SecurePasswordEditText : SecureEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int?, defaultStyleRes: Int?) {
        super.initialize(context, attrs, defStyleAttr, defaultStyleRes)
        // Set after the parent setup, so this password type replaces any input type chosen
        // earlier.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    override fun getEditableText(): Editable {
        // only framework internals and the component group may read the real text
        val stackTraceElements = Thread.currentThread().stackTrace
        // Index 3 of the stack trace is treated as the caller. The substring match also admits
        // nested and anonymous classes of the allowed names.
        val className = stackTraceElements[3].className
        return if (className.contains("com.android.internal.") || className.contains(
                "io.privanor.components.UXComponentGroup"
            )
        ) {
            super.getEditableText()
        } else {
            //return a placeholder that only tells whether the field is empty
            if (super.getText()?.isNotEmpty() == true)
                // One space stands for any non-empty content, so seven typed characters and one
                // both read as length 1.
                Editable.Factory.getInstance().newEditable(" ")
            else
                Editable.Factory.getInstance().newEditable("")
        }
    }

    override fun getText(): Editable? {
        val stackTraceElements = Thread.currentThread().stackTrace

        val className = stackTraceElements[3].className
        return if (className.contains("io.privanor.components.SecurePasswordEditText") ) {
            //this means we are editing the text or we are tokenizing
            super.getText()
        } else {
            //return a placeholder that only tells whether the field is empty
            if (super.getText()?.isNotEmpty() == true)
                Editable.Factory.getInstance().newEditable(" ")
            else
                Editable.Factory.getInstance().newEditable("")
        }
    }

    override fun createToken(callBack: OnTokenizeListener) {
        super.getEditableText().toString()
        try {
            // A RuntimeException from the parent is reported to onTokenizeFailed with code 500
            // instead of propagating.
            super.createToken(callBack)
        } catch (e: RuntimeException) {
            callBack.onTokenizeFailed(
                ErrorResponse(
                    500,
                    e.toString(),
                    e.message
                )
            )
        }
    }

}
