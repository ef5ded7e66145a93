/*
 * Runs a camera screen that guides the user to line up a card and returns the recognised result to
 * the caller. onCreate reads colours, orientation and scan-frame options from the launching Intent
 * and locks the screen orientation. It then gets a CardScanner from the subclass's initCardScanner
 * and lets the subclass configure it before the preview layout is built around the scanner's
 * preview size. onResume resumes scanning on the preview's surface holder. The scanner then calls
 * back into onFirstFrame to build the overlay and guide frame, onEdgeUpdate and onTextUpdate to
 * refresh it, and onCardDetected to pack the Card and images into the result and finish. The guide
 * frame, frame orientation and last rotation are shared between the orientation code and the
 * overlay.
 */
package com.sensetime.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;

/**
 * 识别名片的activity，提供功能包括：
 * <p>
 * 1.引导用户对齐名片
 * <p>
 * 2.识别名片并解析为Card类
 * <p>
 * 3.返回Card类以及名片图片
 * <p>
 *
 * 识别到名片后，Extra中带有如下值：
 * <p>
 * {@link com.sensetime.card.CardActivity#EXTRA_SCAN_RESULT }
 * 名片内容，作为对象 {@link com.sensetime.card.Card} 返回
 * <p>
 *
 */

public abstract class CardActivity extends Activity {
    private static final int GUIDE_COLOR = 0xffffffff; //白色
    private final int BACKGROUND_COLOR = 0xbb000000;
    /**
     * Static, so every instance shares it and the most recent onCreate decides its value. It is
     * forced to 0 for vertical cards and otherwise clamped to the range -75 to 75.
     */
    public static int SCANRECTOFFSET = 0;

    private static final String TAG = CardActivity.class.getSimpleName();

    /**
     * Int extra holding a drawable resource id for a back button drawn over the preview; 0, the
     * default, means no button is added.
     */
    public static final String EXTRA_BACK_DRAWABLE_ID = "com.sensetime.card.backDrawable";
    /**
     * 扫描框颜色
     */
    public static final String EXTRA_SCAN_GUIDE_COLOR = "com.sensetime.card.guideColor";
    /**
     * 扫描页背景色
     */
    public static final String EXTRA_SCAN_BACKGROUND_COLOR = "com.sensetime.card.backgroundColor";
    /**
     * 扫描结果
     */
    public static final String EXTRA_SCAN_RESULT = "com.sensetime.card.scanResult";
    /**
     * 提示信息
     */
    public static final String EXTRA_SCAN_TIPS = "com.sensetime.card.scanTips";
    /**
     * 扫描框位置
     */
    public static final String EXTRA_SCAN_RECT_OFFSET = "com.sensetime.card.scanRectOffset";

    /**
     * Boolean extra; when true the activity is forced to portrait, the scan-rect offset is ignored
     * and the guide frame is laid out transposed.
     */
    public static final String EXTRA_SCAN_CARD_VERTICAL = "com.sensetime.card.vertical";

    /**
     * 名片图片数据，保存在byte[]中，Key值为EXTRA_CARD_IMAGE
     */
    public static final String EXTRA_CARD_IMAGE = "com.sensetime.card.image";

    /**
     * Read as a boolean request flag from the incoming Intent, and reused as the key for the JPEG
     * bytes of the rectified image in the result Intent.
     */
    public static final String EXTRA_CARD_IMAGE_RECTIFIED = "com.sensetime.card.rectifiedImage";

    public static final String EXTRA_CARD_IMAGE_FRONT_RECTIFIED = "com.sensetime.card.rectifiedImageFront";

    public static final String EXTRA_CARD_IMAGE_FRONT = "com.sensetime.card.imageFront";

    /**
     * Int extra holding one of the ORIENTATION_* values; it is ignored when a vertical card is
     * requested.
     */
    public static final String EXTRA_SCAN_ORIENTATION = "com.sensetime.card.orientation";

    /**
     * 识别到了一张名片，见{@link com.sensetime.card.CardActivity}
     */
    public static final int RESULT_CARD_INFO = Activity.RESULT_FIRST_USER;

    /**
     * 摄像头不可用
     */
    public static final int RESULT_CAMERA_NOT_AVAILABLE = Activity.RESULT_FIRST_USER + 1;

