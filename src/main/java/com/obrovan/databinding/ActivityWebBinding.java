/*
 * Binds the web page layout. Its root WindowInsetsFrameLayout also serves as container, and bind
 * finds a progress bar, a toolbar and a web view below it. Unlike the other bindings, the
 * container needs no lookup, so only the three children can be reported missing. They are checked
 * in the order progress_bar, tb_toolbar, webview.
 */
package com.obrovan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrovan.R;
import com.obrovan.widget.WindowInsetsFrameLayout;

public final class ActivityWebBinding implements ViewBinding {
  /**
   * Same object as container.
   */
  @NonNull
  private final WindowInsetsFrameLayout rootView;

  @NonNull
  public final WindowInsetsFrameLayout container;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Toolbar tbToolbar;

  @NonNull
  public final WebView webview;

  private ActivityWebBinding(@NonNull WindowInsetsFrameLayout rootView,
      @NonNull WindowInsetsFrameLayout container, @NonNull ProgressBar progressBar,
      @NonNull Toolbar tbToolbar, @NonNull WebView webview) {
    this.rootView = rootView;
    this.container = container;
    this.progressBar = progressBar;
    this.tbToolbar = tbToolbar;
    this.webview = webview;
  }

  @Override
  @NonNull
  public WindowInsetsFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the next step, which adds the root to parent only when asked and then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The root is cast before any id is assigned, so a root of the wrong type fails with a
      // ClassCastException rather than the missing-view message.
      WindowInsetsFrameLayout container = (WindowInsetsFrameLayout) rootView;

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tb_toolbar;
      Toolbar tbToolbar = ViewBindings.findChildViewById(rootView, id);
      if (tbToolbar == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // This cast repeats the earlier one, which has already succeeded.
      return new ActivityWebBinding((WindowInsetsFrameLayout) rootView, container, progressBar,
          tbToolbar, webview);
    }
    // id here is progress_bar, tb_toolbar or webview, whichever was the first lookup to return
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
