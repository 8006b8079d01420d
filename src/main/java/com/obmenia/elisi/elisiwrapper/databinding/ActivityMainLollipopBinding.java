/*
 * Binds R.layout.activity_main_lollipop, which uses the main screen's ids (container, splashView,
 * view_share, webview) but types the web view as LollipopFixedWebView. inflate optionally attaches
 * the root to a parent and then calls bind. bind checks each id in order, binds the nested share
 * panel, and builds the object.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmenia.elisi.elisiwrapper.R;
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

  @NonNull
  public final ActivityShareBinding viewShare;

  /**
   * The layout must declare this class under the webview id; a plain WebView there fails the typed
   * assignment in bind with ClassCastException.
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
    // Passing false keeps the inflated root as the return value; with attachToParent true the
    // caller's parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_main_lollipop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainLollipopBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break leaves id set to the missing view; e.g. if view_share is absent, id stays
    // R.id.view_share and the message names it.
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
      // The share panel's four views are checked inside this call, so a failure there shows up as
      // that binding's exception, before webview is looked up.
      ActivityShareBinding binding_viewShare = ActivityShareBinding.bind(viewShare);

      id = R.id.webview;
      LollipopFixedWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless the layout's top view is a FrameLayout or a
      // subclass of it.
      return new ActivityMainLollipopBinding((FrameLayout) rootView, container, splashView,
          binding_viewShare, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
