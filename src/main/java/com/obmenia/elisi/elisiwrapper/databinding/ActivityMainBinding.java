/*
 * Binds the main screen layout: a FrameLayout root holding a container, a splash view, a nested
 * share panel and a plain WebView. bind resolves the four ids in order and passes the share panel
 * to ActivityShareBinding.bind, so the panel's own children are checked as well.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmenia.elisi.elisiwrapper.R;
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
   * A nested binding rather than a view; its getRoot is the view found under view_share.
   */
  @NonNull
  public final ActivityShareBinding viewShare;

  @NonNull
  public final WebView webview;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull WindowInsetsFrameLayout container,
      @NonNull SplashView splashView, @NonNull ActivityShareBinding viewShare,
      @NonNull WebView webview) {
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
    // Parent only supplies layout params; attaching happens by hand below and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.container;
      // Here the container is a child found by id, unlike the debug and web screens where it is
      // the root itself.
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
      // The nested bind runs before the webview lookup and throws its own NullPointerException
      // naming the panel's missing child, or ClassCastException if the panel root is not a
      // FrameLayout, so a broken share panel is reported ahead of a missing webview.
      ActivityShareBinding binding_viewShare = ActivityShareBinding.bind(viewShare);

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root cast requires the layout's top element to be a FrameLayout or a subclass of it.
      return new ActivityMainBinding((FrameLayout) rootView, container, splashView,
          binding_viewShare, webview);
    }
    // id still holds the id of the lookup that broke out, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
