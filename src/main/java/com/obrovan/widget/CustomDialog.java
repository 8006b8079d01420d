/*
 * Wraps a Dialog built from one layout with chainable setters that return this until show() is
 * called. The constructor creates the window, finds the title, message and button views, and
 * applies the optional TIP, LOADING or ERROR decoration. Both buttons share one container, hidden
 * once both are gone. show and dismiss hop to the UI thread when called elsewhere, and subclasses
 * can swap the layout and width ratio through protected hooks that run during construction.
 */
package com.obrovan.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.obmenia.elisi.elisiwrapper.R;
import com.obmenia.ktx.extension.ResourcesExKt;
import com.obmenia.ktx.extension.ViewExKt;
import com.obmenia.utils.DrawableUtil;
import com.obmenia.utils.UIUtil;
import com.obrovan.utils.DeviceUtils;

public class CustomDialog {

    /**
     * Must be an Activity, since initDialog casts it to read the activity window background.
     */
    protected Context mContext;
    protected View mRootView;

    private final TextView mTvTitle;
    private final TextView mTvMessage;
    private final TextView mTvNegative;
    private final TextView mTvPositive;
    private final LinearLayout mLlButtons;
    /**
     * Share of the smallest screen side used as dialog width when the style is null or ERROR.
     */
    private static final float WINDOW_WIDTH_RATIO = 0.9f;

    /**
     * May be null; only TIP, LOADING and ERROR change the look and width.
     */
    private final Style mStyle;

    private Dialog mDialog;

    public CustomDialog(Context context) {
        this(context, null);
    }

    public CustomDialog(Context context, Style themeStyle) {
        mContext = context;
        mStyle = themeStyle;
        // Must run before the view lookups below because they need mRootView; the overridable
        // hooks it calls run before any subclass fields are initialized.
        initDialog();
        mTvTitle = mRootView.findViewById(R.id.tv_title);
        mTvMessage = mRootView.findViewById(R.id.tv_message);
        mTvNegative = mRootView.findViewById(R.id.btn_negative);
        mTvPositive = mRootView.findViewById(R.id.btn_positive);
        mLlButtons = mRootView.findViewById(R.id.ll_buttons);
        // TIP reveals the icon; LOADING and ERROR reuse one Lottie view, looping the loading
        // animation forever but playing the error one with default repeat settings.
        if (themeStyle == Style.TIP) {
            mRootView.findViewById(R.id.iv).setVisibility(View.VISIBLE);
        }
        if (themeStyle == Style.LOADING) {
            LottieAnimationView lav = mRootView.findViewById(R.id.lottie_view_loading);
            lav.setVisibility(View.VISIBLE);
            lav.setAnimation(R.raw.lottie_loading);
            lav.setRepeatMode(LottieDrawable.RESTART);
            lav.setRepeatCount(LottieDrawable.INFINITE);
            lav.playAnimation();
        }
        if (themeStyle == Style.ERROR) {
            LottieAnimationView lav = mRootView.findViewById(R.id.lottie_view_loading);
            lav.setVisibility(View.VISIBLE);
            lav.setAnimation(R.raw.lottie_error);
            lav.playAnimation();
        }
        // Every style starts immune to back press and outside touches; callers can change that
        // with the setters afterwards.
        setCanceledOnTouchOutside(false).setCancelable(false);
    }

    private void initDialog() {
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        Window window = mDialog.getWindow();
        // Resizes the window when the keyboard opens so custom content with inputs stays visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Inflated without a parent, so the root's XML layout params are ignored and
        // setContentView below supplies the width instead.
        View contentView = LayoutInflater.from(mContext).inflate(getLayoutId(), null);
        Window activityWindow = ((Activity) mContext).getWindow();
        Drawable activityBgDrawable = activityWindow.getDecorView().getBackground();
        // Round the dialog's corners in the activity's background color
        if (activityBgDrawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) activityBgDrawable;
            int color = colorDrawable.getColor();
            DrawableUtil.setRoundDrawable(
                contentView,
                color,
                (int) ResourcesExKt.dp2Px(mContext.getResources(), 22)
            );
        }
        mRootView = contentView;
        // Example: smallest side 1080 px times 0.9 gives 972 px, or 756 px at 0.7; height wraps
        // content.
        int width = Math.round(DeviceUtils.getSmallestScreenSizeInPixels(mContext) * getWindowWidthRatio());
        mDialog.setContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    protected float getWindowWidthRatio() {
        if (mStyle == Style.TIP || mStyle == Style.LOADING) {
            return 0.7f;
        }
        return WINDOW_WIDTH_RATIO;
    }

