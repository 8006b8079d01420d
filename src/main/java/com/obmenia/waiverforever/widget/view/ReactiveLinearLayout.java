/*
 * LinearLayout that gives press feedback by setting the shared pressed alpha on down and full
 * alpha on up or cancel.
 */
package com.obmenia.waiverforever.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ReactiveLinearLayout extends LinearLayout {
    public ReactiveLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(Reactive.ALPHA_PRESSED);
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1f);
        }
        // The dispatch result comes from super, so the alpha change never consumes or blocks a
        // touch.
        return super.dispatchTouchEvent(ev);
    }
}
