/*
 * Binds the share panel layout: a FrameLayout root with a done button, title and description
 * fields and a close image. It can be inflated on its own through inflate, or bound in place by
 * the main-screen bindings. Those find the panel under view_share and pass it to bind here.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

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

import com.obmenia.elisi.elisiwrapper.R;

public final class ActivityShareBinding implements ViewBinding {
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

  /**
   * Only bind calls this, after every child was found non-null.
   */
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
    // Parent supplies layout params only; addView below attaches when asked and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run in the order btn_done, et_desc, et_title, iv_close; id is set before each search,
    // so the first absent view is the one named in the exception.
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

      // The root cast throws ClassCastException if the panel's top view is not a FrameLayout,
      // which also applies when a main-screen binding passes its view_share view.
      return new ActivityShareBinding((FrameLayout) rootView, btnDone, etDesc, etTitle, ivClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, e.g. one ending in id/et_title when that field is
    // missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
