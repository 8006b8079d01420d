/*
 * Turns the links in a spanned text into custom clickable links. Every URLSpan in a copy of the
 * text gets a ClickableSpan over the same range, which hands its URL to a listener and draws the
 * link in one color with no underline. Text without links comes back as an unchanged copy.
 */
package com.obmenia.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class SpannableUtil {
    public interface UrlClickListener {
        void onClick(String url);
    }

    public static CharSequence getClickableHtml(Spanned spannable, final UrlClickListener listener, final int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(spannable);
        URLSpan[] urlSpans = ssb.getSpans(0, spannable.length(), URLSpan.class);
        for (final URLSpan urlSpan : urlSpans) {
            setLinkClickable(ssb, urlSpan, listener, color);
        }
        return ssb;
    }

    private static void setLinkClickable(final SpannableStringBuilder ssb,
                                         final URLSpan urlSpan, final UrlClickListener listener, final int color) {
        int start = ssb.getSpanStart(urlSpan);
        int end = ssb.getSpanEnd(urlSpan);
        int flags = ssb.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                listener.onClick(urlSpan.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }

        };
        // Reusing the URLSpan's start, end and flags keeps the new span on exactly the link text,
        // and the URLSpan itself stays in place.
        ssb.setSpan(clickableSpan, start, end, flags);
    }
}
