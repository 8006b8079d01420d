/*
 * Shared alpha value, half opacity, that the reactive views apply while a touch is held.
 */
package com.obmenia.waiverforever.widget.view;

public interface Reactive {
    /**
     * 定义按压时的 Alpha
     */
    float ALPHA_PRESSED = 0.5F;
}
