package com.obmenia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.obmenia.utils.log.LogUtil;
import com.obrovan.app.Constants;

import java.io.File;

public class IntentUtils {
    private static final String TAG = "IntentUtils";

    /**
     * Opens a mail app. to is the part after "mailto:" and may carry its own query, such as
     * "x@y?subject=Hi"; subject and body are added when given.
     */
    public static boolean sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return startActivity(context, intent);
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static boolean gotoAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        return startActivity(context, intent);
    }

    /**
     * Whether the package is installed on this device (the manifest must list it in queries).
     */
    public static boolean isInstalled(String packageName) {
        return isInstalled(AppContext.getAppContext(), packageName);
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return isInstalled(context, Constants.PACKAGE_NAME_GOOGLE_PLAY);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return startActivity(context, intent);
    }

    /**
     * Starts the activity, adding NEW_TASK when the context is not an activity. False when no app
     * can handle the intent or the start fails.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "[startActivity] error: " + intent, e);
            return false;
        }
    }

    /**
     * Opens the package's page in whichever app store handles market links.
     */
    public static boolean gotoAppMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        return startActivity(context, intent);
    }

    /**
     * Opens the package's page in Google Play, or on the Play web site when Play is missing.
     */
    public static boolean openAppDetailsInPlayStore(Context context, String packageName) {
        if (isGooglePlayInstalled(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setPackage(Constants.PACKAGE_NAME_GOOGLE_PLAY);
            if (startActivity(context, intent)) {
                return true;
            }
        }
        return openUrlInBrowser(context, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * Hands the APK to the system installer through the app's FileProvider.
     */
    public static boolean installApk(Context context, String apkPath) {
        Uri uri = FileProvider.getUriForFile(context, Constants.FILE_PROVIDER_AUTHORITY, new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return startActivity(context, intent);
    }
}
