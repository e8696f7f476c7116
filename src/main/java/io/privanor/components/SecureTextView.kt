/*
 * Abstract text view that shows values obtained by de-tokenizing a token, never the token itself.
 * Setup reads the UI key (falling back to the one stored in the session), an optional token to
 * resolve at once, and the display kind. setSecureText sends the token through
 * convertToDetokeniseText, which builds an authenticated API client from the session token. The
 * success callback writes the plain value, grouped in fours for card numbers, before notifying the
 * caller's listener.
 */
package io.privanor.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView.BufferType
import androidx.appcompat.widget.AppCompatTextView
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil

abstract class SecureTextView : AppCompatTextView {

    /**
     * UI key passed to the repo on every de-tokenize call; it comes from the layout, the session
     * or setUIKey.
     */
    private var uiKey: String = ""
    private lateinit var _context: Context
    private var secureTextViewType: SecureTextViewType = SecureTextViewType.CardPin

    constructor(context: Context) : super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize(context, attrs)
    }

    /**
     * Writes straight to the base TextView; the de-tokenize callback uses it to show the resolved
     * value.
     */
    private fun _setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
    }

    fun setUIKey(uiKey: String) {
        this.uiKey = uiKey
    }

    open fun initialize(context: Context, attrs: AttributeSet?) {
        _context = context
        val array = context.obtainStyledAttributes(
            attrs, R.styleable.SecureTextView, 0, 0
        )

        try {
            val uiKey: String =
                array.getString(R.styleable.SecureTextView_uiKey) ?: ""
            this.uiKey = uiKey

            if (uiKey.isEmpty()) {
                this.uiKey = SessionUtil(context).getUIKey() ?: ""
            }

            // The de-tokenize result is formatted by secureTextViewType as it stands when the
            // callback runs, and that field is only assigned from text_type below.
            array.getString(R.styleable.SecureTextView_tokenizeText)?.let {
                if (it.isNotBlank()) setSecureText(it)
            }

            val tv = TypedValue()

            array.getValue(R.styleable.SecureTextView_text_type, tv)

            // A missing text_type leaves the new TypedValue's data at 0, which selects CardPin. A
            // value outside 0 to 2 keeps the CardPin default.
            when (tv.data) {
                SecureTextViewType.CardNumber.value -> {
                    secureTextViewType = SecureTextViewType.CardNumber
                }
                SecureTextViewType.CVV.value -> {
                    secureTextViewType = SecureTextViewType.CVV
                }
                SecureTextViewType.CardPin.value -> {
                    secureTextViewType = SecureTextViewType.CardPin
                }
            }


        } finally {
            array.recycle()
        }
    }

    /**
     * Appends a space after every fourth character: "1234567812345678" becomes "1234 5678 1234
     * 5678 " with a trailing space, and "12345" becomes "1234 5".
     */
    private fun formatNumbersAsCode(s: CharSequence): String {
        val builder = StringBuilder()
        var counter = 0
        for (c in s) {
            builder.append(c)
            if (++counter == 4) {
                builder.append(" ")
                counter = 0
            }
        }
        return builder.toString()
    }

    /**
     * text is a token. It is de-tokenized without the permanent flag, and the result is shown for
     * secureTextViewType before the caller's listener is notified. A null text clears the view.
     */
    open fun setSecureText(
        text: CharSequence?,
        type: BufferType? = BufferType.NORMAL,
        onDeTokenizeListener: OnDeTokenizeListener? = null
    ) {
        // A null token clears the view at once, without any network call.
        if (text == null) return _setText(null, type)
        convertToDetokeniseText(
            text.toString(),
            false,
            object :
                OnDeTokenizeListener {
                override fun onDeTokenizeComplete(deTokenisedResult: String) {

                    when (secureTextViewType) {
                        SecureTextViewType.CardPin -> {
                            _setText(deTokenisedResult, type)
                        }
                        SecureTextViewType.CardNumber -> {
                            _setText(formatNumbersAsCode(deTokenisedResult), type)
                        }
                        SecureTextViewType.CVV -> {
                            _setText(deTokenisedResult, type)
                        }
                    }
                    onDeTokenizeListener?.onDeTokenizeComplete(deTokenisedResult)
                }

                // On failure the view keeps its previous text; only the caller's listener is told.
                override fun onDeTokenizeFailed(error: ErrorResponse) {
                    onDeTokenizeListener?.onDeTokenizeFailed(error)
                }
            })

    }

    open fun convertToDetokeniseText(
        text: String,
        permanent: Boolean = false,
        onDeTokenizeListener: OnDeTokenizeListener? = null
    ) {
        // Any exception, including the missing-token case below, reaches the listener as a 500
        // error. With a null listener nothing is reported.
        try {

            val sessionUtil = SessionUtil(context)

            val myToken = sessionUtil.getToken()

            if (myToken != null) {

                val signature: String = sessionUtil.getRandomKey() ?: ""

                val api = UXComponents.retrofitAuthInstance(myToken)
                    .create(PrivanorApiService::class.java)

                val privanorRepo = PrivanorRepo(context, uiKey, api)

                privanorRepo.doDeTokenizeString(signature, permanent, text, onDeTokenizeListener)

            } else throw RuntimeException("No user has been associated")
        } catch (e: Exception) {
            onDeTokenizeListener?.onDeTokenizeFailed(
                ErrorResponse(
                    500,
                    e.toString(),
                    e.message
                )
            )
        }
    }

}
