package io.privanor.components.weavrbiometric

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.fragment.app.Fragment
import io.privanor.components.R
import io.privanor.components.PrivanorResult
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.repo.RetrofitPrivanorPSARepo
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil

/**
 * Hosts one biometric-flow fragment in R.id.fragment_container. HostActivityNavigator picks it
 * from the intent action and the "challengeResponse" extra.
 */
class HostActivity : AppCompatActivity() {

    private lateinit var token: String
    private var mHandler: Handler? = null

    companion object {
        fun start(context: Context, action: String, challengeResponse: ChallengeResponse? = null) {
            val intent = HostActivityIntentFactory.createIntent(context, action, challengeResponse)
            context.startActivity(intent)
        }
    }

    /**
     * Requests a font by its family name from Google Fonts, then returns it via completion.
     * If not found or there's an error, completion(null) is called.
     */
    private fun requestFontDownload(fontFamilyName: String, completion: (Typeface?) -> Unit) {
        // This is a Google Fonts provider query. The family name is inserted after "name=" without
        // escaping.
        val query = "name=$fontFamilyName"
        val request = FontRequest(
            "com.google.android.gms.fonts",
            "com.google.android.gms",
            query,
            R.array.com_google_android_gms_fonts_certs
        )

        val callback = object : FontsContractCompat.FontRequestCallback() {
            override fun onTypefaceRetrieved(typeface: Typeface) {
                completion(typeface)
            }

            override fun onTypefaceRequestFailed(reason: Int) {
                completion(null)
            }
        }

        FontsContractCompat.requestFont(
            this,
            request,
            callback,
            getHandlerThreadHandler()!!
        )
    }

    /**
     * Every path calls initializeFragment exactly once: a null result, a font found or not found,
     * or a fetch error.
     */
    private fun fetchBrandingAndInitialize() {
        val sessionUtil = SessionUtil(this)
        val repository = RetrofitPrivanorPSARepo(sessionUtil)

        repository.fetchBranding(
            token,
            object : PrivanorResult<OkayBrandingResponse, ErrorResponse> {
                override fun onSuccess(result: OkayBrandingResponse?) {
                    // A successful call with no body is handled like a failure, so the fragment is
                    // shown without branding.
                    if (result == null) {
                        initializeFragment(null, null)
                        return
                    }
                    val fontFamily = result.fontFaceFamily
                    if (fontFamily != null) {
                        // Download the font
                        requestFontDownload(fontFamily) { typeface ->
                            // Once we have the typeface (or null), proceed
                            initializeFragment(result, typeface)
                        }
                    } else {
                        // No font family; proceed immediately
                        initializeFragment(result, null)
                    }
                }

                override fun onFailure(error: ErrorResponse) {
                    // We can still initialize with no branding
                    initializeFragment(null, null)
                }
            }
        )
    }

    /**
     * Actually sets up the fragment once branding is fetched (or fails),
     * and optionally with the typeface. The screen onCreate or onNewIntent already shows stays and
     * only takes the branding, so a prompt or request it started is neither lost nor repeated.
     */
    internal fun initializeFragment(branding: OkayBrandingResponse?, typeface: Typeface?) {
        val action = intent?.action
        val challengeResponse = intent?.getParcelableExtra<ChallengeResponse>(HostActivityIntentFactory.EXTRA_CHALLENGE_RESPONSE)
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            ?: HostActivityNavigator.getFragment(action, challengeResponse)

        // An unusable action or a missing challengeResponse finishes the activity instead of
        // leaving the container empty.
        if (fragment == null) {
            Log.e("HostActivity", "No valid fragment for action; finishing activity.")
            finish()
            return
        }

        // If fragment requires branding, apply it
        if (fragment is BrandingAppliable) {
            if (branding != null) {
                fragment.setBranding(branding, typeface)
            }
        }

        // No transaction for a screen already shown, nor once the state is saved (the activity in
        // the background or gone), when a commit would throw.
        if (!fragment.isAdded && !supportFragmentManager.isStateSaved) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }

    /**
     * One "fonts" HandlerThread per activity instance. It is created on the first font request,
     * reused after that and quit in onDestroy.
     */
    private fun getHandlerThreadHandler(): Handler? {
        // Lazily create a background handler thread for font requests
        if (mHandler == null) {
            val handlerThread = HandlerThread("fonts")
            handlerThread.start()
            mHandler = Handler(handlerThread.looper)
        }
        return mHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)

        val sessionUtil = SessionUtil(applicationContext)
        token = sessionUtil.token.toString()

        // The fetch is asynchronous. The fragment below is shown immediately, and
        // initializeFragment hands it the branding when the fetch completes.
        fetchBrandingAndInitialize()

        // Continue with the usual code to show the fragment
        val action = intent?.action
        val challengeResponse = intent?.getParcelableExtra<ChallengeResponse>(HostActivityIntentFactory.EXTRA_CHALLENGE_RESPONSE)

        val fragment = HostActivityNavigator.getFragment(action, challengeResponse)

        if (fragment == null) {
            Log.e("HostActivity", "Invalid action or challengeResponse; finishing activity.")
            finish()
            return
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    override fun onDestroy() {
        mHandler?.looper?.quitSafely()
        super.onDestroy()
    }

    /**
     * Reached when start() finds an existing instance, because of the SINGLE_TOP | CLEAR_TOP
     * flags.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Must run before fetchBrandingAndInitialize, because initializeFragment reads `intent`
        // and must see this action and extra.
        setIntent(intent)

        fetchBrandingAndInitialize()

        val action = intent.action
        val challengeResponse = intent.getParcelableExtra<ChallengeResponse>(HostActivityIntentFactory.EXTRA_CHALLENGE_RESPONSE)
        val fragment = HostActivityNavigator.getFragment(action, challengeResponse)

        if (fragment == null) {
            finish()
            return
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
