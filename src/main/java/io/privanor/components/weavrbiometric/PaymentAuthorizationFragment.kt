/*
 * Supplies activity_payment_authorization as the layout for the numpad base fragment. Every
 * override except onCompletedPin only calls the superclass, so view creation and digit, delete and
 * forgot handling all come from BaseNumpadFragment.
 */
package io.privanor.components.weavrbiometric

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.privanor.components.R

class PaymentAuthorizationFragment : BaseNumpadFragment() {

    override fun getLayoutResId(): Int {
        // Specify the layout for this fragment
        return R.layout.activity_payment_authorization
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCompletedPin(enteredPin: String) {
        // Intentionally does nothing.
    }

    /**
     * These pass straight through, so removing them would not change behaviour.
     */
    override fun onNumberClicked(number: String) {
        super.onNumberClicked(number)
    }

    override fun onDeleteClicked() {
        super.onDeleteClicked()
    }

    override fun onForgotClicked() {
        super.onForgotClicked()
    }
}
