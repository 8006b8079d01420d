/*
 * Wraps the debug screen's view tree in one object whose public final fields hold each button,
 * text field, login button and text view, so callers skip repeated id lookups. Both inflate paths
 * parse R.layout.activity_debug and optionally add the result to a parent. They then hand it to
 * bind, which resolves every id in a fixed order and builds the object through the private
 * constructor. The root is a WindowInsetsFrameLayout that also fills the container field.
 */
package com.obmenia.elisi.elisiwrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obmenia.elisi.elisiwrapper.R;
import com.obrovan.widget.WindowInsetsFrameLayout;
import com.facebook.login.widget.LoginButton;

/**
 * Instances come only from bind, since the constructor is private; every field then refers to a
 * view inside the same tree that getRoot returns.
 */
public final class ActivityDebugBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind stores this same object in container as well.
   */
  @NonNull
  private final WindowInsetsFrameLayout rootView;

  @NonNull
  public final Button btnBuy;

  @NonNull
  public final Button btnCalendarEvents;

  @NonNull
  public final Button btnCheckNetwork;

  @NonNull
  public final Button btnOpenWeb;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSwitchJsVersion;

  @NonNull
  public final Button btnTestCrash;

  @NonNull
  public final Button btnTestJsUpgrade;

  @NonNull
  public final Button btnTestNotification;

  /**
   * Same object as rootView, not a separate child: bind casts the root instead of searching for an
   * id, so this field can never cause the missing-view error.
   */
  @NonNull
  public final WindowInsetsFrameLayout container;

  @NonNull
  public final EditText etAppName;

  @NonNull
  public final EditText etInjectedParams;

  @NonNull
  public final EditText etServerUrl;

  @NonNull
  public final EditText etTestWebUrl;

  @NonNull
  public final EditText etWebUrl;

  /**
   * Typed as the Facebook SDK's LoginButton, so the layout must declare that class under fb_login,
   * or the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LoginButton fbLogin;

  @NonNull
  public final TextView tvLogIp;

  @NonNull
  public final TextView tvMessages;

  @NonNull
  public final TextView tvPush;

  @NonNull
  public final TextView tvWebviewInfo;

  private ActivityDebugBinding(@NonNull WindowInsetsFrameLayout rootView, @NonNull Button btnBuy,
      @NonNull Button btnCalendarEvents, @NonNull Button btnCheckNetwork,
      @NonNull Button btnOpenWeb, @NonNull Button btnSave, @NonNull Button btnSwitchJsVersion,
      @NonNull Button btnTestCrash, @NonNull Button btnTestJsUpgrade,
      @NonNull Button btnTestNotification, @NonNull WindowInsetsFrameLayout container,
      @NonNull EditText etAppName, @NonNull EditText etInjectedParams,
      @NonNull EditText etServerUrl, @NonNull EditText etTestWebUrl, @NonNull EditText etWebUrl,
      @NonNull LoginButton fbLogin, @NonNull TextView tvLogIp, @NonNull TextView tvMessages,
      @NonNull TextView tvPush, @NonNull TextView tvWebviewInfo) {
    this.rootView = rootView;
    this.btnBuy = btnBuy;
    this.btnCalendarEvents = btnCalendarEvents;
    this.btnCheckNetwork = btnCheckNetwork;
    this.btnOpenWeb = btnOpenWeb;
    this.btnSave = btnSave;
    this.btnSwitchJsVersion = btnSwitchJsVersion;
    this.btnTestCrash = btnTestCrash;
    this.btnTestJsUpgrade = btnTestJsUpgrade;
    this.btnTestNotification = btnTestNotification;
    this.container = container;
    this.etAppName = etAppName;
    this.etInjectedParams = etInjectedParams;
    this.etServerUrl = etServerUrl;
    this.etTestWebUrl = etTestWebUrl;
    this.etWebUrl = etWebUrl;
    this.fbLogin = fbLogin;
    this.tvLogIp = tvLogIp;
    this.tvMessages = tvMessages;
    this.tvPush = tvPush;
    this.tvWebviewInfo = tvWebviewInfo;
  }

  @Override
  @NonNull
  public WindowInsetsFrameLayout getRoot() {
    // Returns the same view as the container field.
    return rootView;
  }

  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to be resolved against and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's own root rather than parent; parent is
    // passed only so the root's layout params can be built for it, and attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_debug, parent, false);
    // When attachToParent is true the caller must supply a non-null parent, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so a missing view is reported with the root already
    // inside the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityDebugBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching, so any break leaves id holding the first
    // missing view's id for the code after the block. For example, if btn_buy exists but
    // btn_calendar_events does not, the second check breaks with id = R.id.btn_calendar_events.
    missingId: {
      id = R.id.btn_buy;
      // findChildViewById searches the views under rootView and its generic result is cast to the
      // declared type, so a view of another class under this id throws ClassCastException instead
      // of taking the null path.
      Button btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.btn_calendar_events;
      Button btnCalendarEvents = ViewBindings.findChildViewById(rootView, id);
      if (btnCalendarEvents == null) {
        break missingId;
      }

      id = R.id.btn_check_network;
      Button btnCheckNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckNetwork == null) {
        break missingId;
      }

      id = R.id.btn_open_web;
      Button btnOpenWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWeb == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_switch_js_version;
      Button btnSwitchJsVersion = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchJsVersion == null) {
        break missingId;
      }

      id = R.id.btn_test_crash;
      Button btnTestCrash = ViewBindings.findChildViewById(rootView, id);
      if (btnTestCrash == null) {
        break missingId;
      }

      id = R.id.btn_test_js_upgrade;
      Button btnTestJsUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnTestJsUpgrade == null) {
        break missingId;
      }

      id = R.id.btn_test_notification;
      Button btnTestNotification = ViewBindings.findChildViewById(rootView, id);
      if (btnTestNotification == null) {
        break missingId;
      }

      // A root that is not a WindowInsetsFrameLayout throws ClassCastException here, and only
      // after all nine button checks have passed.
      WindowInsetsFrameLayout container = (WindowInsetsFrameLayout) rootView;

      id = R.id.et_app_name;
      EditText etAppName = ViewBindings.findChildViewById(rootView, id);
      if (etAppName == null) {
        break missingId;
      }

      id = R.id.et_injected_params;
      EditText etInjectedParams = ViewBindings.findChildViewById(rootView, id);
      if (etInjectedParams == null) {
        break missingId;
      }

      id = R.id.et_server_url;
      EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.et_test_web_url;
      EditText etTestWebUrl = ViewBindings.findChildViewById(rootView, id);
      if (etTestWebUrl == null) {
        break missingId;
      }

      id = R.id.et_web_url;
      EditText etWebUrl = ViewBindings.findChildViewById(rootView, id);
      if (etWebUrl == null) {
        break missingId;
      }

      id = R.id.fb_login;
      LoginButton fbLogin = ViewBindings.findChildViewById(rootView, id);
      if (fbLogin == null) {
        break missingId;
      }

      id = R.id.tv_log_ip;
      TextView tvLogIp = ViewBindings.findChildViewById(rootView, id);
      if (tvLogIp == null) {
        break missingId;
      }

      id = R.id.tv_messages;
      TextView tvMessages = ViewBindings.findChildViewById(rootView, id);
      if (tvMessages == null) {
        break missingId;
      }

      id = R.id.tv_push;
      TextView tvPush = ViewBindings.findChildViewById(rootView, id);
      if (tvPush == null) {
        break missingId;
      }

      id = R.id.tv_webview_info;
      TextView tvWebviewInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvWebviewInfo == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups found a view; the root is passed both as rootView
      // and as container.
      return new ActivityDebugBinding((WindowInsetsFrameLayout) rootView, btnBuy,
          btnCalendarEvents, btnCheckNetwork, btnOpenWeb, btnSave, btnSwitchJsVersion, btnTestCrash,
          btnTestJsUpgrade, btnTestNotification, container, etAppName, etInjectedParams,
          etServerUrl, etTestWebUrl, etWebUrl, fbLogin, tvLogIp, tvMessages, tvPush, tvWebviewInfo);
    }
    // getResourceName returns the package:type/entry form, e.g.
    // com.obmenia.elisi.elisiwrapper:id/btn_save when btn_save was the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps the @NonNull return promise, so no partly built binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
