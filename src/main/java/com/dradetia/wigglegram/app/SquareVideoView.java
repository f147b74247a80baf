/*
 * Measures the video view as a square: the width comes from VideoView's normal measuring and is
 * reused as the height, so the view's height always equals its width.
 */
package com.dradetia.wigglegram.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SquareVideoView extends VideoView {
    public final String TAG = SquareVideoView.class.getName();

    public SquareVideoView(Context context) {
        super(context);
    }

    public SquareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
