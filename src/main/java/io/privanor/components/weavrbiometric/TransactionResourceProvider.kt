/*
 * Supplies the biometric prompt subtitle and description text, empty by default; the class is open
 * so subclasses can override either.
 */
package io.privanor.components.weavrbiometric

import android.content.Context

open class TransactionResourceProvider(context: Context) {
    open fun provideTextForBiometricPromtSubTitle(): String {
        return ""
    }
    open fun provideTextForBiometricPromtDescription(): String {
        return ""
    }
}
