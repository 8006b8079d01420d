/*
 * Binds R.layout.activity_main_lollipop, which uses the same four ids as the main screen layout
 * but types its web view as LollipopFixedWebView. bind looks up container, splashView, view_share
 * and webview in that order and binds the share panel through ActivityShareBinding.bind. It then
 * either returns a binding holding all of them or throws, naming the first id that is absent.
 */
package com.obrovan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obrovan.R;
import com.obrovan.widget.LollipopFixedWebView;
import com.obrovan.widget.SplashView;
import com.obrovan.widget.WindowInsetsFrameLayout;

public final class ActivityMainLollipopBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WindowInsetsFrameLayout container;

  @NonNull
  public final SplashView splashView;

  /**
   * A nested binding; its inner views were already checked when this binding was built.
   */
  @NonNull
  public final ActivityShareBinding viewShare;

  /**
   * The view under R.id.webview in this layout must be a LollipopFixedWebView, or its assignment
   * in bind throws a ClassCastException.
   */
  @NonNull
  public final LollipopFixedWebView webview;

  private ActivityMainLollipopBinding(@NonNull FrameLayout rootView,
      @NonNull WindowInsetsFrameLayout container, @NonNull SplashView splashView,
      @NonNull ActivityShareBinding viewShare, @NonNull LollipopFixedWebView webview) {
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
  public static ActivityMainLollipopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainLollipopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the next step, which runs only when attachToParent is true and then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main_lollipop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainLollipopBinding bind(@NonNull View rootView) {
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
      View viewShare = ViewBindings.findChildViewById(rootView, id);
      if (viewShare == null) {
        break missingId;
      }
      // A missing child inside the share panel makes this call throw with that child's name, so
      // webview is never reached.
      ActivityShareBinding binding_viewShare = ActivityShareBinding.bind(viewShare);

      id = R.id.webview;
      LollipopFixedWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // Casting the root to FrameLayout happens only after all four lookups have passed.
      return new ActivityMainLollipopBinding((FrameLayout) rootView, container, splashView,
          binding_viewShare, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
