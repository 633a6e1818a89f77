/*
 * Shrinks the text after each layout, one pixel at a time, until a single measured line fits the
 * content width or the size reaches the floor.
 */
package es.raldetro.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down to a floor, until its text fits its width on one
 * line.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Content width between the compound paddings; zero or less skips the loop.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = getTextSize();
        while (width > 0 && size > minSize && paint.measureText(getText().toString()) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Set only after shrinking, and the loop starts from the current size, so the text never
        // grows back for shorter text. For example, 40px text measuring 460px in a 400px width
        // steps down to about 34px.
        if (size < getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
