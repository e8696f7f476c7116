/*
 * Collects a fixed-length PIN from a numpad, with the layout supplied by a subclass. When the view
 * is created, the fragment inflates that layout, registers itself as the listener of its numpad
 * and reads the PIN length from the session. Digit and delete taps then edit one shared buffer,
 * and each digit tap that leaves the buffer full passes the PIN to onCompletedPin.
 */
package io.privanor.components.weavrbiometric

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.privanor.components.R
import io.privanor.components.utils.SessionUtil
import io.privanor.components.weavrbiometric.utils.CustomNumpadView

abstract class BaseNumpadFragment : Fragment(), CustomNumpadView.NumpadClickListener {

    open var enteredPin: StringBuilder = StringBuilder()

    var maxPinLength = 4

    abstract fun getLayoutResId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout dynamically using the resource ID
        val view = inflater.inflate(getLayoutResId(), container, false)
        setupUI(view)
        return view
    }

    private fun setupUI(view: View) {
        // Setup number click listener
        val numpadView = view.findViewById<CustomNumpadView>(R.id.customNumpad)
        // The subclass layout must contain a CustomNumpadView with id customNumpad, or this call
        // fails on null.
        numpadView.setNumpadClickListener(this)

        // Passcode length from the session, defaulting to 4 when missing or not numeric
        maxPinLength = SessionUtil(requireContext()).passcodeLength?.toIntOrNull() ?: 4
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onForgotClicked() {
    }

    override fun onNumberClicked(number: String) {
        // Handle PIN entry logic
        if (enteredPin.length < maxPinLength) {
            enteredPin.append(number)
        }

        // With a length of 4, the fourth digit calls onCompletedPin; while the buffer stays full,
        // each further tap adds nothing but calls it again with the same digits.
        if (enteredPin.length == maxPinLength) {
            onCompletedPin(enteredPin.toString())
        }
    }

    abstract fun onCompletedPin(enteredPin: String)

    override fun onDeleteClicked() {
        // Handle delete logic
        if (enteredPin.isNotEmpty()) {
            // Removes only the last digit, so a full buffer drops back below the length and
            // accepts input again.
            enteredPin.deleteCharAt(enteredPin.length - 1)
        }
    }

}