    /**
     * 识别器初始化失败
     */
    public static final int RESULT_RECOGNIZER_INIT_FAILED = Activity.RESULT_FIRST_USER + 2;

    public static final int RESULT_AUTHENTICATION_FAILED = Activity.RESULT_FIRST_USER + 3;

    /**
     * Half-width in degrees of the window around each right angle in doOrientationChange; for
     * example 80 lies inside 75..105 and snaps to 90, while 60 lies outside every window.
     */
    private static final int DEGREE_DELTA = 15;
    /**
     * onCreate maps LANDSCAPE_LEFT to SCREEN_ORIENTATION_LANDSCAPE, LANDSCAPE_RIGHT to
     * REVERSE_LANDSCAPE, PORTRAIT_UPSIDE_DOWN to REVERSE_PORTRAIT, and any other value to
     * PORTRAIT.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 2;
    static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 3;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 4;
    private boolean cardOrientationVertical = false;

    /**
     * Set only when createOverlayView returns an OverlayView; otherwise it stays null and every
     * guide, detection and text update below is skipped.
     */
    private View mOverlay;
    /**
     * 相机预览view
     */
    Preview mPreview;

    private FrameLayout mMainLayout;

    /**
     * 预览背景
     */
    FrameLayout mPreviewFrame;

    /**
     * 名片位置
     */
    private Rect mGuideFrame;
    /**
     * Degrees last applied by setDeviceDegrees; doOrientationChange redraws only when the new
     * snapped angle differs from this value.
     */
    private int mLastDegrees = 0;

    private CardScanner mCardScanner;

    /**
     * Starts from the Intent, is changed by doOrientationChange, and is checked against the
     * scanner's orientation in onFirstFrame.
     */
    private int mFrameOrientation;
    private int mGuideColor;
    private int mBackGroundColor;
    private int mBackDrawableID;
    private LinearLayout customOverlayLayout;

    public int getFrameOrientation() {
        return mFrameOrientation;
    }

    /**
     * Android vibrator pattern: wait 0 ms, vibrate 70 ms, pause 10 ms, vibrate 40 ms;
     * onCardDetected passes repeat index -1 so it plays once.
     */
    private static final long[] VIBRATE_PATTERN = { 0, 70, 10, 40 };


    /**
     * Any exception in setup is only logged. The activity stays open, and if the scanner or
     * preview was not created, restartPreview in onResume returns false and the activity finishes
     * with RESULT_CAMERA_NOT_AVAILABLE.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent clientData = getIntent();
        try {

            // Must run before setContentView, which is called later from setPreviewLayout; Android
            // rejects window features requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            mGuideFrame = new Rect();
            mBackGroundColor = getIntent().getIntExtra(EXTRA_SCAN_BACKGROUND_COLOR, BACKGROUND_COLOR);
            mGuideColor = getIntent().getIntExtra(EXTRA_SCAN_GUIDE_COLOR, GUIDE_COLOR);
            mBackDrawableID = getIntent().getIntExtra(EXTRA_BACK_DRAWABLE_ID, 0);
            cardOrientationVertical = getIntent().getBooleanExtra(EXTRA_SCAN_CARD_VERTICAL, false);

            if (cardOrientationVertical) {
                mFrameOrientation = ORIENTATION_PORTRAIT;
                //if user set card orientation as vertical, there is no need to use the scanRectOffset parameter
                SCANRECTOFFSET = 0;
            } else {
                mFrameOrientation = getIntent().getIntExtra(EXTRA_SCAN_ORIENTATION, ORIENTATION_PORTRAIT);
                SCANRECTOFFSET = getIntent().getIntExtra(EXTRA_SCAN_RECT_OFFSET, 0);
                // Clamps the offset, so 100 becomes 75 and -90 becomes -75.
                if (SCANRECTOFFSET > 75) {
                    SCANRECTOFFSET = 75;
                }

                if (SCANRECTOFFSET < -75) {
                    SCANRECTOFFSET = -75;
                }
            }

            // An unknown orientation value falls to portrait here, but mFrameOrientation keeps the
            // unknown value, and setPreviewLayout's default branch also treats it as portrait.
            switch (mFrameOrientation) {
                case ORIENTATION_LANDSCAPE_LEFT: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                }
                case ORIENTATION_PORTRAIT_UPSIDE_DOWN: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                }
                case ORIENTATION_LANDSCAPE_RIGHT: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                }
                default: {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                }
            }

            // The scanner must exist before the subclass hooks run, because they receive the same
            // Intent to configure it.
            mCardScanner = initCardScanner(this, mFrameOrientation, cardOrientationVertical);
            setRecognizeMode(clientData);
            setRecognizerFlag(clientData);

            // The preview size fields of the scanner are read in setPreviewLayout, so the layout
            // is built only after the scanner is prepared.
            mCardScanner.prepareScanner();

            setPreviewLayout();

            // With the display at ROTATION_0 this gives 90 + 0 = 90, which snaps to 90 degrees.
            // That sets mFrameOrientation to ORIENTATION_LANDSCAPE_LEFT and, because mLastDegrees
            // is 0, lays out the transposed guide frame and rotates the custom overlay by 270.
            if (cardOrientationVertical) {
                doOrientationChange(90);
            }
        } catch (Exception e) {
            // something really bad happened
            handleGeneralExceptionError(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the display awake and hides the status bar while the camera is scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // resumeScanning is re-run on every resume because onPause pauses the scanner.
        if (!restartPreview()) {
            Log.e(TAG, "无法打开摄像头");
            setResultAndFinish(RESULT_CAMERA_NOT_AVAILABLE, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers an onCreate that failed before the scanner was created.
        if (mCardScanner != null) {
            mCardScanner.pauseScanning();
        }
    }

    @Override
    protected void onDestroy() {
        mOverlay = null;
        // Ends the scanner before super.onDestroy and drops the reference, so a later callback
        // path that checks for null does not reach it.
        if (mCardScanner != null) {
            mCardScanner.endScanning();
            mCardScanner = null;
        }
        super.onDestroy();
        mPreview = null;
        mPreviewFrame = null;
    }

    /**
     * Returns false when either the preview or the scanner is missing; otherwise it returns
     * whatever the scanner reports for resuming on the preview's surface holder.
     */
    private boolean restartPreview() {
        if (mPreview != null && mCardScanner != null) {
            return mCardScanner.resumeScanning(mPreview.getSurfaceHolder());
        }

        return false;
    }


