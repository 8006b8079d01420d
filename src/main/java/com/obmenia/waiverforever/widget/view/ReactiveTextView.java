/*
 * TextView that shows a pressed state by dimming to the shared pressed alpha on down and restoring
 * full alpha on up or cancel; DrawableCenterTextView builds on it.
 */
package com.obmenia.waiverforever.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ReactiveTextView extends TextView {
    public ReactiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Other actions, such as moves, keep the current alpha, so the view stays dimmed until the
        // gesture ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(Reactive.ALPHA_PRESSED);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1f);
        }
        return super.dispatchTouchEvent(event);
    }
}
