/*
 * Shrinks the text after each layout until it fits: the box is the laid-out size minus the
 * compound padding, and the text size (in pixels) drops one pixel at a time while the text,
 * measured as one line, is wider than the box or a line is taller than it.
 */
package com.myapplication.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, one pixel at a time, until the text fits its width and
 * height.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 8;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        float size = getTextSize();
        // The loop stops at 8 pixels or at once when the box has no width or height, so an
        // unmeasured view keeps its size.
        while (size > MIN_TEXT_SIZE && width > 0 && height > 0
                && (getPaint().measureText(getText().toString()) > width || getLineHeight() > height)) {
            size--;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
