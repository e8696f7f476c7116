/*
 * Shows a login authorization screen styled from a fixed branding object, and either button simply
 * closes the screen. onCreate binds the three views, attaches backgrounds and click handlers, then
 * applies the branding colors and text sizes. That order matters because the branding colors
 * replace the drawable backgrounds set earlier.
 */
package io.privanor.components.weavrbiometric

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.privanor.components.R
import io.privanor.components.okay.data.model.OkayBrandingResponse

class LoginAuthorizationActivity: AppCompatActivity() {

    private lateinit var titleLabel: TextView
    private lateinit var confirmButton: Button
    private lateinit var declineButton: Button
    /**
     * These hex strings go through Color.parseColor, which throws IllegalArgumentException on a
     * malformed value, so any edit must keep a valid "#RRGGBB" form.
     */
    private val branding = OkayBrandingResponse(
        backgroundColor = "#FFFFFF",
        confirmButtonColor = "#4CAF50",
        confirmTextColor = "#FFFFFF",
        declineButtonColor = "#F44336",
        declineTextColor = "#FFFFFF",
        fontFaceFamily = "Roboto",
        textColor = "#000000"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_authorization)

        titleLabel = findViewById(R.id.titleLabel)
        declineButton = findViewById(R.id.declineButton)
        confirmButton = findViewById(R.id.confirmButton)

        // Must follow the findViewById calls, because the lateinit fields throw if they are read
        // before assignment.
        setupButtons()
        applyBranding(branding)
    }

    private fun applyBranding(style: OkayBrandingResponse) {
        // Change the background color of the Activity
        window.decorView.setBackgroundColor(Color.parseColor(style.backgroundColor))

        // Set text and button colors
        titleLabel.setTextColor(Color.parseColor(style.textColor))
        confirmButton.setTextColor(Color.parseColor(style.confirmTextColor))
        // setBackgroundColor replaces the button_background drawable set in setupButtons with a
        // plain color.
        confirmButton.setBackgroundColor(Color.parseColor(style.confirmButtonColor))
        declineButton.setTextColor(Color.parseColor(style.declineTextColor))
        declineButton.setBackgroundColor(Color.parseColor(style.declineButtonColor))

        titleLabel.apply {
            // TextView.setTextSize(Float) reads the value as scaled pixels.
            textSize = 18f
        }
        confirmButton.apply {
            textSize = 18f
        }
        declineButton.apply {
            textSize = 18f
        }
    }

    private fun setupButtons() {
        confirmButton.setBackgroundResource(R.drawable.button_background)
        declineButton.setBackgroundResource(R.drawable.button_background)

        confirmButton.setOnClickListener(::onConfirmClicked)
        declineButton.setOnClickListener(::onDeclineClicked)
    }

    /**
     * Confirm and decline both just finish the activity and set no result, so a caller cannot tell
     * them apart.
     */
    private fun onConfirmClicked(view: View) {
        finish() // Close the activity
    }

    private fun onDeclineClicked(view: View) {
        finish() // Close the activity
    }


}
