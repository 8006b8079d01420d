/*
 * Binds the share panel layout, R.layout.activity_share: a done button, title and description
 * fields, and a close image. It can be inflated alone, or bound to a panel already inside another
 * tree; the main-screen bindings use bind with the view found under view_share. bind checks
 * btn_done, et_desc, et_title and iv_close in that order and throws naming the first that is
 * missing.
 */
package com.obrovan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrovan.R;

public final class ActivityShareBinding implements ViewBinding {
  /**
   * The panel's top view; when bound from a main-screen binding, this is the view found under
   * view_share.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final EditText etDesc;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final ImageView ivClose;

  private ActivityShareBinding(@NonNull FrameLayout rootView, @NonNull Button btnDone,
      @NonNull EditText etDesc, @NonNull EditText etTitle, @NonNull ImageView ivClose) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.etDesc = etDesc;
    this.etTitle = etTitle;
    this.ivClose = ivClose;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only helps build layout parameters here; the root is added to it in the next step
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Called directly on a panel that is already attached, so the view passed in must be the panel's
   * FrameLayout root and not the whole screen.
   */
  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btn_done;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.et_desc;
      EditText etDesc = ViewBindings.findChildViewById(rootView, id);
      if (etDesc == null) {
        break missingId;
      }

      id = R.id.et_title;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      // The FrameLayout cast runs last, so a wrong root type surfaces only after all four children
      // were found.
      return new ActivityShareBinding((FrameLayout) rootView, btnDone, etDesc, etTitle, ivClose);
    }
    // Reached only through a break, with id holding the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
