/*
 * Keeps what is typed out of keyboard suggestions and sends it off only through PrivanorRepo's
 * tokenization calls. All three constructors route through initialize, which sets the input type.
 * getEditableText copies the text into txt on every call for UXComponentGroup to read. createToken
 * needs the session's UI key and, once a random key exists, the user token as well.
 */
package io.privanor.components

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatEditText
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.utils.SessionUtil
import io.privanor.components.utils.message_for_invalid_bearer_token
import io.privanor.components.utils.message_for_invalid_ui_key

/**
 * An input field whose value leaves the device only as a token. Fields are tokenized one at a
 * time with createToken, or together through a UXComponentGroup.
 */
@Keep
open class SecureEditText : AppCompatEditText {

    /**
     * The real text as of the last time getEditableText let a caller through. UXComponentGroup
     * asks for editableText and then reads this; SecurePasswordEditText only lets its frame-checked
     * callers reach this class's getEditableText, so other callers never refresh it.
     */
    internal var txt: CharSequence = ""
        private set

    constructor(context: Context) : super(context) {
        // initialize runs from these constructors, so an override runs before its subclass's own
        // property initializers and must not read them.
        initialize(context, null, null, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs, null, null)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize(context, attrs, defStyleAttr, null)
    }

    /**
     * Keeps the declared input type (text when none is declared) and adds no-suggestions, so the
     * keyboard neither learns nor offers what is typed here. Subclasses may replace it afterwards.
     */
    open fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int?, defaultStyleRes: Int?) {
        // Only android:inputType is requested, so index 0 below is that attribute; a null style
        // argument becomes 0, meaning no default style.
        val array = context.obtainStyledAttributes(
            attrs, intArrayOf(android.R.attr.inputType), defStyleAttr ?: 0, defaultStyleRes ?: 0
        )
        // recycle sits in finally so the TypedArray is returned even when reading it fails.
        try {
            val declared = array.getInt(0, InputType.TYPE_CLASS_TEXT)
            // Or-ing keeps the declared class and variation, so textPassword stays a password
            // field and only gains the flag.
            inputType = declared or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        } finally {
            array.recycle()
        }
    }

    override fun getEditableText(): Editable {
        val editable = super.getEditableText()
        txt = editable.toString()
        return editable
    }

    /**
     * Tokenizes this field's own text: under "password" before the user is associated (anonymous
     * tokenization), under "toTokenise" with the session's random key after. A missing UI key or
     * user token throws a RuntimeException.
     */
    open fun createToken(callBack: OnTokenizeListener) {
        val sessionUtil = SessionUtil(context)
        val uiKey = sessionUtil.getUIKey()
        if (uiKey.isNullOrEmpty()) throw RuntimeException(message_for_invalid_ui_key)
        // super.getEditableText bypasses this class's override and any subclass's, so txt is left
        // untouched by tokenizing.
        val value = arrayListOf(super.getEditableText().toString())
        val random = sessionUtil.getRandomKey()
        // Blank counts as absent: a random key of only spaces takes the anonymous path, and the
        // user token is then never checked.
        if (random.isNullOrBlank()) {
            val api = UXComponents.retrofitInstance!!.create(PrivanorApiService::class.java)
            PrivanorRepo(context, uiKey, api).anonTokenizeString(arrayListOf("password"), value, callBack)
            return
        }
        val token = sessionUtil.getToken() ?: throw RuntimeException(message_for_invalid_bearer_token)
        val api = UXComponents.retrofitAuthInstance(token).create(PrivanorApiService::class.java)
        PrivanorRepo(context, uiKey, api).doTokenizeString(arrayListOf("toTokenise"), random, value, callBack)
    }
}
