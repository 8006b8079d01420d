/*
 * Binds the in-app web screen: a WindowInsetsFrameLayout root that also fills the container field,
 * plus a progress bar, toolbar and WebView. inflate parses R.layout.activity_web and optionally
 * attaches it to a parent. bind casts the root, looks up the three children in order and builds
 * the object.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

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

import com.obmenia.elisi.elisiwrapper.R;
import com.obrovan.widget.WindowInsetsFrameLayout;

public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  private final WindowInsetsFrameLayout rootView;

  @NonNull
  public final WindowInsetsFrameLayout container;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * AndroidX Toolbar, so the layout must use that class rather than the platform
   * android.widget.Toolbar, or the typed assignment in bind throws ClassCastException.
   */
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
    // false keeps the root as the return value; attaching is done below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of the wrong type fails with ClassCastException
      // rather than the missing-view message; no break comes before id is first set, so id is
      // always assigned when read after the block.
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

      // container and rootView are the same object, so getRoot and container are interchangeable.
      return new ActivityWebBinding((WindowInsetsFrameLayout) rootView, container, progressBar,
          tbToolbar, webview);
    }
    // For example, if tb_toolbar is absent, id still equals R.id.tb_toolbar and the message ends
    // with id/tb_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
