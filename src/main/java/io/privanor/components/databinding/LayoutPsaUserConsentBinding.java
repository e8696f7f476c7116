/*
 * Holds typed references to the views of layout_psa_user_consent, with the same inflate-then-bind
 * flow. Each required id is looked up in turn, and the first one absent aborts with a
 * NullPointerException naming it. The root ConstraintLayout also serves as consParent.
 */
package io.privanor.components.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.apachat.loadingbutton.core.customViews.CircularProgressButton;

import io.privanor.components.R;

/**
 * View binding for layout_psa_user_consent.xml, written as the view binding compiler generates it.
 */
public final class LayoutPsaUserConsentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressButton btnNo;

  @NonNull
  public final CircularProgressButton btnYes;

  /**
   * Same object as rootView, not a separate child.
   */
  @NonNull
  public final ConstraintLayout consParent;

  @NonNull
  public final ImageView imvBrand;

  @NonNull
  public final TextView mainTxt;

  @NonNull
  public final TextView txtTitle;

  private LayoutPsaUserConsentBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressButton btnNo, @NonNull CircularProgressButton btnYes,
      @NonNull ConstraintLayout consParent, @NonNull ImageView imvBrand,
      @NonNull TextView mainTxt, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnNo = btnNo;
    this.btnYes = btnYes;
    this.consParent = consParent;
    this.imvBrand = imvBrand;
    this.mainTxt = mainTxt;
    this.txtTitle = txtTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPsaUserConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPsaUserConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, so callers that attach must pass a
    // parent.
    View root = inflater.inflate(R.layout.layout_psa_user_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPsaUserConsentBinding bind(@NonNull View rootView) {
    // id is updated before each lookup so the message below names the view that was not found.
    int id = R.id.btn_no;
    // A break from any check skips the constructor call and lands on the error path after the
    // block.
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
      // consParent is the root cast to ConstraintLayout, not a lookup; a different root type
      // throws ClassCastException.
      ConstraintLayout consParent = (ConstraintLayout) rootView;
      id = R.id.imv_brand;
      ImageView imvBrand = rootView.findViewById(id);
      if (imvBrand == null) {
        break missingId;
      }
      id = R.id.main_txt;
      TextView mainTxt = rootView.findViewById(id);
      if (mainTxt == null) {
        break missingId;
      }
      id = R.id.txt_title;
      TextView txtTitle = rootView.findViewById(id);
      if (txtTitle == null) {
        break missingId;
      }
      return new LayoutPsaUserConsentBinding((ConstraintLayout) rootView, btnNo, btnYes,
          consParent, imvBrand, mainTxt, txtTitle);
    }
    // getResourceName turns the numeric id back into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
