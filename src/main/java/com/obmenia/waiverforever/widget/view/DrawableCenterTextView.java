/*
 * Text view that centres its text together with a left or top compound drawable by shifting the
 * canvas before the normal draw.
 */
package com.obmenia.waiverforever.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class DrawableCenterTextView extends ReactiveTextView {
    /**
     * Reused for text bounds so each draw avoids allocating a new Rect.
     */
    private final Rect mRect = new Rect();

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable dl = drawables[0];
        // Only the left drawable drives horizontal centring; the top drawable is used only when no
        // left one is set, and right or bottom drawables are ignored.
        if (dl != null) {
            float textWidth = getPaint().measureText(getText().toString());// 文字长度
            textWidth = textWidth + getCompoundDrawablePadding() + dl.getIntrinsicWidth();// 文字长度+drawable的长度
            // The shift is half the free width: a view of 300, text of 100, padding of 8 and a
            // drawable of 24 give a block of 132 and a shift of 84.
            canvas.translate((getWidth() - textWidth) / 2f, 0);
        } else {
            Drawable dt = drawables[1];
            if (dt != null) {
                getPaint().getTextBounds(getText().toString(), 0, getText().toString().length(), mRect);
                float textHeight = mRect.height();
                textHeight += getCompoundDrawablePadding() + dt.getIntrinsicHeight();// 文字高度+drawable的高度
                canvas.translate(0, (getHeight() - textHeight) / 2f);
            }
        }
        super.onDraw(canvas);
    }
}
