/*
 * Renders a consent screen with a title, body text, a decline button and a confirm button, and
 * passes button taps to the two callbacks supplied by the host. When the view is created, each
 * optional ConfigElements is applied to its view first. The branding response then goes to
 * updateUIAsPerResponse, so any color, size or typeface the response sets overrides the
 * ConfigElements value. The view binding is created in onCreateView, and every later member reads
 * it, so onViewCreated and showErrorSnack depend on that call having happened first.
 */
package io.privanor.components.okay.enrollment

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.apachat.loadingbutton.core.customViews.CircularProgressButton

import io.privanor.components.databinding.LayoutPsaUserConsentBinding
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.enrollment.data.ConfigElements

/**
 * Styling comes from two sources, the optional ConfigElements and the branding response, and the
 * response is applied last. The defaults give the empty constructor the framework re-creates
 * fragments with; UserConsentBottomSheet then fetches the branding again and shows a new screen.
 */
class EnrollmentConsentFragment(private var brandingResponse: OkayBrandingResponse = OkayBrandingResponse(null, null, null, null, null, null, null),
                                private var typeface: Typeface? = null,
                                private var title: ConfigElements? = null,
                                private var mainText: ConfigElements? = null,
                                private var negativeButton: ConfigElements? = null,
                                private var positiveButton: ConfigElements? = null,
                                private var brandImageDrawable: Drawable? = null,
                                var onPositiveBtnClick: ((CircularProgressButton) -> Unit)? = null,
                                var onNegativeBtnClick: (() -> Unit)? = null) : Fragment() {

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: LayoutPsaUserConsentBinding

    /**
     * Each non-null hex color in the response is normalized by EnrollmentUtil.fixColorLength and
     * then parsed with Color.parseColor, which throws IllegalArgumentException for a string it
     * cannot parse. Null fields leave the matching view as it is.
     */
    private fun updateUIAsPerResponse(
        response: OkayBrandingResponse,
        titleView: TextView?,
        mainTextView: TextView?,
        btnNo: CircularProgressButton?,
        btnYes: CircularProgressButton?,
        constraintLayout: ConstraintLayout?,
        typeface: Typeface?){



        with(response){
            this.textColor?.let {
                // A three-digit value such as "#1a4" becomes "#11aa44", while a six-digit value
                // passes through unchanged.
                val color = EnrollmentUtil.fixColorLength(it)
                titleView?.setTextColor(Color.parseColor(color))
                // The title is fixed at 18sp only when the response carries a text color, and this
                // replaces any size set earlier from ConfigElements.
                titleView?.textSize = 18.0f
                mainTextView?.setTextColor(Color.parseColor(color))
            }

            this.declineTextColor?.let { EnrollmentUtil.fixColorLength(it) }?.let {
                btnNo?.setTextColor(Color.parseColor(it))
                // Button text sizes are likewise fixed at 16sp, but only when the matching text
                // color is present.
                btnNo?.textSize = 16.0f

            }
            this.declineButtonColor?.let { EnrollmentUtil.fixColorLength(it) }?.let {
                btnNo?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(it))
            }
            this.confirmTextColor?.let { EnrollmentUtil.fixColorLength(it) }?.let {
                btnYes?.setTextColor(Color.parseColor(it))
                btnYes?.textSize = 16.0f
            }
            this.confirmButtonColor?.let { EnrollmentUtil.fixColorLength(it) }?.let {
                btnYes?.backgroundTintList = ColorStateList.valueOf(Color.parseColor(it))
            }
            this.backgroundColor?.let { EnrollmentUtil.fixColorLength(it) }?.let {
                constraintLayout?.setBackgroundColor(Color.parseColor(it))
            }
            // The typeface argument is applied to all four text views after any per-element
            // typeface, so it takes precedence.
            typeface?.let {
                titleView?.setTypeface(it)
                mainTextView?.setTypeface(it)
                btnNo?.setTypeface(it)
                btnYes?.setTypeface(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = LayoutPsaUserConsentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Without a drawable, the image defined in the layout stays.
        brandImageDrawable?.let {
            binding.imvBrand.setImageDrawable(it)
        }

        binding.btnNo.setOnClickListener {
            onNegativeBtnClick?.invoke()
        }

        // The progress animation starts before the callback runs, and the callback receives the
        // button so it can act on that running state.
        binding.btnYes.setOnClickListener {
            binding.btnYes.startAnimation()
            onPositiveBtnClick?.invoke(binding.btnYes)
        }




        title?.let {
            it.text?.let { titleText ->
                binding.txtTitle.text = titleText
            }
            it.color?.let{
                binding.txtTitle.setTextColor(it)
            }

            it.typeface?.let{
                binding.txtTitle.typeface = it
            }
            // Each supplied ConfigElements must carry a textSize, because a null value makes the
            // !! throw NullPointerException. Text, color and typeface are optional.
            binding.txtTitle.textSize = it.textSize!!

        }

        mainText?.let {
            it.text?.let { titleText ->
                binding.mainTxt.text = titleText
            }
            it.color?.let{
                binding.mainTxt.setTextColor(it)
            }

            it.typeface?.let{
                binding.mainTxt.typeface = it
            }
            binding.mainTxt.textSize = it.textSize!!
        }

        negativeButton?.let {
            it.text?.let { titleText ->
                binding.btnNo.text = titleText
            }
            it.color?.let{
                binding.btnNo.setTextColor(it)
            }

            it.typeface?.let{
                binding.btnNo.typeface = it
            }
            binding.btnNo.textSize = it.textSize!!

        }

        positiveButton?.let {
            it.text?.let { titleText ->
                binding.btnYes.text = titleText
            }
            it.color?.let{
                binding.btnYes.setTextColor(it)
            }
            // Only the confirm button takes a background tint from ConfigElements.
            it.backgroundColor?.let{
                binding.btnYes.backgroundTintList = ColorStateList.valueOf(it)
            }
            it.typeface?.let{
                binding.btnYes.typeface = it
            }
            binding.btnYes.textSize = it.textSize!!

        }

        // Runs last so that the branding response wins over the ConfigElements styling applied
        // above.
        updateUIAsPerResponse(brandingResponse,
            titleView = binding.txtTitle,
            mainTextView = binding.mainTxt,
            btnNo = binding.btnNo,
            btnYes = binding.btnYes,
            constraintLayout = binding.consParent,
            typeface = typeface)

    }

    /**
     * Shows an error snack with the given message.
     *
     * @param msg The message to display in the snack.
     */
    fun showErrorSnack(msg: String?) {
        // Anchors the snack to the root layout and needs the binding, so it works only after
        // onCreateView.
        SnackbarHelperImp().createErrorSnack(binding.consParent, msg)
    }
}
