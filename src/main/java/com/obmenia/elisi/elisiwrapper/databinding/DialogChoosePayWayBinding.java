/*
 * Binds the dialog_choose_pay_way layout: a LinearLayout root with two children of type
 * ReactiveLinearLayout, found by id in bind. Both inflate overloads delegate to bind, which builds
 * an instance only when both children exist and otherwise throws with the missing one's resource
 * name.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmenia.elisi.elisiwrapper.R;
import com.obmenia.waiverforever.widget.view.ReactiveLinearLayout;

public final class DialogChoosePayWayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ReactiveLinearLayout llGoogle;

  @NonNull
  public final ReactiveLinearLayout llWechat;

  /**
   * Both views share a type, so swapping llGoogle and llWechat here would compile but bind each
   * field to the other's view.
   */
  private DialogChoosePayWayBinding(@NonNull LinearLayout rootView,
      @NonNull ReactiveLinearLayout llGoogle, @NonNull ReactiveLinearLayout llWechat) {
    this.rootView = rootView;
    this.llGoogle = llGoogle;
    this.llWechat = llWechat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChoosePayWayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null; the inflater only uses it for layout
   * params, and the root is added once by addView.
   */
  @NonNull
  public static DialogChoosePayWayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_choose_pay_way, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChoosePayWayBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // ll_google is checked first, so if both children are missing the message names ll_google.
    missingId: {
      id = R.id.ll_google;
      ReactiveLinearLayout llGoogle = ViewBindings.findChildViewById(rootView, id);
      if (llGoogle == null) {
        break missingId;
      }

      id = R.id.ll_wechat;
      ReactiveLinearLayout llWechat = ViewBindings.findChildViewById(rootView, id);
      if (llWechat == null) {
        break missingId;
      }

      return new DialogChoosePayWayBinding((LinearLayout) rootView, llGoogle, llWechat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
