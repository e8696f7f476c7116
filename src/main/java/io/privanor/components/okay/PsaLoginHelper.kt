/*
 * Runs biometric and passcode login through the PsaManager singleton and turns every outcome into
 * a PrivanorLoginListener callback. startBiometricLogin guards with the shared isLoginInProgress
 * flag and clears it in either callback. Success passes the AttestationRequest to
 * validateAttestation, which sends its fields to the repo and forwards the result. Errors go to
 * handlePSALoginErrors, which either reports a failure or falls back through
 * initiateBiometricPinLogin, which fetches the config, and then startBiometricPinLogin. The
 * passcode screen's results re-enter the same validate and error paths.
 */
package io.privanor.components.okay

import android.annotation.SuppressLint
import android.app.Activity
import com.protectoria.psa.LoginListener
import com.protectoria.psa.PsaManager
import com.protectoria.psa.api.entities.PsaErrorData
import com.protectoria.psa.dex.common.data.dto.AttestationRequest
import com.protectoria.psa.dex.common.ui.PSAPINLoginCustomErrorMessages
import com.protectoria.psa.dex.common.ui.PSAPINLoginTheme
import io.privanor.components.PrivanorResult
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.okay.data.model.BiometricConfigResponse
import io.privanor.components.okay.data.repo.RetrofitPrivanorPSARepo
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil
import io.privanor.components.utils.selectedENV

object PsaLoginHelper {
  /**
   * Shared by all callers of this object. Only the biometric path sets and clears it; passcode
   * login ignores it.
   */
  internal var isLoginInProgress = false

  /**
   * Chooses the outcome from the PSA status code. A null psaErrorData yields a null code and the
   * default server message, so it lands in the else branch.
   */
  @SuppressLint("LogNotTimber")
  fun handlePSALoginErrors(
    psaErrorData: PsaErrorData?,
    biometricLoginListener: PrivanorLoginListener,
    activity: Activity,
    onForgotPasscode: (() -> Unit)? = null,
    biometricAttemptsCounter: Int? = 0,
    counterListener: ((Int) -> Unit)? = null,
  ) {
    val errorStatusCode = psaErrorData?.status?.code
    val serverMsg = psaErrorData?.status?.description ?: "Invalid Response from Server"

    when (errorStatusCode) {
      913 -> {
        biometricLoginListener.onFailed(
          ErrorResponse(
            errorCode = errorStatusCode, serverMsg = serverMsg, message = "User cancelled"
          )
        )
      }

      901 -> {
        biometricLoginListener.onFailed(
          ErrorResponse(
            errorCode = errorStatusCode, message = "Attestation failed due to internal SDK error such as a crash.", serverMsg = serverMsg
          )
        )
      }

      902 -> {
        biometricLoginListener.onFailed(
          ErrorResponse(
            errorCode = errorStatusCode, message = "The server is not compatible with the attestation feature.", serverMsg = serverMsg
          )
        )
      }

      903 -> {
        biometricLoginListener.onFailed(
          ErrorResponse(
            errorCode = errorStatusCode, message = "Attestation was not completed because device is not enrolled.", serverMsg = serverMsg
          )
        )
      }

      // These codes report no failure; they fetch the config and open the passcode screen, so the
      // listener hears only that screen's outcome.
      904, 914 -> {
        initiateBiometricPinLogin(activity, biometricLoginListener, onForgotPasscode)
      }

      905 -> {
        biometricLoginListener.onFailed(
          ErrorResponse(
            errorCode = errorStatusCode, message = "This error is returned when at least 1 login attempt have been tried using PIN.", serverMsg = serverMsg
          )
        )
      }

      906 -> {
        // After repeated biometric failures, fall back to passcode login
        if (biometricAttemptsCounter!! >= 2) {
          initiateBiometricPinLogin(activity, biometricLoginListener, onForgotPasscode)
          return
        }
        counterListener?.invoke(biometricAttemptsCounter + 1)
      }

      907 -> {
        // If onForgotPasscode is null, this code produces no callback at all.
        onForgotPasscode?.invoke()
      }

      else -> {
        // Any other code, null included, is forwarded with the raw code and server message,
        // without a local message.
        biometricLoginListener.onFailed(
          ErrorResponse(
            errorCode = errorStatusCode, serverMsg = serverMsg
          )
        )
      }
    }
  }

  /**
   * Passcode login needs the key, retries, length and user id from the server config, so it always
   * fetches the config first. A failed fetch goes straight to the listener.
   */
  private fun initiateBiometricPinLogin(
    activity: Activity,
    biometricLoginListener: PrivanorLoginListener,
    onForgotPasscode: (() -> Unit)? = null,
  ) {
    RetrofitPrivanorPSARepo(SessionUtil(activity.applicationContext)).getBiometricConfig(object : PrivanorResult<BiometricConfigResponse, ErrorResponse> {
      override fun onSuccess(result: BiometricConfigResponse?) {
        if (result != null) {
          startBiometricPinLogin(
            activity, biometricLoginListener, result.publicKeyBase64, result.retriesCount, result.passcodeLength, result.extUserId, onForgotPasscode
          )

        } else {
          biometricLoginListener.onFailed(ErrorResponse(serverMsg = "Invalid biometric config"))
        }
      }

      override fun onFailure(error: ErrorResponse) {
        biometricLoginListener.onFailed(error)
      }
    })
  }

