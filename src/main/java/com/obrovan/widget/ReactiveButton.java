/*
 * Button that drops to half opacity on press and returns to full opacity on release or cancel;
 * move events leave it unchanged, and the event still goes to normal dispatch so clicks work.
 */
package com.obrovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class ReactiveButton extends AppCompatButton {

    public ReactiveButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1.0f);
        }
        return super.dispatchTouchEvent(event);
    }
}