    /**
     * Setters dereference the views looked up by id, so a replacement layout needs the same ids.
     */
    protected int getLayoutId() {
        return R.layout.custom_dialog_ios;
    }

    public CustomDialog setTitle(@StringRes int resId) {
        return setTitle(mContext.getString(resId));
    }

    public CustomDialog setTitle(String title) {
        mTvTitle.setText(title);
        // An empty or null title hides the view so it takes no space.
        mTvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Unlike setTitle, an empty message keeps the view visible.
     */
    public CustomDialog setMessage(String message) {
        mTvMessage.setText(message);
        return this;
    }

    public CustomDialog setMessage(@StringRes int resId) {
        mTvMessage.setText(mContext.getString(resId));
        return this;
    }

    public CustomDialog setNegativeButton(int res, DialogInterface.OnClickListener listener) {
        return setNegativeButton(mContext.getString(res), listener);
    }

    /**
     * Empty text hides only this button and collapses the container if the positive one is hidden
     * too; non-empty text re-shows the container.
     */
    public CustomDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(text)) {
            mTvNegative.setVisibility(View.GONE);
            updateButtonsContainer();
            return this;
        }
        mLlButtons.setVisibility(View.VISIBLE);
        mTvNegative.setVisibility(View.VISIBLE);
        mTvNegative.setText(text);
        // A null listener makes clicks do nothing; either way the dialog stays open unless the
        // listener dismisses it, and which is passed as 0.
        mTvNegative.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(getDialog(), 0);
            }
        });
        return this;
    }

    /**
     * Only ever hides; showing the container again happens in the setters when text is given.
     */
    private void updateButtonsContainer() {
        if (mTvNegative.getVisibility() != View.VISIBLE
            && mTvPositive.getVisibility() != View.VISIBLE) {
            mLlButtons.setVisibility(View.GONE);
        }
    }

    public CustomDialog setPositiveButton(int positiveRes, DialogInterface.OnClickListener listener) {
        return setPositiveButton(mContext.getString(positiveRes), listener);
    }

    /**
     * 如果listener为null，点击后隐藏dialog，
     * 否则回调listener
     *
     * @param text     按钮文字，为空时隐藏按钮
     * @param listener 点击回调
     * @return this
     */
    public CustomDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(text)) {
            mTvPositive.setVisibility(View.GONE);
            updateButtonsContainer();
            return this;
        }
        mLlButtons.setVisibility(View.VISIBLE);
        mTvPositive.setVisibility(View.VISIBLE);
        mTvPositive.setText(text);
        // A non-null listener receives which=0 and the dialog stays open unless it dismisses it.
        mTvPositive.setOnClickListener(view -> {
            if (listener == null) {
                dismiss();
            } else {
                listener.onClick(getDialog(), 0);
            }
        });
        return this;
    }

    public LinearLayout getButtons() {
        return mLlButtons;
    }

    public CustomDialog setPositiveButtonTextColor(@ColorInt int color) {
        mTvPositive.setTextColor(color);
        return this;
    }

    public CustomDialog setContentView(int layoutId) {
        // The layout must define content_view_container; inflating with it as parent but not
        // attached gives the view proper layout params before the overload adds it.
        ViewGroup contentContainer = mDialog.findViewById(R.id.content_view_container);
        setContentView(LayoutInflater.from(mContext).inflate(layoutId, contentContainer, false));
        return this;
    }

    public CustomDialog setContentView(View layoutView) {
        ViewGroup contentContainer = mDialog.findViewById(R.id.content_view_container);
        // Replaces whatever the container held, so repeated calls keep only the latest view.
        contentContainer.removeAllViews();
        contentContainer.addView(layoutView);
        return this;
    }

    public CustomDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        mDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return this;
    }

    public CustomDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        // Off the UI thread showing is posted, so the dialog may not be visible yet when show
        // returns.
        if (UIUtil.isUiThread()) {
            ViewExKt.showSafely(mDialog);
        } else {
            UIUtil.runOnUiThread(() -> ViewExKt.showSafely(mDialog));
        }
    }

    public void dismiss() {
        if (UIUtil.isUiThread()) {
            ViewExKt.dismissSafely(mDialog);
        } else {
            UIUtil.runOnUiThread(() -> ViewExKt.dismissSafely(mDialog));
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public CustomDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
        return this;
    }

    public enum Style {
        TIP,
        ERROR,
        LOADING;
    }
}