  /**
   * Theme and error texts are set on the shared PsaManager instance before startPinLogin, so they
   * apply to this screen.
   */
  fun startBiometricPinLogin(
    activity: Activity,
    biometricLoginListener: PrivanorLoginListener,
    publicKeyBase64: String,
    retries: Int,
    passcodeLength: Int,
    externalId: String,
    onForgotPasscode: (() -> Unit)? = null,
  ) {
    val pinLoginTheme = PSAPINLoginTheme()
    pinLoginTheme.setInt("pinLength", passcodeLength)
    pinLoginTheme.setText("screenTitleText", "Enter Passcode")
    pinLoginTheme.setText("screenSubtitleText", "Passcode is required to protect your data")
    pinLoginTheme.setText("screenForgotPinText", "Forgot Passcode?")

    val customErrorMessages = PSAPINLoginCustomErrorMessages()
    val psaManager = PsaManager.getInstance()
    psaManager.setPinLoginTheme(pinLoginTheme)
    // Replaces the SDK's text for error key "405" on the passcode screen.
    customErrorMessages.setErrorMessage("405", "Passcode is Invalid, Try again")
    psaManager.setPSAPINLoginCustomErrorMessages(customErrorMessages)
    // The verify URL follows the currently selected environment. Errors return to
    // handlePSALoginErrors without a counter, so a 904 or 914 here fetches the config and opens
    // the passcode screen again.
    psaManager.startPinLogin(
      activity, publicKeyBase64, "${selectedENV.value}/okay/passcode/verify", retries, externalId, object : LoginListener {
        override fun onSuccess(attestationRequest: AttestationRequest?) {
          validateAttestation(attestationRequest, activity, biometricLoginListener)
        }

        @SuppressLint("LogNotTimber")
        override fun onError(psaErrorData: PsaErrorData?) {
          handlePSALoginErrors(psaErrorData, biometricLoginListener, activity, onForgotPasscode)
        }
      }
    )
  }

  /**
   * Rejects overlapping calls, then starts the SDK's biometric prompt. Each call gets its own
   * attempt counter.
   */
  fun startBiometricLogin(
    activity: Activity,
    biometricLoginListener: PrivanorLoginListener,
    onForgotPasscode: (() -> Unit)? = null,
    psaManager: PsaManager? = PsaManager.getInstance(),
  ) {
    // Reject a new login while one is already running
    if (isLoginInProgress) {
      biometricLoginListener.onFailed(
        ErrorResponse(
          serverMsg = "Biometric login already in progress"
        )
      )
      return
    }

    // Captured by the lambda below, so a later onError from this same listener sees the updated
    // count.
    var biometricAttemptsCounter = 0
    isLoginInProgress = true

    psaManager?.startBiometricLogin(activity, object : LoginListener {
      override fun onSuccess(attestationRequest: AttestationRequest?) {
        isLoginInProgress = false
        validateAttestation(attestationRequest, activity, biometricLoginListener)
      }

      @SuppressLint("LogNotTimber")
      override fun onError(psaErrorData: PsaErrorData?) {
        // Cleared before error handling, so a passcode fallback or a fresh startBiometricLogin
        // call is not rejected.
        isLoginInProgress = false
        handlePSALoginErrors(psaErrorData, biometricLoginListener, activity, onForgotPasscode, biometricAttemptsCounter, { biometricAttemptsCounter = it })
      }
    })
  }

  /**
   * Sends the attestation's payload, algorithm, key id from the header, and signature to the repo.
   * The repo's result, null data included, goes to the listener unchanged.
   */
  internal fun validateAttestation(
    attestationRequest: AttestationRequest?,
    activity: Activity,
    biometricLoginListener: PrivanorLoginListener,
  ) {
    if (attestationRequest != null) {
      val repo = RetrofitPrivanorPSARepo(SessionUtil(activity.applicationContext))
      repo.jsonAttestationValidation(
        attestationRequest.payload,
        attestationRequest.protectedAlgo,
        attestationRequest.header.kid,
        attestationRequest.signature,
        object : PrivanorResult<PrivanorSecureLoginData?, ErrorResponse> {
          override fun onSuccess(result: PrivanorSecureLoginData?) {
            biometricLoginListener.onSuccess(result)
          }

          override fun onFailure(error: ErrorResponse) {
            biometricLoginListener.onFailed(error)
          }
        })
    } else {
      // A missing attestation request is reported as a failure with no error code.
      biometricLoginListener.onFailed(
        ErrorResponse(
          serverMsg = "Invalid Invalid attestation request from server from server"
        )
      )
    }
  }
}
