/*
 * Drives the public component calls as an app would, under Robolectric, against a StandInBackend
 * with a CoreModule: initialising with a UI key, associating a user token, logging in, tokenising
 * groups and single fields, detokenising into a text view, and the error statuses each call maps.
 * Every test starts from @Before, which starts the backend, points the sandbox environment at it
 * and registers one programme and one user. The helpers at the end turn each listener-based call
 * into a blocking value through await, so a test gets either the success result or the
 * ErrorResponse and casts it. Calls depend on order: initialize comes before any repo or token
 * call, and setUserToken comes before detokenising or owned tokenising.
 */
package io.privanor.components

import android.content.Context
import android.util.AttributeSet
import io.privanor.components.api.HeaderInterceptor
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.dto.login.PrivanorPasscodeLengthData
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.utils.ENV
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.PRIVANOR_BASE_URL
import io.privanor.components.utils.SessionUtil
import io.privanor.standin.CoreModule
import io.privanor.standin.StandInBackend
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Robolectric supplies the Application context, shared preferences and views that the components
 * need on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class SecureComponentsTest {

    private val backend = StandInBackend()
    /**
     * Tests read and change the core module's randoms, tokens and minimumSdkVersion to check what
     * a call stored on the backend or to provoke a status.
     */
    private val core = CoreModule(backend)
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read builds a new SessionUtil over the same context and sees the
     * latest stored values rather than a snapshot taken at construction.
     */
    private val session get() = SessionUtil(context)
    private lateinit var programme: StandInBackend.Programme
    private lateinit var user: StandInBackend.User

    @Before
    fun startBackend() {
        // The value start() returns becomes the sandbox environment's value, so
        // initialize(context, ENV.SANDBOX, …) sends its calls to this backend.
        ENV.SANDBOX.value = backend.install(core).start()
        // The passcode length of 6 set here comes back as the string "6" in
        // session.passcodeLength, and "api-key-1" is the only key the multi-login accepts.
        programme = backend.addProgramme("ui-key-1").apply { passcodeLength = 6; apiKeys += "api-key-1" }
        user = backend.addUser(programme, "ann@example.com", "correct horse")
    }

    @After
    fun stopBackend() = backend.shutdown()

    // --- each public call, as an app makes it ---

    @Test
    fun initializeStoresTheUiKeyAndCachesThePasscodeLength() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        assertEquals("ui-key-1", session.uiKey)
        // The UI key is stored before initialize returns, but the passcode length comes from a
        // network answer, so the check is retried until it holds or five seconds pass.
        eventually { assertEquals("6", session.passcodeLength) }
    }

    @Test
    fun setUserTokenAssociatesAndTheResetsForget() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        assertEquals(true, associate(user.token))
        assertTrue(UXComponents.isAssociated(context))
        assertEquals(core.randoms[user.token], session.randomKey)
        // resetAssociation drops the user token but keeps the UI key; only resetCache clears the
        // UI key as well.
        UXComponents.resetAssociation(context)
        assertFalse(UXComponents.isAssociated(context))
        assertNull(session.token)
        assertEquals("ui-key-1", session.uiKey)
        UXComponents.resetCache(context)
        assertNull(session.uiKey)
    }

    @Test
    fun loginsAnswerTokenAndIdentityForTheRightPassword() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        // The login calls take a token of the password, not the plain text, so the password is
        // tokenised from a SecurePasswordEditText first.
        val password = tokenOf(SecurePasswordEditText(context).apply { setText("correct horse") })
        val secure = login { UXComponents.privanorSecureLogin(context, "ann@example.com", password, it) }
        assertEquals(user.token, (secure as PrivanorSecureLoginData).token)
        assertEquals(user.id, secure.privanorIdentity?.id)
        // The multi login goes through the repo with the API key registered on the programme in
        // @Before, and it answers with the same user token.
        val multi = login { repo().privanorMultiLogin("api-key-1", "ann@example.com", password, it) }
        assertEquals(user.token, (multi as PrivanorSecureLoginData).token)
    }

    @Test
    fun groupTokenizesAnonymouslyThenAuthenticatedAndTheTokensReadBack() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        val password = SecurePasswordEditText(context).apply { setText("pa55word") }
        val confirm = SecurePasswordEditText(context).apply { setText("pa55word") }
        val name = SecureEditText(context).apply { setText("Ann") }
        val group = UXComponents.createGroup(context, arrayListOf(password, confirm))
        assertTrue(group.match())
        group.addComponents(arrayListOf(name))
        assertFalse(group.match())

        // Three components need three keys. No user is associated yet, so these tokens are stored
        // without an owner.
        val anonymous = tokenize(group, "password", "confirm", "name") as Map<*, *>
        assertEquals(true, associate(user.token))
        // Removing confirm leaves two components, which matches the two keys given next, now with
        // the associated user as owner.
        group.removeComponents(arrayListOf(confirm))
        val authenticated = tokenize(group, "password", "name") as Map<*, *>

        assertEquals(setOf("password", "confirm", "name"), anonymous.keys)
        assertEquals(setOf("password", "name"), authenticated.keys)
        // The core stores tokens per UI key and then per token string, each with an owner: null
        // for the anonymous call and the user token for the later one.
        val stored = core.tokens.getValue("ui-key-1")
        assertNull(stored.getValue(anonymous["name"] as String).owner)
        assertEquals(user.token, stored.getValue(authenticated["name"] as String).owner)
        assertEquals("pa55word", detokenize(anonymous["confirm"] as String))
        assertEquals("pa55word", detokenize(authenticated["password"] as String))
        assertEquals("Ann", detokenize(authenticated["name"] as String))
        // One key for a two-member group fails before any request, with the count-mismatch
        // message.
        val mismatch = tokenize(group, "password") as ErrorResponse
        assertEquals("You must add same number of fieldKeys", mismatch.message)
    }

    @Test
    fun fieldTokenizesItsOwnTextWhileOthersSeeAPlaceholder() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        val field = SecurePasswordEditText(context).apply { setText("hunter2") }
        // Both text and editableText read as a single-space placeholder; the real text only
        // reaches createToken and the group.
        assertEquals(" ", field.text.toString())
        assertEquals(" ", field.editableText.toString())
        assertEquals(true, associate(user.token))
        assertEquals("hunter2", detokenize(tokenOf(field)))
        assertEquals("Ann", detokenize(tokenOf(SecureEditText(context).apply { setText("Ann") })))
        // An empty value is not masked, so clearing the field reads back as an empty string.
        field.setText("")
        assertEquals("", field.text.toString())
    }

    @Test
    fun secureTextViewShowsTheDetokenizedCardNumberInFours() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        assertEquals(true, associate(user.token))
        val card = SecureEditText(context).apply { setText("4111111111111111") }
        // The card number is tokenised through a one-member group under the key "card", and the
        // token is taken from the answer map.
        val token = tokenize(UXComponents.createGroup(context, arrayListOf(card)), "card").let { (it as Map<*, *>)["card"] as String }
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.tokenizeText, token).addAttribute(R.attr.text_type, "CardNumber").build()
        val view = textView(attrs)
        // The 16 digits come back in groups of four, each followed by a space, which is why the
        // expected text ends with one.
        eventually { assertEquals("4111 1111 1111 1111 ", view.text.toString()) }
        // An unknown token makes setSecureText report the backend's 404 through
        // onDeTokenizeFailed.
        val failure = await { done -> view.setSecureText("no-such-token", onDeTokenizeListener = deTokenListener(done)) }
        assertEquals(404, (failure as ErrorResponse).code)
    }

    // --- the rules these calls rest on ---

    @Test
    fun errorStatusesAreMappedToTheRepoMessages() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        // A group with no components still makes the call; the 400 comes back with the repo's
        // message, and the server's validation text is kept in body.
        val empty = tokenize(UXComponents.createGroup(context, arrayListOf())) as ErrorResponse
        assertEquals(400 to "No values to tokenize", empty.code to empty.message)
        assertEquals("values: must not be empty", empty.body)
        val wrongPassword = tokenOf(SecurePasswordEditText(context).apply { setText("wrong") })
        assertError(401, "UnAuthorized", login { UXComponents.privanorSecureLogin(context, "ann@example.com", wrongPassword, it) })
        val right = tokenOf(SecurePasswordEditText(context).apply { setText("correct horse") })
        assertError(401, "UnAuthorized", login { repo().privanorMultiLogin("other-key", "ann@example.com", right, it) })
        // Associating an unknown bearer fails with 401; the real association on the next line is
        // needed before the 404 detokenise check.
        assertError(401, "UnAuthorized", associate("unknown-bearer"))
        assertEquals(true, associate(user.token))
        assertError(404, "Server Error", detokenize("no-such-token"))

        PRIVANOR_BASE_URL = "https://elsewhere.example"
        assertError(403, "Invalid Origin", passcodeInfo(repo(apiTo(backend.baseUrl))))
        PRIVANOR_BASE_URL = backend.baseUrl
        // Raising the backend's minimum SDK version makes a call through HeaderInterceptor come
        // back as 412 with the version-support message.
        core.minimumSdkVersion = "3.0.0"
        val message = "The current version you are using is not supported. Refer to our documentation for the latest versions: https://docs.sdk.example/"
        assertError(412, message, passcodeInfo(repo(apiTo(backend.baseUrl, HeaderInterceptor()))))

        // Re-initialising with a UI key the backend does not know makes tokenising fail with 400
        // Invalid UI Key.
        UXComponents.initialize(context, ENV.SANDBOX, "unknown-ui-key")
        assertError(400, "Invalid UI Key", tokenize(UXComponents.createGroup(context, arrayListOf(SecureEditText(context))), "a"))
    }

    @Test
    fun aPlainTextErrorBodyAndATimedOutCallReachTheCallerOnce() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        // Binding to loopback with port 0 lets the system pick a free port for this server alone.
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        try {
            server.enqueue(MockResponse().setResponseCode(400).setBody("Bad Request"))
            // A plain-text error body is not parsed into a message, so the ErrorResponse keeps the
            // 400 status with a null message.
            assertEquals(400 to null, (passcodeInfo(repo(apiTo(server.url("/").toString()))) as ErrorResponse).let { it.code to it.message })

            // The call fails once: no second copy without the headers follows the timeout, so the
            // server saw the 400 request and this one.
            server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
            server.enqueue(MockResponse().setBody("{}"))
            // With a one-second read timeout, the NO_RESPONSE entry makes execute throw well
            // within the test.
            val client = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).readTimeout(1, TimeUnit.SECONDS).build()
            val call = client.newCall(Request.Builder().url(server.url("/associate")).post("{}".toRequestBody()).build())
            assertThrows(IOException::class.java) { call.execute() }
            assertEquals(2, server.requestCount)
        } finally {
            // Shutting down in finally frees the port even when an assertion above fails.
            server.shutdown()
        }
    }

    @Test
    fun callsBeforeInitializeOrAssociationFailWithTheirMessage() {
        val notInitialised = "UXComponents need to be initialised"
        // Before initialize, the login only checks the message. The tokenising calls on the next
        // lines also check status 500.
        assertEquals(notInitialised, (login { UXComponents.privanorSecureLogin(context, "ann@example.com", "t", it) } as ErrorResponse).message)
        assertError(500, notInitialised, tokenize(UXComponents.createGroup(context, arrayListOf(SecureEditText(context))), "a"))
        assertError(500, notInitialised, await { done -> SecurePasswordEditText(context).createToken(tokenListener(done)) })
        // Detokenising needs an associated user before anything else, so it fails with its own
        // message.
        assertError(500, "No user has been associated", detokenize("any"))

        // a random without a user token cannot tokenize; a token without a random tokenizes anonymously
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        // The session holds a random but no user token, which the next line shows is refused.
        session.randomKey = "stale-random"
        assertError(500, "No user has been associated", tokenize(UXComponents.createGroup(context, arrayListOf(SecureEditText(context))), "a"))
        UXComponents.resetAssociation(context)
        // The user token is written straight into the session without a random, so the next
        // tokenise succeeds without an owner.
        session.token = user.token
        val anonymous = tokenize(UXComponents.createGroup(context, arrayListOf(SecureEditText(context).apply { setText("x") })), "a") as Map<*, *>
        assertNull(core.tokens.getValue("ui-key-1").getValue(anonymous["a"] as String).owner)
    }

    @Test
    fun passcodeLengthIsCachedOnlyForThePasscodeType() {
        // The type is changed before initialize, so the passcode info fetched during initialise
        // already reports BIOMETRIC and no length is cached.
        programme.passcodeType = "BIOMETRIC"
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        val info = passcodeInfo(repo()) as PrivanorPasscodeLengthData
        assertEquals("BIOMETRIC", info.type)
        assertNull(session.passcodeLength)
    }

    @Test
    fun onlyTheGroupAndTheFieldItselfReadAPasswordFieldsRealText() {
        UXComponents.initialize(context, ENV.SANDBOX, "ui-key-1")
        val first = SecurePasswordEditText(context).apply { setText("same") }
        val second = SecurePasswordEditText(context).apply { setText("same") }
        val group = UXComponents.createGroup(context, arrayListOf(first, second))
        assertTrue(group.match())
        second.setText("different")
        assertFalse(group.match())
        // data lists each member's real text in member order, while the field itself still shows
        // the placeholder.
        assertEquals(listOf("same", "different"), group.data)
        assertEquals(" ", first.text.toString())
        // A group of one password field does not match, even though its single value is equal to
        // itself.
        assertFalse(UXComponents.createGroup(context, arrayListOf(first)).match())
    }

    // --- helpers: each waits for the listener and returns its result or the ErrorResponse ---

    private fun repo(api: PrivanorApiService = UXComponents.retrofitInstance!!.create(PrivanorApiService::class.java)) =
        PrivanorRepo(context, session.uiKey, api)

    private fun apiTo(url: String, vararg interceptors: HeaderInterceptor): PrivanorApiService =
        Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build())
            .build().create(PrivanorApiService::class.java)

    /**
     * The future completes on the first callback and later calls are ignored. get waits five
     * seconds and throws TimeoutException if the listener is never called.
     */
    private fun await(start: ((Any?) -> Unit) -> Unit): Any? =
        CompletableFuture<Any?>().also { future -> start { future.complete(it) } }.get(5, TimeUnit.SECONDS)

    /**
     * A success result here fails the cast with ClassCastException, which fails the test.
     */
    private fun assertError(code: Int, message: String, outcome: Any?) {
        val error = outcome as ErrorResponse
        assertEquals(code to message, error.code to error.message)
    }

    /**
     * Only AssertionError is retried, every 20 ms until five seconds have passed, and then the
     * last failure is rethrown. Other exceptions end the test at once.
     */
    private fun eventually(check: () -> Unit) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            try {
                return check()
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(20)
            }
        }
    }

    private fun tokenListener(done: (Any?) -> Unit) = object : OnTokenizeListener {
        override fun onTokenizeComplete(tokenizedResult: Map<String, String>?) = done(tokenizedResult)
        override fun onTokenizeFailed(error: ErrorResponse) = done(error)
    }

    private fun deTokenListener(done: (Any?) -> Unit) = object : OnDeTokenizeListener {
        override fun onDeTokenizeComplete(deTokenisedResult: String) = done(deTokenisedResult)
        override fun onDeTokenizeFailed(error: ErrorResponse) = done(error)
    }

    /**
     * A single field answers a one-entry map. single() fails if the map holds anything other than
     * exactly one value.
     */
    private fun tokenOf(field: SecureEditText): String =
        (await { done -> field.createToken(tokenListener(done)) } as Map<*, *>).values.single() as String

    /**
     * The keys are passed in order and paired with the group's components in the same order.
     */
    private fun tokenize(group: UXComponentGroup, vararg keys: String): Any? = await { done ->
        group.createToken(arrayListOf(*keys), object : PrivanorResult<Map<String, String>?, ErrorResponse> {
            override fun onSuccess(result: Map<String, String>?) = done(result)
            override fun onFailure(error: ErrorResponse) = done(error)
        })
    }

    private fun associate(token: String): Any? = await { done ->
        UXComponents.setUserToken(context, token, object : OnAssociateListener {
            override fun onAssociateComplete() = done(true)
            override fun onAssociateFailed(error: ErrorResponse) = done(error)
        })
    }

    /**
     * An anonymous subclass builds the view with the given attributes; callers without attributes
     * only use its methods.
     */
    private fun textView(attrs: AttributeSet? = null) = object : SecureTextView(context, attrs) {}

    private fun detokenize(token: String): Any? = await { done ->
        textView().convertToDetokeniseText(token, false, deTokenListener(done))
    }

    private fun login(start: (OnPrivanorLoginListener) -> Unit): Any? = await { done ->
        start(object : OnPrivanorLoginListener {
            override fun onLoginComplete(loginResult: PrivanorSecureLoginData) = done(loginResult)
            override fun onLoginFailed(error: ErrorResponse) = done(error)
        })
    }

    private fun passcodeInfo(repo: PrivanorRepo): Any? = await { done ->
        repo.getPasscodeLength(object : OnPasscodeLengthReceivedListener {
            override fun onPasscodeLengthReceivedSuccess(passcodeLengthReceivedResult: PrivanorPasscodeLengthData) =
                done(passcodeLengthReceivedResult)
            override fun onPasscodeLengthFailed(error: ErrorResponse) = done(error)
        })
    }
}
