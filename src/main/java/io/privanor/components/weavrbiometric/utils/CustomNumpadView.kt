/*
 * A compound numpad view that inflates custom_numpad into itself and routes clicks on its ten
 * digit buttons, delete button and forgot text to one NumpadClickListener. Every click is
 * forwarded through a safe call, so taps made before setNumpadClickListener are silently dropped.
 */
package io.privanor.components.weavrbiometric.utils

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import io.privanor.components.R

class CustomNumpadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var numpadClickListener: NumpadClickListener? = null

    init {
        // Attaching to this LinearLayout makes the inflated buttons its children, which
        // setupListeners needs for findViewById to find them.
        LayoutInflater.from(context).inflate(R.layout.custom_numpad, this, true)
        setupListeners()
    }

    private fun setupListeners() {
        val buttons = listOf(
            findViewById<Button>(R.id.button_1),
            findViewById<Button>(R.id.button_2),
            findViewById<Button>(R.id.button_3),
            findViewById<Button>(R.id.button_4),
            findViewById<Button>(R.id.button_5),
            findViewById<Button>(R.id.button_6),
            findViewById<Button>(R.id.button_7),
            findViewById<Button>(R.id.button_8),
            findViewById<Button>(R.id.button_9),
            findViewById<Button>(R.id.button_0)
        )

        buttons.forEach { button ->
            button.setOnClickListener {
                // The digit sent is the button's label text, so relabelling a button changes the
                // value the listener receives.
                numpadClickListener?.onNumberClicked((it as Button).text.toString())
            }
        }

        val deleteButton = findViewById<ImageButton>(R.id.deleteButton)
        deleteButton.setOnClickListener {
            numpadClickListener?.onDeleteClicked()
        }

        val forgotTextView = findViewById<TextView>(R.id.forgotTextView)
        forgotTextView.setOnClickListener {
            numpadClickListener?.onForgotClicked()
        }
    }

    interface NumpadClickListener {
        fun onNumberClicked(number: String)
        fun onDeleteClicked()
        fun onForgotClicked()
    }

    /**
     * Replaces any earlier listener, since only one is held at a time.
     */
    fun setNumpadClickListener(listener: NumpadClickListener) {
        numpadClickListener = listener
    }

    /**
     * Applies the one color to every state of the delete button's background.
     */
    fun setDeleteButtonTint(color: Int) {
        findViewById<ImageButton>(R.id.deleteButton).backgroundTintList =
            ColorStateList.valueOf(color)
    }
}
