/*
 * Binds the main screen layout. inflate builds R.layout.activity_main, and bind finds the
 * container, the splash view, the share panel and the web view, then returns a binding or throws
 * naming the first missing id. The share panel is bound through ActivityShareBinding.bind, so its
 * inner views are checked within the same call and exposed as a nested binding.
 */
package com.obrovan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrovan.R;
import com.obrovan.widget.SplashView;
import com.obrovan.widget.WindowInsetsFrameLayout;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WindowInsetsFrameLayout container;

  @NonNull
  public final SplashView splashView;

  /**
   * A nested binding, not a view; the panel's own root is viewShare.getRoot().
   */
  @NonNull
  public final ActivityShareBinding viewShare;

  @NonNull
  public final WebView webview;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull WindowInsetsFrameLayout container, @NonNull SplashView splashView,
      @NonNull ActivityShareBinding viewShare, @NonNull WebView webview) {
    this.rootView = rootView;
    this.container = container;
    this.splashView = splashView;
    this.viewShare = viewShare;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; the next step adds it to parent only when asked, and a
    // null parent with attachToParent true fails there.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.container;
      WindowInsetsFrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.splashView;
      SplashView splashView = ViewBindings.findChildViewById(rootView, id);
      if (splashView == null) {
        break missingId;
      }

      id = R.id.view_share;
      // Found as a plain View because its typed children are looked up by the nested binding.
      View viewShare = ViewBindings.findChildViewById(rootView, id);
      if (viewShare == null) {
        break missingId;
      }
      // Can throw by itself, naming a missing share-panel child, before the webview id is ever
      // checked.
      ActivityShareBinding binding_viewShare = ActivityShareBinding.bind(viewShare);

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type fails here with a ClassCastException,
      // after all lookups have succeeded.
      return new ActivityMainBinding((FrameLayout) rootView, container, splashView,
          binding_viewShare, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