    private void handleGeneralExceptionError(Exception e) {
        Log.e("com.sensetime.card", "发生未知异常，请与我们联系 support.example", e);
    }

    /**
     * Subclasses may override this to supply their own overlay; only an OverlayView receives
     * guide, detection and text updates. Tips from EXTRA_SCAN_TIPS are applied only when present,
     * and the colours come from the Intent values read in onCreate.
     */
    protected View createOverlayView() {
            OverlayView defaultOverlay = new OverlayView(this, null);
            defaultOverlay.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            if (getIntent() != null) {
                String instructions = getIntent().getStringExtra(EXTRA_SCAN_TIPS);
                if (instructions != null) {
                    defaultOverlay.setScanInstructions(instructions);
                }
            }
            defaultOverlay.setGuideColor(mGuideColor);
            defaultOverlay.setScanBackGroundColor(mBackGroundColor);
            return defaultOverlay;
    }

    protected Rect getGuideFrame() {
        return mGuideFrame;
    }

    /**
     * Builds a black full-screen FrameLayout holding mPreviewFrame, which holds the Preview.
     * Overlays and the back button are added to mPreviewFrame later, in onFirstFrame.
     */
    private void setPreviewLayout() {
        //Set the main layout
        mMainLayout = new FrameLayout(this);
        mMainLayout.setBackgroundColor(0xff000000);//black
        mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        mPreviewFrame = new FrameLayout(this);
        mPreviewFrame.setId(FRAME_ID);
        RelativeLayout.LayoutParams frame_params;

        switch (mFrameOrientation) {
            case ORIENTATION_LANDSCAPE_LEFT:
            case ORIENTATION_LANDSCAPE_RIGHT: {
                // we have to swap the width/height values because the camera height/width are opposite to
                // the screen height/width in landscape
                mPreview = new Preview(this, null, mCardScanner.mPreviewHeight, mCardScanner.mPreviewWidth);
                break;
            }
            case ORIENTATION_PORTRAIT:
            case ORIENTATION_PORTRAIT_UPSIDE_DOWN:
            default: {
                // Portrait, upside-down portrait and unknown orientations use the scanner's width
                // and height as given.
                mPreview = new Preview(this, null, mCardScanner.mPreviewWidth, mCardScanner.mPreviewHeight);
                break;
            }
        }

        mPreview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));

        mPreviewFrame.addView(mPreview);
        frame_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        frame_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        frame_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mMainLayout.addView(mPreviewFrame, frame_params);
        setContentView(mMainLayout);
    }

    void resetPreviewFrame() {
        mPreviewFrame = new FrameLayout(this);
    }

    /**
     * Converts the display's Surface.ROTATION_* constant to degrees; any other value yields 0.
     */
    private int getRotationalOffset() {
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int rotationOffset = 0;
        if (rotation == Surface.ROTATION_0) {
            rotationOffset = 0;
        } else if (rotation == Surface.ROTATION_90) {
            rotationOffset = 90;
        } else if (rotation == Surface.ROTATION_180) {
            rotationOffset = 180;
        } else if (rotation == Surface.ROTATION_270) {
            rotationOffset = 270;
        }
        return rotationOffset;
    }

    /**
     * The orientation when the device orientation changes
     *
     * @param orientation The current device orientation.
     */
    private void doOrientationChange(int orientation) {
        // Negative values, such as an unknown device orientation, and calls before the scanner
        // exists are ignored.
        if (orientation < 0 || mCardScanner == null) {
            return;
        }
        //Convert the orientation from the accelerometer coordinates to the display coordinates
        orientation += getRotationalOffset();
        // Wraps sums past a full turn, for example 300 + 90 = 390 becomes 30. Exactly 360 stays
        // 360 and then falls in the portrait branch below.
        if (orientation > 360) {
            orientation -= 360;
        }

        int new_degrees = -1;
        int last_degrees = mLastDegrees;

        // Angles 0..14 and 346..360 snap to portrait (0). Inside 15..345, only the open windows
        // around 90, 180 and 270 (76..104, 166..194, 256..284) set new_degrees. Any other angle,
        // such as 45, leaves new_degrees at -1 and mFrameOrientation unchanged.
        if (orientation >= (0 + DEGREE_DELTA) && orientation <= (360 - DEGREE_DELTA)) {
            // these if checks can become slightly wider than a right angle if you want the guide to swap sides
            // (from the vertical to the horizontal) at a different angles.
            if (orientation > 90 - DEGREE_DELTA && orientation < 90 + DEGREE_DELTA) {
                new_degrees = 90;
                mFrameOrientation = ORIENTATION_LANDSCAPE_LEFT;
            } else if (orientation > 180 - DEGREE_DELTA && orientation < 180 + DEGREE_DELTA) {
                new_degrees = 180;
                mFrameOrientation = ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            } else if (orientation > 270 - DEGREE_DELTA && orientation < 270 + DEGREE_DELTA) {
                new_degrees = 270;
                mFrameOrientation = ORIENTATION_LANDSCAPE_RIGHT;
            }
        } else {
            new_degrees = 0;
            mFrameOrientation = ORIENTATION_PORTRAIT;
        }

        // do not rotate if we don't have the current orientation yet.
        if (new_degrees >= 0 && new_degrees != last_degrees) {
            setDeviceDegrees(new_degrees, true);
            // The custom overlay turns the other way for the side angles: 90 maps to 270 and 270
            // maps to 90, while 0 and 180 pass through unchanged.
            if (new_degrees == 90) {
                rotateCustomOverlay(270);
            } else if (new_degrees == 270) {
                rotateCustomOverlay(90);
            } else {
                rotateCustomOverlay(new_degrees);
            }
        }
    }

    /**
     * Updates the guide frame based on the orientation of the device.
     *
     * @param degrees    The new orientation to which the activity should be adjusted
     * @param setOrentation Whether the guide frame is laid out for the rotated orientation
     */

    private void setDeviceDegrees(int degrees, boolean setOrentation) {

        // Does nothing when the preview has no SurfaceView yet, in which case mLastDegrees is not
        // updated either.
        SurfaceView sv = mPreview.getSurfaceView();
        if (sv == null) {
            return;
        }
        if (setOrentation) {
            // For the rotated layout it asks for a landscape-right guide with height and width
            // swapped, then transposes the result below.
            mGuideFrame = mCardScanner.getGuideFrame(ORIENTATION_LANDSCAPE_RIGHT, sv.getHeight(), sv.getWidth());
        } else {
            mGuideFrame = mCardScanner.getGuideFrame(sv.getWidth(), sv.getHeight());
        }

        if (setOrentation) {
            // Swaps top with left and bottom with right. For example left 10, top 40, right 110,
            // bottom 90 becomes left 40, top 10, right 90, bottom 110, so the rect is turned to
            // fit the portrait surface.
            int tmp = mGuideFrame.top;
            mGuideFrame.top = mGuideFrame.left;
            mGuideFrame.left = tmp;
            tmp = mGuideFrame.bottom;
            mGuideFrame.bottom = mGuideFrame.right;
            mGuideFrame.right = tmp;
        }

        // Shifts the rect from surface coordinates into mPreviewFrame coordinates by adding the
        // SurfaceView's position in its parent.
        mGuideFrame.top += sv.getTop();
        mGuideFrame.bottom += sv.getTop();
        mGuideFrame.left += sv.getLeft();
        mGuideFrame.right += sv.getLeft();

        if (mOverlay instanceof OverlayView) {
            ((OverlayView) mOverlay).setGuideAndRotation(mGuideFrame, degrees);
        }
        mLastDegrees = degrees;
    }

    /**
     * A zero-duration RotateAnimation with fillAfter holds the layout at the given angle, pivoting
     * about its centre.
     */
    private void rotateCustomOverlay(float angle) {
        if (customOverlayLayout != null) {
            float pivotX = customOverlayLayout.getWidth()/2;
            float pivotY = customOverlayLayout.getHeight()/2;
            Animation an = new RotateAnimation(0, angle, pivotX, pivotY);
            an.setDuration(0);
            an.setRepeatCount(0);
            an.setFillAfter(true);
            customOverlayLayout.setAnimation(an);
        }
    }

    /**
     * View ids for the preview frame and the back button.
     */
    private static final int FRAME_ID = 1;
    private static final int BTN_BACK_ID = 2;

    /**
     * Called when the first frame is available from the camera.
     */
    void onFirstFrame(int orientation) {
        // Computes an initial guide frame in mPreviewFrame coordinates; it is recomputed by
        // setDeviceDegrees further down.
        SurfaceView sv = mPreview.getSurfaceView();
        mGuideFrame = mCardScanner.getGuideFrame(sv.getWidth(), sv.getHeight());
        mGuideFrame.top += sv.getTop();
        mGuideFrame.bottom += sv.getTop();
        mGuideFrame.left += sv.getLeft();
        mGuideFrame.right += sv.getLeft();

        // The overlay and back button are added only once; a later call reuses the existing
        // overlay.
        if (mOverlay == null) {
            View view = createOverlayView();
            if (view instanceof OverlayView) {
                mOverlay = view;
            }
            mPreviewFrame.addView(view);
            if (mBackDrawableID != 0) {
                ImageView mBackImage = new ImageView(this);
                mBackImage.setImageResource(mBackDrawableID);
                // The back button is a 50dp square with 20dp padding on its top and left. Clicking
                // it finishes without setting a result, so the caller receives Android's default
                // RESULT_CANCELED.
                int width = Util.dip2px(getApplicationContext(), 50);
                int pading = Util.dip2px     (getApplicationContext(), 20);
                mBackImage.setPadding(pading, pading, 0, 0);
                RelativeLayout.LayoutParams btn_params = new RelativeLayout.LayoutParams(width, width);
                btn_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                btn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mBackImage.setId(BTN_BACK_ID);
                mPreviewFrame.addView(mBackImage, btn_params);
                mBackImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        }

        // Tells the overlay where the camera image lies, using the SurfaceView's bounds in its
        // parent.
        if (mOverlay instanceof OverlayView) {
            ((OverlayView) mOverlay).setCameraPreviewRect(new Rect(sv.getLeft(), sv.getTop(), sv.getRight(),
                sv.getBottom()));
        }

        // Replaces the guide frame computed above, transposing it when a vertical card is
        // requested, and resets mLastDegrees to 0.
        setDeviceDegrees(0, cardOrientationVertical);

        // A mismatch is only logged; scanning continues.
        if (orientation != mFrameOrientation) {
            android.util.Log.wtf("com.sensetime.card", "the orientation of the scanner doesn't match the orientation of the activity");
        }

        // Pushes a fresh DetectionInfo so the overlay starts from a known edge state.
        DetectionInfo dInfo = new DetectionInfo();
        onEdgeUpdate(dInfo);
    }

    /**
     * Called as the edges of the card are detected.
     */
    void onEdgeUpdate(final DetectionInfo dInfo) {
        /*此处仅绘制边框*/
        //在main上执行
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOverlay instanceof OverlayView) {
                    ((OverlayView) mOverlay).setDetectionInfo(dInfo);
                }
            }
        });
    }

    /**
     * Like onEdgeUpdate, it posts the instruction text and colour to the overlay on the UI thread.
     */
    public void onTextUpdate(final String text, final int textColor) {
        //在main上执行
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOverlay instanceof OverlayView) {
                    ((OverlayView) mOverlay).updateScanInstructions(text, textColor);
                }
            }
        });
    }

    /**
     * Hook for subclasses to restart frame processing; the boolean result of resumeScanning is
     * ignored here.
     */
    protected void resumeScanning() {
        //开启后会不停从相机获取图片计算
        mCardScanner.resumeScanning(mPreview.getSurfaceHolder());
    }

    protected void pauseScanning() {
        //停止从相机取值
        mCardScanner.pauseScanning();
    }


    /**
     * 识别到名片后调用
     *
     * @param card 名片信息，描述为一个Card对象
     * @param cardImage 名片图片
     */
    public void onCardDetected(Card card, Bitmap cardImage) {
        // Passes null for the rectified and front images, which are then left out of the result.
        onCardDetected(card, cardImage, null);
    }

    public void onCardDetected(Card card, Bitmap cardImage, Bitmap oriCardImage) {
        onCardDetected(card, cardImage, oriCardImage, null);
    }

    /**
     * Vibrates, pauses scanning, fills a result Intent with the requested images, the face image
     * and the Card, then finishes with RESULT_CARD_INFO.
     */
    public void onCardDetected(Card card, Bitmap cardImage, Bitmap oriCardImage, Bitmap frontImage) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        } catch (SecurityException e) {
            Log.e("com.sensetime.card", "无法使用Vibrator，请在manifest中添加 <uses-permission android:name=\"android.permission.VIBRATE\" />");
        } catch (Exception e) {
            Log.w("com.sensetime.card", "vibrate error:", e);
            // ignore any other error
        }

        // Stops further frames from being processed while the result is assembled and the activity
        // finishes.
        mCardScanner.pauseScanning();

        Intent returnIntent = new Intent();
        if (getIntent() != null) {
            //名片图片
            if (getIntent().getBooleanExtra(EXTRA_CARD_IMAGE, false)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                cardImage = cardImage.copy(cardImage.getConfig(), true);
                cardImage.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] b = bos.toByteArray();
                returnIntent.putExtra(EXTRA_CARD_IMAGE, b);
            }
            //矫正后的名片图片
            if (getIntent().getBooleanExtra(EXTRA_CARD_IMAGE_RECTIFIED, false) && oriCardImage != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                oriCardImage.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] b = bos.toByteArray();
                returnIntent.putExtra(EXTRA_CARD_IMAGE_RECTIFIED, b);
            }
        }
        //名片正面人脸图片
        if (frontImage != null) {
            onFaceDetected(returnIntent, frontImage);
        }
        returnIntent.putExtra(EXTRA_SCAN_RESULT, card);
        setResultAndFinish(RESULT_CARD_INFO, returnIntent);
    }

    /**
     * 检测到名片上人脸，名片正面扫描时调用
     */
    protected abstract void onFaceDetected(Intent returnIntent, Bitmap faceBitmap);

    /**
     * 设置识别模式
     */
    protected abstract void setRecognizeMode(Intent clientData);

    /**
     * 设置识别器标志
     */
    protected abstract void setRecognizerFlag(Intent clientData);

    /**
     * 返回名片扫描器
     */
    protected CardScanner getCardScanner() {
        return mCardScanner;
    }

    /**
     * 根据界面方向，横竖方向检测
     */
    abstract protected CardScanner initCardScanner(CardActivity activity, int orientation, boolean cardOrientationVertical);

    /**
     * setResult is called before finish so the caller receives the code; returnIntent may be null,
     * as on camera failure.
     */
    void setResultAndFinish(int resultCode, Intent returnIntent) {
        setResult(resultCode, returnIntent);
        finish();
    }
}
