/*
 * Shows toasts on the main thread from any thread. On SDK level N_MR1 only, it also guards each
 * toast against runtime exceptions thrown while the toast is shown. The guard reaches into the
 * toast's private TN object by reflection and wraps either its handler's callback or its show
 * runnable. Exceptions caught there go to the single static EventListener, if one is set.
 */
package com.obmenia.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ToastHelper {

    /**
     * Shared by every guarded toast, so set it before showing toasts; while it is null, caught
     * exceptions are dropped.
     */
    private static EventListener sEventListener;

    public interface EventListener {

        void onExceptionCaught(Exception e);
    }

    public static void setEventListener(EventListener listener) {
        sEventListener = listener;
    }

    public static void show(final String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    private static void show(final String msg, final int duration) {
        UIUtil.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                fixToast(Toast.makeText(AppContext.getAppContext(), msg, duration)).show();
            } else {
                Toast.makeText(AppContext.getAppContext(), msg, duration).show();
            }
        });
    }

    // Wraps the toast's internal handler (or its show runnable) so runtime exceptions are caught and reported.
    private static Toast fixToast(Toast toast) {
        Object tn = Reflection.getFieldValue(toast, "mTN");
        // Without the TN field, the toast is shown with no guard.
        if (tn == null) {
            return toast;
        }
        Object handler = Reflection.getFieldValue(tn, "mHandler");
        if (handler instanceof Handler) {
            // The handler path comes first; the show runnable is wrapped only when there is no
            // handler or the callback could not be set.
            if (Reflection.setFieldValue(handler, "mCallback", new CaughtCallback((Handler) handler))) {
                return toast;
            }
        }
        Object showRunnable = Reflection.getFieldValue(tn, "mShow");
        if (showRunnable instanceof Runnable) {
            Reflection.setFieldValue(tn, "mShow", new CaughtRunnable((Runnable) showRunnable));
        }
        return toast;
    }

    public static void show(Toast toast) {
        UIUtil.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                fixToast(toast).show();
            } else {
                toast.show();
            }
        });
    }

    public static void show(final int resId) {
        // The id is resolved with the application context, so it must name a string resource.
        show(AppContext.getAppContext().getString(resId));
    }

    public static void longToast(final int resId) {
        longToast(AppContext.getAppContext().getString(resId));
    }

    public static void longToast(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static class CaughtRunnable implements Runnable {

        private final Runnable mRunnable;

        public CaughtRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            try {
                mRunnable.run();
            } catch (RuntimeException e) {
                if (sEventListener != null) {
                    sEventListener.onExceptionCaught(e);
                }
            }
        }
    }

    private static class CaughtCallback implements Handler.Callback {

        private final Handler mHandler;

        public CaughtCallback(Handler handler) {
            mHandler = handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            try {
                mHandler.handleMessage(msg);
            } catch (RuntimeException e) {
                if (sEventListener != null) {
                    sEventListener.onExceptionCaught(e);
                }
            }
            // Returning true tells the Handler the message is consumed, so its own handleMessage,
            // already called above, does not run a second time.
            return true;
        }
    }
}
