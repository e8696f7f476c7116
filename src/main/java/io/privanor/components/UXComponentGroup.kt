/*
 * Collects several secure input fields so their values can be tokenized together or compared. Both
 * createToken and match first call setup, which reads every component's value into data in
 * component order. Reading editableText from this class is what the password field lets through.
 * createToken then uses anonymous tokenization when the session has no random key and
 * authenticated tokenization otherwise, and reports every outcome through the callback.
 */
package io.privanor.components

import android.content.Context
import androidx.annotation.Keep
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil

class UXComponentGroup constructor(val context: Context, components: ArrayList<SecureEditText>) :
    UXComponentGroupInterface {

    var components: MutableList<SecureEditText> = components
    /**
     * Snapshot of component values, rebuilt by setup, so match and createToken each work on a
     * fresh copy.
     */
    var data: MutableList<String> = arrayListOf()

    private fun setup() {
        for (component in components) {
            component.editableText
        }
        this.data = components.map {
            it.editableText
            return@map it.txt.toString()

        }.toMutableList()
    }

    @Keep
    override fun createToken(
        fieldKeys: ArrayList<String>,
        callBack: PrivanorResult<Map<String, String>?, ErrorResponse>
    ) {
        try {
            val sessionUtil = SessionUtil(context)

            val uiKey = sessionUtil.getUIKey()

            // Missing session state, a null retrofitInstance and a missing user token all surface
            // as RuntimeExceptions. These are caught below and sent to onFailure with code 500.
            if (uiKey.isNullOrEmpty()) throw RuntimeException("UXComponents need to be initialised")

            val api =
                UXComponents.retrofitInstance!!.create(PrivanorApiService::class.java)

            // Keys pair with components by position, so a count mismatch fails before any field is
            // read.
            if (components.size != fieldKeys.size) {
                callBack.onFailure(
                    ErrorResponse(
                        message = "You must add same number of fieldKeys"
                    )
                )
                return
            }
            setup()

            val signature = sessionUtil.getRandomKey()

            // if there is no signature, this is anonymous tokenization
            if (signature.isNullOrBlank()) {
                val privanorRepo =
                    PrivanorRepo(
                        context,
                        uiKey,
                        api
                    )

                // data comes from toMutableList, which returns an ArrayList, so this cast
                // succeeds.
                privanorRepo.anonTokenizeString(
                    fieldKeys,
                    data as ArrayList<String>,
                    object : OnTokenizeListener {
                        override fun onTokenizeComplete(tokenizedResult: Map<String, String>?) {
                            callBack.onSuccess(tokenizedResult)
                        }

                        override fun onTokenizeFailed(error: ErrorResponse) {
                            callBack.onFailure(error)
                        }

                    })
                return
            }


            val myToken = sessionUtil.getToken()

            if (myToken != null) {
                val authApi = UXComponents.retrofitAuthInstance(myToken)
                    .create(PrivanorApiService::class.java)

                val privanorRepo =
                    PrivanorRepo(
                        context,
                        uiKey,
                        authApi
                    )

                privanorRepo.doTokenizeString(
                    fieldKeys,
                    sessionUtil.getRandomKey() ?: "",
                    data as ArrayList<String>,
                    object : OnTokenizeListener {
                        override fun onTokenizeComplete(tokenizedResult: Map<String, String>?) {
                            callBack.onSuccess(tokenizedResult)
                        }

                        override fun onTokenizeFailed(error: ErrorResponse) {
                            callBack.onFailure(error)
                        }

                    })
            } else throw RuntimeException("No user has been associated")
        } catch (e: RuntimeException) {
            callBack.onFailure(
                ErrorResponse(
                    500,
                    e.toString(),
                    e.message
                )
            )
        }

    }


    @Keep
    override fun match(): Boolean {
        setup()
        if (data.size > 1)
            // True only when there are at least two values and all are equal: ["ab", "ab"]
            // matches, ["ab", "ac"] does not, and a single field never matches. Two empty fields
            // also match.
            return data.distinct().size == 1
        return false
    }

    @Keep
    override fun addComponents(components: ArrayList<SecureEditText>) {
        // Appends in order without checking for duplicates, so the same field can appear twice.
        for (component in components) {
            this.components.add(component)
        }
    }

    @Keep
    override fun removeComponents(components: ArrayList<SecureEditText>) {
        // Iterating a copy lets removal proceed without disturbing the loop. Because the copy
        // holds every duplicate, each occurrence of a listed component is removed.
        val snapshot = arrayListOf<SecureEditText>()
        snapshot.addAll(this.components)
        for (component in snapshot) {
            if (components.contains(component))
                this.components.remove(component)
        }
    }
    
}
