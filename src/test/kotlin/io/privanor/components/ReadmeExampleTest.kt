/*
 * Starts a backend with one programme and one user, points ENV.SANDBOX at it, and runs the SDK
 * calls in order. The steps are initialize, associate the token, tokenize a password field, then
 * de-tokenize into a SecureTextView. Each callback completes a CompletableFuture that the test
 * waits on for up to five seconds. The backend is shut down in finally even when a step fails.
 */
package io.privanor.components

import io.privanor.components.utils.ENV
import io.privanor.components.utils.ErrorResponse
import io.privanor.standin.CoreModule
import io.privanor.standin.StandInBackend
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's usage example, run against the stand-in backend:
 * `mvn -B test -Dtest=ReadmeExampleTest`.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExampleTest {

    /** A SecureTextView as an app declares it: its own subclass. */
    class ValueView(context: android.content.Context) : SecureTextView(context)

    @Test
    fun tokenizeAFieldAndShowItBack() {
        val backend = StandInBackend()
        /**
         * The value that start returns becomes the sandbox environment, so every SDK call below
         * goes to this backend.
         */
        ENV.SANDBOX.value = backend.install(CoreModule(backend)).start()
        val user = backend.addUser(backend.addProgramme("my-ui-key"), "ann@example.com", "s3cret")
        val context = RuntimeEnvironment.getApplication()
        try {
            // 1. initialise with the programme's UI key
            UXComponents.initialize(context, ENV.SANDBOX, "my-ui-key")

            // 2. associate the logged-in user's bearer token
            val associated = CompletableFuture<String>()
            // Both outcomes complete the future with text, so a failed association is printed
            // rather than ending in a timeout.
            UXComponents.setUserToken(context, user.token, object : OnAssociateListener {
                override fun onAssociateComplete() { associated.complete("associated") }
                override fun onAssociateFailed(error: ErrorResponse) { associated.complete("failed: ${error.message}") }
            })
            println("setUserToken: ${associated.get(5, TimeUnit.SECONDS)}, isAssociated=${UXComponents.isAssociated(context)}")

            // 3. tokenize secure fields through a group
            val password = SecurePasswordEditText(context).apply { setText("my password") }
            val tokens = CompletableFuture<Map<String, String>?>()
            UXComponents.createGroup(context, arrayListOf<SecureEditText>(password))
                .createToken(arrayListOf("password"), object : PrivanorResult<Map<String, String>?, ErrorResponse> {
                    override fun onSuccess(result: Map<String, String>?) { tokens.complete(result) }
                    // A failure completes the future exceptionally, so the get below throws
                    // instead of returning null.
                    override fun onFailure(error: ErrorResponse) { tokens.completeExceptionally(RuntimeException(error.message)) }
                })
            // getValue throws if the result map has no password entry.
            val token = tokens.get(5, TimeUnit.SECONDS)!!.getValue("password")
            println("tokens: ${tokens.get()}; the field shows others \"${password.text}\"")

            // 4. show a token's value in a SecureTextView
            val shown = CompletableFuture<String>()
            // A failure completes with its message, so the assertion below fails and shows it.
            ValueView(context).setSecureText(token, onDeTokenizeListener = object : OnDeTokenizeListener {
                override fun onDeTokenizeComplete(deTokenisedResult: String) { shown.complete(deTokenisedResult) }
                override fun onDeTokenizeFailed(error: ErrorResponse) { shown.complete("failed: ${error.message}") }
            })
            println("SecureTextView shows: ${shown.get(5, TimeUnit.SECONDS)}")
            // The round trip holds only if de-tokenizing gives back exactly the text typed into
            // the field.
            assertEquals("my password", shown.get())
        } finally {
            backend.shutdown()
        }
    }
}
