/*
 * ViewGroup holding one SurfaceView for camera frames. onLayout sizes that surface to the
 * picture's aspect ratio within this view's bounds.
 */
package com.sensetime.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * 相机预览：持有显示预览帧的 SurfaceView，并按预览帧的宽高比放置它
 */
public class Preview extends ViewGroup {
    private final int mPreviewWidth;
    private final int mPreviewHeight;
    private final SurfaceView mSurfaceView;

    /**
     * The picture shown is previewHeight wide and previewWidth high: in portrait the camera's
     * frame is turned a quarter, and for landscape the caller passes the two swapped.
     */
    public Preview(Context context, AttributeSet attrs, int previewWidth, int previewHeight) {
        super(context, attrs);
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceView.getHolder();
    }

    /**
     * The surface fills the width, or the height where the picture would be higher than this
     * view, and is centred horizontally at the top.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // The height is derived from the width at the picture's ratio; e.g. a 640 x 480 preview in
        // a view 1080 wide gives 1080 * 640 / 480 = 1440.
        int height = width * mPreviewWidth / mPreviewHeight;
        if (height > b - t) {
            height = b - t;
            // The picture is too tall, so the height is capped and the width recomputed; e.g.
            // capping 1440 to 1200 gives a width of 1200 * 480 / 640 = 900.
            width = height * mPreviewHeight / mPreviewWidth;
        }
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Spare width is split evenly between the two sides. The top stays 0, so any spare height
        // lies below the surface.
        int left = (r - l - width) / 2;
        mSurfaceView.layout(left, 0, left + width, height);
    }
}
