/*
 * Binds the debug screen layout to typed fields. inflate builds the view tree from
 * R.layout.activity_debug and hands its root to bind. bind looks up each required child by id and
 * either returns a binding holding every view or throws, naming the first id it could not find.
 * Callers reach the views through the public final fields and put the tree on screen through
 * getRoot. The root also serves as the container field, so the layout's top element must be a
 * WindowInsetsFrameLayout.
 */
package com.obrovan.databinding;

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

import com.obrovan.R;
import com.obrovan.widget.WindowInsetsFrameLayout;
import com.facebook.login.widget.LoginButton;

/**
 * Instances come only from bind, so every field of a returned binding refers to a view that was
 * found in the tree, and no field is reassigned.
 */
public final class ActivityDebugBinding implements ViewBinding {
  /**
   * Same object as container; getRoot returns it with its own type.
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

  /**
   * Private, so the null checks in bind are the one gate that every instance passes through.
   */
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
    return rootView;
  }

  /**
   * Passes a null parent and no attachment, so the root has no parent to resolve its layout
   * parameters against; the caller attaches it, for example with setContentView(getRoot()).
   */
  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed but attachment is always false here. The inflater can use the parent to
    // build the root's layout parameters, and the next step attaches only when asked. A true
    // attachToParent with a null parent fails at parent.addView.
    View root = inflater.inflate(R.layout.activity_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in a fixed order: buttons, then edit fields, the login button and the text views.
   * When several views are missing, the error names the earliest one in that order; a tree lacking
   * both btn_save and tv_push reports btn_save. A view of the wrong class under a correct id fails
   * with a ClassCastException at its assignment, not with this method's message.
   */
  @NonNull
  public static ActivityDebugBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // id is set just before each lookup, so whichever break leaves the block, the code after it
    // knows which view was absent.
    missingId: {
      id = R.id.btn_buy;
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

      // Not looked up by id: the root is cast directly, and this throws ClassCastException if the
      // root is another kind of view.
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

      // The root is cast again for the rootView field, so rootView and container are the same
      // object.
      return new ActivityDebugBinding((WindowInsetsFrameLayout) rootView, btnBuy,
          btnCalendarEvents, btnCheckNetwork, btnOpenWeb, btnSave, btnSwitchJsVersion, btnTestCrash,
          btnTestJsUpgrade, btnTestNotification, container, etAppName, etInjectedParams,
          etServerUrl, etTestWebUrl, etWebUrl, fbLogin, tvLogIp, tvMessages, tvPush,
          tvWebviewInfo);
    }
    // Turns the numeric id into its resource name in package:type/entry form, ending for example
    // in id/tv_push, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Because the method throws here, a binding is never returned with some views missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
