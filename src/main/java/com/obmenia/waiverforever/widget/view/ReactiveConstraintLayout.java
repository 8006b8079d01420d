/*
 * ConstraintLayout that dims to half opacity on touch down and returns to full opacity on touch up
 * or cancel, so the whole group shows a pressed state.
 */
package com.obmenia.waiverforever.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ReactiveConstraintLayout extends ConstraintLayout {
    public ReactiveConstraintLayout(Context context, AttributeSet attrs) {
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
        // The event is still passed to super, so children receive touches as usual; moves leave
        // the alpha unchanged.
        return super.dispatchTouchEvent(ev);
    }
}
