/*
 * A LinearLayout that records the system window insets it receives and draws a scrim drawable over
 * the top, bottom, left and right inset strips after drawing its children. The drawable comes from
 * the ScrimInsetsFrameLayout styleable, and self-drawing stays disabled until insets are set and a
 * drawable is present.
 */
package com.ixlevan.usaflorida;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context,
                                   AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Uses the same styleable as ScrimInsetsFrameLayout, taking the drawable at index 0, then
        // recycles the TypedArray.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (styledAttrs != null) {
            scrimDrawable = styledAttrs.getDrawable(0);
            styledAttrs.recycle();

            // Self-drawing is off until fitSystemWindows turns it back on for a non-null scrim
            // drawable.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the scrim covers the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The scroll offset is added so the strips stay at the visible edges, and
            // restoreToCount removes that shift again.
            canvas.translate(getScrollX(), getScrollY());

            // Example: for width 1080, height 1920, top 63 and bottom 126, the top strip spans y 0
            // to 63 and the bottom strip y 1794 to 1920.
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // The left and right strips start below the top strip and end above the bottom one, so
            // the corners are covered only once. A zero side inset makes the strip empty.
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so the stored values do not follow changes the caller makes to
        // its Rect.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);

        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // The callback lets the drawable request invalidation while the view is attached.
            // Clearing it on detach releases the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
