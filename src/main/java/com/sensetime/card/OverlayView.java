/*
 * Custom view drawn over the camera preview. Each setter stores its state and calls invalidate, so
 * onDraw repaints with the new value. onDraw shades the preview outside the guide, then draws a
 * bar for each edge found, the guide outline, and the instructions rotated about the guide centre.
 */
package com.sensetime.card;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描界面的覆盖层：在预览上绘制扫描框以外的背景、扫描框、已找到的卡片边缘和提示文字
 */
public class OverlayView extends View {
    private static final int GUIDE_STROKE_WIDTH = 2;
    /**
     * A found edge is drawn as a bar this thick inside the guide.
     */
    private static final int EDGE_WIDTH = 8;

    /**
     * A single paint is shared by every drawing step, so onDraw sets the style and colour before
     * each use.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mGuide;
    private Rect mCameraPreviewRect;
    private int mRotation;
    private int mGuideColor = Color.WHITE;
    private int mBackGroundColor = Color.BLACK;
    private String mScanInstructions;
    private int mInstructionsColor = Color.WHITE;
    /**
     * Starts with all edges false, so no bars are drawn before the first setDetectionInfo.
     */
    private DetectionInfo mDetectionInfo = new DetectionInfo();

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScanInstructions = context.getString(R.string.scan_tips);
        // The text size is converted from 16 dip, so the instructions keep the same physical size
        // at any density. Centre alignment makes drawText's x the middle of the text.
        mPaint.setTextSize(Util.dip2px(context, 16));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setScanInstructions(String scanInstructions) {
        mScanInstructions = scanInstructions;
        invalidate();
    }

    public void updateScanInstructions(String scanInstructions, int textColor) {
        mInstructionsColor = textColor;
        setScanInstructions(scanInstructions);
    }

    public void setGuideColor(int guideColor) {
        mGuideColor = guideColor;
        invalidate();
    }

    public void setScanBackGroundColor(int backGroundColor) {
        mBackGroundColor = backGroundColor;
        invalidate();
    }

    /**
     * @param guide    扫描框，以本view左上角为原点
     * @param rotation 提示文字绕扫描框中心旋转的角度
     */
    public void setGuideAndRotation(Rect guide, int rotation) {
        mGuide = guide;
        mRotation = rotation;
        invalidate();
    }

    public void setCameraPreviewRect(Rect cameraPreviewRect) {
        mCameraPreviewRect = cameraPreviewRect;
        invalidate();
    }

    public void setDetectionInfo(DetectionInfo detectionInfo) {
        mDetectionInfo = detectionInfo;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both rectangles are set, because every shape is placed relative
        // to them.
        if (mGuide == null || mCameraPreviewRect == null) {
            return;
        }
        Rect g = mGuide;
        Rect p = mCameraPreviewRect;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBackGroundColor);
        // Four bands cover the preview outside the guide: full-width strips above and below it,
        // then the left and right pieces at the guide's height, so no area is painted twice.
        canvas.drawRect(p.left, p.top, p.right, g.top, mPaint);
        canvas.drawRect(p.left, g.bottom, p.right, p.bottom, mPaint);
        canvas.drawRect(p.left, g.top, g.left, g.bottom, mPaint);
        canvas.drawRect(g.right, g.top, p.right, g.bottom, mPaint);

        mPaint.setColor(mGuideColor);
        // Found edges are filled inward from the guide boundary; e.g. with a guide top of 100, the
        // top bar spans 100 to 108.
        if (mDetectionInfo.topEdge) {
            canvas.drawRect(g.left, g.top, g.right, g.top + EDGE_WIDTH, mPaint);
        }
        if (mDetectionInfo.bottomEdge) {
            canvas.drawRect(g.left, g.bottom - EDGE_WIDTH, g.right, g.bottom, mPaint);
        }
        if (mDetectionInfo.leftEdge) {
            canvas.drawRect(g.left, g.top, g.left + EDGE_WIDTH, g.bottom, mPaint);
        }
        if (mDetectionInfo.rightEdge) {
            canvas.drawRect(g.right - EDGE_WIDTH, g.top, g.right, g.bottom, mPaint);
        }
        // The outline is stroked after the bars, so it sits on top of them.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(GUIDE_STROKE_WIDTH);
        canvas.drawRect(g, mPaint);

        if (mScanInstructions != null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mInstructionsColor);
            canvas.save();
            // Save and restore confine the rotation to the text, so the next drawing starts
            // unrotated.
            canvas.rotate(mRotation, g.centerX(), g.centerY());
            // The baseline sits one text height above the guide top; e.g. with a text size of 48,
            // it is 48 px above the guide.
            canvas.drawText(mScanInstructions, g.centerX(), g.top - mPaint.getTextSize(), mPaint);
            canvas.restore();
        }
    }
}
