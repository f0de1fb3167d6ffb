/*
 * A TextView that always claims to be focused and passes focus changes to TextView only when focus
 * is gained, never when it is lost. This keeps marquee-scrolling text moving even when the view or
 * its window does not actually have focus.
 */
package com.ixlevan.usaflorida;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus is swallowed, so TextView never sees the view as unfocused.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is also withheld from TextView, so scrolling continues when a dialog
        // or another window takes focus.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
