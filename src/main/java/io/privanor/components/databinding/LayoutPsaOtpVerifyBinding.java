/*
 * Holds typed references to the views of layout_psa_otp_verify. inflate loads the layout and
 * passes its root to bind, which looks up each required view by id. bind builds the binding only
 * if all of them are found; otherwise it throws, naming the first missing id. The root must be a
 * ConstraintLayout, and it doubles as the parent field.
 */
package io.privanor.components.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.apachat.loadingbutton.core.customViews.CircularProgressButton;

import io.privanor.components.R;
import io.privanor.components.SecurePasscodeEditTextSegmented;

/**
 * View binding for layout_psa_otp_verify.xml, written as the view binding compiler generates it.
 */
public final class LayoutPsaOtpVerifyBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressButton btnNo;

  @NonNull
  public final CircularProgressButton btnYes;

  @NonNull
  public final TextView mainTxt;

  /**
   * Same object as rootView: bind assigns the cast root here rather than looking up a child.
   */
  @NonNull
  public final ConstraintLayout parent;

  @NonNull
  public final TextView retry;

  @NonNull
  public final SecurePasscodeEditTextSegmented secureOTPField;

  @NonNull
  public final TextView txtSubText;

  @NonNull
  public final TextView txtTitle;

  private LayoutPsaOtpVerifyBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressButton btnNo, @NonNull CircularProgressButton btnYes,
      @NonNull TextView mainTxt, @NonNull ConstraintLayout parent, @NonNull TextView retry,
      @NonNull SecurePasscodeEditTextSegmented secureOTPField, @NonNull TextView txtSubText,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnNo = btnNo;
    this.btnYes = btnYes;
    this.mainTxt = mainTxt;
    this.parent = parent;
    this.retry = retry;
    this.secureOTPField = secureOTPField;
    this.txtSubText = txtSubText;
    this.txtTitle = txtTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPsaOtpVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPsaOtpVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the parent supply layout parameters; attachToParent
    // true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.layout_psa_otp_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPsaOtpVerifyBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, so the error path names the view that was missing.
    int id = R.id.btn_no;
    // Any failed lookup breaks out of this labelled block to the error path; the block itself can
    // only end by returning the binding.
    missingId: {
      CircularProgressButton btnNo = rootView.findViewById(id);
      if (btnNo == null) {
        break missingId;
      }
      id = R.id.btn_yes;
      CircularProgressButton btnYes = rootView.findViewById(id);
      if (btnYes == null) {
        break missingId;
      }
      id = R.id.main_txt;
      TextView mainTxt = rootView.findViewById(id);
      if (mainTxt == null) {
        break missingId;
      }
      // The root itself is the parent view, cast rather than found; a root of any other type
      // throws ClassCastException here.
      ConstraintLayout parent = (ConstraintLayout) rootView;
      id = R.id.retry;
      TextView retry = rootView.findViewById(id);
      if (retry == null) {
        break missingId;
      }
      id = R.id.secureOTPField;
      // findViewById's generic result is cast on assignment, so a view of another class under this
      // id throws ClassCastException.
      SecurePasscodeEditTextSegmented secureOTPField = rootView.findViewById(id);
      if (secureOTPField == null) {
        break missingId;
      }
      id = R.id.txt_sub_text;
      TextView txtSubText = rootView.findViewById(id);
      if (txtSubText == null) {
        break missingId;
      }
      id = R.id.txt_title;
      TextView txtTitle = rootView.findViewById(id);
      if (txtTitle == null) {
        break missingId;
      }
      return new LayoutPsaOtpVerifyBinding((ConstraintLayout) rootView, btnNo, btnYes, mainTxt,
          parent, retry, secureOTPField, txtSubText, txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
