/*
 * Binds the dialog_app_upgrade layout, a LinearLayout root holding a progress container, a
 * ProgressBar and two text views. Both inflate overloads create the layout and hand the root to
 * bind. bind returns an instance only when all four children exist; otherwise it throws, naming
 * the first missing one in the order ll_progress, progress, tv_note, tv_tip.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmenia.elisi.elisiwrapper.R;

public final class DialogAppUpgradeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llProgress;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvNote;

  @NonNull
  public final TextView tvTip;

  /**
   * Only bind calls this, after every view has passed its null check.
   */
  private DialogAppUpgradeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llProgress,
      @NonNull ProgressBar progress, @NonNull TextView tvNote, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.llProgress = llProgress;
    this.progress = progress;
    this.tvNote = tvNote;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, or parent.addView throws.
   */
  @NonNull
  public static DialogAppUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can fit layout params to it; attaching is left to
    // the next step.
    View root = inflater.inflate(R.layout.dialog_app_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpgradeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.ll_progress;
      LinearLayout llProgress = ViewBindings.findChildViewById(rootView, id);
      if (llProgress == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tv_note;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout throws ClassCastException
      // after all lookups pass.
      return new DialogAppUpgradeBinding((LinearLayout) rootView, llProgress, progress, tvNote,
          tvTip);
    }
    // id holds the value assigned just before the failed lookup, e.g. R.id.tv_note if only tv_note
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
