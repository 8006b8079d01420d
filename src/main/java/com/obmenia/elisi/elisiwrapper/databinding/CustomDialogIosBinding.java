/*
 * Holds typed references to the views of the custom_dialog_ios layout under a LinearLayout root.
 * Among them are two ReactiveButton fields, a LottieAnimationView, two TextView fields and two
 * LinearLayout containers. Both inflate overloads finish in bind, which finds each child by id,
 * checks it for null and only then builds the instance through the private constructor. A missing
 * child makes bind throw with that child's resource name instead of returning a partly filled
 * binding.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.obmenia.elisi.elisiwrapper.R;
import com.obrovan.widget.ReactiveButton;

public final class CustomDialogIosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ReactiveButton btnNegative;

  @NonNull
  public final ReactiveButton btnPositive;

  @NonNull
  public final LinearLayout contentViewContainer;

  @NonNull
  public final ImageView iv;

  @NonNull
  public final LinearLayout llButtons;

  @NonNull
  public final LottieAnimationView lottieViewLoading;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind passes views in the declared field order, and since btnNegative and btnPositive
   * share a type, swapping them would compile without complaint.
   */
  private CustomDialogIosBinding(@NonNull LinearLayout rootView,
      @NonNull ReactiveButton btnNegative, @NonNull ReactiveButton btnPositive,
      @NonNull LinearLayout contentViewContainer, @NonNull ImageView iv,
      @NonNull LinearLayout llButtons, @NonNull LottieAnimationView lottieViewLoading,
      @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.contentViewContainer = contentViewContainer;
    this.iv = iv;
    this.llButtons = llButtons;
    this.lottieViewLoading = lottieViewLoading;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomDialogIosBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the root gets no layout params from a parent and is not attached.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null or parent.addView throws a
   * NullPointerException; the inflate call never attaches, so the root is added at most once,
   * here.
   */
  @NonNull
  public static CustomDialogIosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.custom_dialog_ios, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A child whose id matches but whose class differs fails with ClassCastException on assignment,
   * not with the missing-view message.
   */
  @NonNull
  public static CustomDialogIosBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Order decides what is reported: with btn_negative and tv_title both absent, only
    // btn_negative is named.
    missingId: {
      id = R.id.btn_negative;
      ReactiveButton btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btn_positive;
      ReactiveButton btnPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPositive == null) {
        break missingId;
      }

      id = R.id.content_view_container;
      LinearLayout contentViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentViewContainer == null) {
        break missingId;
      }

      id = R.id.iv;
      ImageView iv = ViewBindings.findChildViewById(rootView, id);
      if (iv == null) {
        break missingId;
      }

      id = R.id.ll_buttons;
      LinearLayout llButtons = ViewBindings.findChildViewById(rootView, id);
      if (llButtons == null) {
        break missingId;
      }

      id = R.id.lottie_view_loading;
      LottieAnimationView lottieViewLoading = ViewBindings.findChildViewById(rootView, id);
      if (lottieViewLoading == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout is rejected only at this cast, with ClassCastException,
      // after all lookups succeeded.
      return new CustomDialogIosBinding((LinearLayout) rootView, btnNegative, btnPositive,
          contentViewContainer, iv, llButtons, lottieViewLoading, tvMessage, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
