/*
 * Narrows SecureEditText to six numeric characters and replaces the standard text drawing with its
 * own. onDraw splits the padded width into six equal segments and centres each typed digit above
 * its own underline. Tokenization and txt tracking are inherited unchanged.
 */
package io.privanor.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.annotation.Keep

/**
 * A one-time-passcode field drawn as one segment per digit, each digit over its own underline.
 */
@Keep
class SecurePasscodeEditTextSegmented : SecureEditText {

    /**
     * Reused across draws; its colour and stroke width are reset on every onDraw.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * The digits typed so far, without the segment layout.
     */
    val rawText: String
        get() = super.getText()?.toString() ?: ""

    override fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int?, defaultStyleRes: Int?) {
        super.initialize(context, attrs, defStyleAttr, defaultStyleRes)
        // Assigning replaces the whole input type that super set, including its no-suggestions
        // flag.
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(SEGMENTS))
        isCursorVisible = false
        // the segments' underlines replace the single underline of the default background
        background = null
    }

    /**
     * super.onDraw is not called, so the text appears only as drawn here. With a width of 360 px
     * and 12 px padding each side, segmentWidth is 56 and gap about 9.3, so each underline spans
     * about 37.3 px; at density 3 it is 6 px thick.
     */
    override fun onDraw(canvas: Canvas) {
        val digits = rawText
        val segmentWidth = (width - paddingLeft - paddingRight) / SEGMENTS.toFloat()
        val gap = segmentWidth / 6
        val lineY = (height - paddingBottom).toFloat()
        val textPaint = paint
        textPaint.color = currentTextColor
        linePaint.color = currentTextColor
        linePaint.strokeWidth = resources.displayMetrics.density * 2
        for (i in 0 until SEGMENTS) {
            val left = paddingLeft + i * segmentWidth
            canvas.drawLine(left + gap, lineY, left + segmentWidth - gap, lineY, linePaint)
            if (i < digits.length) {
                val x = left + (segmentWidth - textPaint.measureText(digits, i, i + 1)) / 2
                canvas.drawText(digits, i, i + 1, x, baseline.toFloat(), textPaint)
            }
        }
    }

    private companion object {
        /** OTPFragment accepts a code of exactly this many digits. */
        const val SEGMENTS = 6
    }
}
