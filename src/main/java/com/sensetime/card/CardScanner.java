/*
 * Drives a back-facing camera preview and feeds each frame to a card recognizer, reporting the
 * first result that passes a repeat check to the owning activity. The constructor builds the
 * recognizer on a background thread and puts it into a pool. prepareScanner connects and
 * configures the camera, and resumeScanning allocates one preview buffer, creates a single-thread
 * executor and a checker, and starts the preview once the surface exists. onPreviewFrame borrows a
 * recognizer and queues one task per frame: the task crops and rotates the guide-frame region,
 * recognizes it, double-checks it, and then returns both the buffer and the recognizer. A
 * successful check shuts the executor down, so pauseScanning drops it and the next resume builds a
 * fresh one.
 */
package com.sensetime.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.util.TimingLogger;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.sensetime.bankcard.BankCardActivity;
import com.sensetime.idcard.IDCardActivity;
import com.sensetime.idcard.IDCardRecognizer;
import com.sensetime.service.STService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 该类提供抽象的扫描动作<br/>
 * 由子类提供特定卡片的识别器及识别结果的校验
 * 
 */
@SuppressWarnings("deprecation")
public abstract class CardScanner implements Camera.PreviewCallback, Camera.AutoFocusCallback, SurfaceHolder.Callback, CardRecognizer.RecognizeListener {
	private static final String TAG = CardScanner.class.getSimpleName();
	
	private static final int MAX_RECOGNIZE_THREAD = 3;
	
	/**
	 * The retry loop in connectToCamera runs for up to this many milliseconds, sleeping
	 * CAMERA_CONNECT_RETRY_INTERVAL after each RuntimeException, so there are roughly four
	 * attempts when the camera is busy.
	 */
	private static final int  CAMERA_CONNECT_TIMEOUT			= 200;								// Max allowed duration to check for connected camera
	private static final int  CAMERA_CONNECT_RETRY_INTERVAL		= 50;									// Interval at which to retry connecting to camera
	private boolean           mSuppressScan                     = false;
	
	/**
	 * These sizes set the detectedBitmap dimensions and the portrait target box in getGuideFrame;
	 * landscape orientations replace them with 202x321.
	 */
	static final int      BANK_CARD_TARGET_WIDTH     = 428;                                   // Bank Card ISO standardized dimension
	static final int      BANK_CARD_TARGET_HEIGHT    = 270;                                   // Bank Card ISO standardized dimension

    /**
     * Most call sites use get() directly, so the activity must outlive scanning.
     */
    protected WeakReference<CardActivity> mScanActivityRef;

	private Bitmap detectedBitmap;

	/**
	 * These defaults are overwritten by findBestPreviewSize; they then size the preview buffer and
	 * tell the NV21 conversion the frame dimensions.
	 */
	int mPreviewWidth = 1280;     // default preview frame width
	int mPreviewHeight = 960;    // default preview frame height
	/**
	 * This is an orientation code, not degrees: onPreviewFrame turns it into 90 * code % 360, so a
	 * code of 3 gives 270. It is refreshed from the activity on the first preview frame.
	 */
	private int mFrameOrientation;

    /**
     * The first-frame flag and timestamp give shallStartAutoFocus a reference point for delaying
     * the first autofocus when continuous focus is on.
     */
    private boolean mFirstPreviewFrame = true;
    private long mFirstPreviewFrameAt = 0;
    private long captureStart;
    /**
     * A value of 0 means no autofocus has been triggered since the last prepareScanner call.
     */
    private long 		 mAutoFocusStartedAt      = 0;                          // used to know if auto-focus is taking too long
    private long 		 mAutoFocusCompletedAt    = 0;                          // used to know when auto-focus finished without exception
    private int       mCameraId;
    private Camera mCamera = null;
    /**
     * resumeScanning allocates a single buffer, so the camera can deliver a new frame only after
     * the previous one has been handed back with addCallbackBuffer.
     */
    private byte[][]    mPreviewBuffer;		// these are the buffers we give to Camera to fill with preview data
    /**
     * Sensor mounting angle from CameraInfo; a value of 270 adds an extra rotation to each cropped
     * bitmap in onPreviewFrame.
     */
    private int 	cameraInfoOrientation;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; resumeScanning starts the preview
	 * itself only when this is true.
	 */
	private boolean isSurfaceValid = false;
    /**
     * isFMCVEnabled records that continuous-video focus was selected at setup. isFMCVActive turns
     * true once the camera reports focus movement.
     */
    private boolean isFMCVEnabled = false;  // Focus Mode Continuous Video
    private boolean cardOrientationVertical = false;
    private boolean isFMCVActive = false;
    
    /**
     * recognizers holds every recognizer that was built. availableRecognizers is the pool that
     * frames borrow from and give back to.
     */
    protected List<CardRecognizer> recognizers;
    protected Stack<CardRecognizer> availableRecognizers;
    
    protected final int recognizerNumber = 1;
    /**
     * The init thread holds this monitor while building and calls notifyAll on it once
     * isRecognizersInit is set.
     */
    protected Object recognizersInitSignal = new Object();
    protected boolean isRecognizersInit = false;
    /**
     * A single-thread pool, so frame tasks run one at a time in arrival order. After it is shut
     * down it counts as finished for this scan session.
     */
    private ExecutorService executor;
    CardDoubleChecker checker;

    /**
     * Subclasses decide when a recognized card is stable enough to report. The caller supplies the
     * text list that checkForField accumulates into.
     */
    public abstract class CardDoubleChecker {

        protected CardDoubleChecker() {}

        /**
         * Appends the field and returns true once the list holds it at least twice. With an empty
         * list, the first call with "A" returns false and the second returns true. The list only
         * grows.
         */
        protected boolean checkForField(List<String> textList, String field) {
            textList.add(field);
            if (Collections.frequency(textList, field) >= 2) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Runs while the checker's monitor is held. Returning true makes onPreviewFrame shut the
         * executor down and report this card.
         */
        protected abstract boolean doubleCheck(Card scannedCard);
    }

	/**
	 * 对象构造时启动识别器初始化线程
	 * @param scanActivity
	 */
	protected CardScanner(CardActivity scanActivity, int currentFrameOrientation, boolean cardOrientationVertical) {
		// The constructor records orientation settings and empty recognizer collections, then
		// starts initialization on a separate thread so camera setup is not blocked.
		mScanActivityRef = new WeakReference<CardActivity>(scanActivity);
		mFrameOrientation = currentFrameOrientation;
        this.cardOrientationVertical = cardOrientationVertical;
        availableRecognizers = new Stack<>();

        recognizers = new ArrayList<>();
        Thread recognizersInitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (recognizersInitSignal) {

                    try {
                        // A failed init finishes the activity with RESULT_RECOGNIZER_INIT_FAILED,
                        // but the code below still runs, so the pool is simply left empty.
                        CardRecognizer cardRecognizer = initRecognizer(mScanActivityRef.get());
                        cardRecognizer.recognizeListener = CardScanner.this;
                        recognizers.add(cardRecognizer);
                    } catch (RecognizerInitFailException e) {
                        e.printStackTrace();
                        if (mScanActivityRef.get() != null) {
                            mScanActivityRef.get().setResultAndFinish(CardActivity.RESULT_RECOGNIZER_INIT_FAILED, null);
                        }
                    }

                    // Set on success and failure alike. From then on onPreviewFrame no longer
                    // returns the buffer for frames that have no task.
                    isRecognizersInit = true;
					recognizersInitSignal.notifyAll();

                    // The pool is filled only after the flag is set. Until then getRecognizer
                    // returns null and frames are skipped.
                    availableRecognizers.addAll(recognizers);
				}
			}
		});

        recognizersInitThread.start();

        //启动云融合
        STService stService = STService.getInstance(null);
        // Asks the service to activate in the background when it is not yet activated; the frame
        // tasks check isActivated again before reporting a card.
        if (!stService.isActivated()) {
            stService.activateInBackground();
        }
    }

    void createExecutor(){
	    // A new executor is needed after each successful recognition, because that path shuts the
	    // previous one down.
	    executor = Executors.newFixedThreadPool(1);
    }
	
	/**
	 * 提供扫描前的准备工作
	 * 
	 */
	@SuppressLint("NewApi")
	void prepareScanner() {
		// These resets run on every prepare, so autofocus timing starts over even when the camera
		// is already connected.
		mFirstPreviewFrame = true;
		mAutoFocusStartedAt = 0;
		mAutoFocusCompletedAt = 0;

        // When a camera is already held, its configuration is kept and only the bitmap step below
        // runs.
        if (mCamera == null) { // camera should be connected within onResume()
            // Returns null when no back camera opens within the timeout. Callers then see mCamera
            // == null and resumeScanning returns false.
            mCamera = connectToCamera(CAMERA_CONNECT_RETRY_INTERVAL, CAMERA_CONNECT_TIMEOUT);

            if (mCamera == null) {
                // no camera could be connected within the timeout, so we return early.
                return;
            }

            // it is also entirely possible that there is no camera on the device
            try {
                // Probes the camera: a RuntimeException here means the device has no usable
                // camera, so it is released and prepare stops.
                mCamera.getParameters();
            } catch (java.lang.RuntimeException e) {
                mCamera.release();
                mCamera = null;
                return; // no usable camera exists
            }

            // get the camera orientation info
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Reads the sensor orientation for the selected camera id. connectToCamera stored that
            // id while opening the camera.
            Camera.getCameraInfo(mCameraId, cameraInfo);
            cameraInfoOrientation = cameraInfo.orientation;

            Util.setCameraDisplayOrientation(mScanActivityRef.get(), mCameraId, mCamera);
            Camera.Parameters parameters = mCamera.getParameters();
            try {
                // Uses reflection to check that the focus-move callback API exists. Without it,
                // either catch falls back to FOCUS_MODE_AUTO and isFMCVEnabled stays false.
                Class moveCallbackClass = Class.forName("android.hardware.Camera$AutoFocusMoveCallback");
                mCamera.getClass().getMethod("setAutoFocusMoveCallback", moveCallbackClass);

                // The first focus-movement report marks continuous focus as working, which moves
                // the first autofocus delay in shallStartAutoFocus from 200 ms to 1000 ms.
                mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                    @Override
                    public void onAutoFocusMoving(boolean start, Camera mCamera) {
                        if (!isFMCVActive) {
                            isFMCVActive = true;
                        }
                    }
                });

                // turn on the Focus Mode as first priority
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    // isFMCVEnabled is set only when continuous-video mode is supported.
                    // makePreviewGo then skips the immediate autofocus.
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    isFMCVEnabled = true;
                } else {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            } catch (NoSuchMethodException ex) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } catch (ClassNotFoundException e) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // The chosen size replaces the default preview dimensions, and it must match the
            // buffer size and conversion in the later steps.
            Camera.Size bestSize = findBestPreviewSize();

            mPreviewWidth = bestSize.width;
            mPreviewHeight = bestSize.height;

            parameters.setPreviewSize(bestSize.width, bestSize.height);
            mCamera.setParameters(parameters);
        }

		// The bitmap is created once, at the fixed target size, and survives pause and resume.
		if (detectedBitmap == null) {
			// create the bitmap depending on the size of the preview window and the video buffer
			detectedBitmap = Bitmap.createBitmap(BANK_CARD_TARGET_WIDTH, BANK_CARD_TARGET_HEIGHT, Bitmap.Config.ARGB_8888);
		}
	}

    /**
     * Scores each supported size as (1 + |1 - aspect ratio against the screen|) * (1 + |1 -
     * width/1920|) and keeps the lowest. On a 1920x1080 landscape screen, 1920x1080 scores 1*1 =
     * 1, while 1280x960 scores 1.25 * 1.333 ≈ 1.67. Returns null when the list is empty or every
     * size is 1640 wide.
     */
    private Camera.Size findBestPreviewSize() {

        Camera.Parameters cameraParams = mCamera.getParameters();
        List<Camera.Size> deviceSizes = cameraParams.getSupportedPreviewSizes();
        Camera.Size bestSize = null;

        // The activity reference is read without a null check here, so it must still be alive
        // while the camera is being prepared.
        WindowManager windowManager = (WindowManager) mScanActivityRef.get().getApplicationContext().
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenResolution;
        // For a portrait frame or a vertical card the screen dimensions are swapped, so they are
        // compared against the camera's landscape-oriented sizes.
        if (mFrameOrientation == CardActivity.ORIENTATION_PORTRAIT | cardOrientationVertical) {
            screenResolution = new Point(display.getHeight(), display.getWidth());
        } else {
            screenResolution = new Point(display.getWidth(), display.getHeight());
        }

        if (deviceSizes != null && deviceSizes.size() > 0) {

            double maxDis = java.lang.Double.MAX_VALUE;

            for (Camera.Size psize : deviceSizes) {

                //跳过宽度为1640的预览尺寸
                if (psize.width == 1640) {
                    continue;
                }

                // This is the preview aspect ratio divided by the screen aspect ratio; 1.0 means
                // an exact match.
                double ssizeRatio = (double) (psize.width * screenResolution.y) / (psize.height * screenResolution.x);
                double wssizeRat = 1 + Math.abs(1 - ssizeRatio);
                // Adds a penalty for distance from a 1920-pixel width, so among sizes with equal
                // aspect ratios the one nearest 1920 wins.
                double wssize = 1 + Math.abs(1 - psize.width / 1920.0);
                double diff = wssizeRat * wssize;
                if (diff < maxDis) {
                    maxDis = diff;
                    bestSize = psize;
                }
            }
        }

        return bestSize;
    }

    /**
	 * 提供扫描前的最后准备工作，并执行扫描动作
	 * 
	 * @param mHolder
	 *            显示扫描预览图的容器
	 * @return 是否成功连接摄像头并开始扫描
	 */
	boolean resumeScanning(SurfaceHolder mHolder) {
		// Resuming may reconnect the camera. If that fails, nothing else is allocated and false is
		// returned.
		if (mCamera == null) {
			prepareScanner();
		}

		if (mCamera == null) {
			return false;
		}
		
		assert mHolder != null;

        // The executor and checker are created together, so a fresh session also gets fresh
        // duplicate-tracking state.
        if (executor == null) {
            createExecutor();
            checker = initDoubleChecker();
        }

        // Allocate the preview callback buffers
        if (mPreviewBuffer == null) {
            int format = ImageFormat.NV21;
            Camera.Parameters params = mCamera.getParameters();
            // The camera's actual preview format replaces the NV21 default before the buffer is
            // sized.
            format = params.getPreviewFormat();

            int bits_per_pixel = ImageFormat.getBitsPerPixel(format);
            // Integer division: NV21 has 12 bits per pixel, giving 1 byte, so a 1280x960 preview
            // gets a buffer of 1280*960*1*3 = 3,686,400 bytes.
            int bytes_per_pixel = bits_per_pixel / 8;
            int buffer_size = mPreviewWidth * mPreviewHeight * bytes_per_pixel * 3;
            mPreviewBuffer = new byte[1][buffer_size];
            // Only one buffer is queued, so at most one frame is in flight at a time.
            for (int i = 0; i < 1; i++) {
                mCamera.addCallbackBuffer(mPreviewBuffer[i]);
            }
        }
        // Registering for surface callbacks lets surfaceCreated start the preview later if the
        // surface does not exist yet.
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Frames arrive only through the queued buffer, and onPreviewFrame must hand it back with
        // addCallbackBuffer.
        mCamera.setPreviewCallbackWithBuffer(this);
        // When the surface already exists, surfaceCreated will not fire again, so the preview is
        // started here.
        if (isSurfaceValid) {
            makePreviewGo(mHolder);
        }

        captureStart = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * 中断扫描，但可以恢复
     *
     * 释放资源的重要函数，详情可参见Camera类
	 */
	public void pauseScanning() {
	    // Stops the preview and releases the camera. Clearing mPreviewBuffer makes the next resume
	    // allocate a buffer for the new camera.
	    if (mCamera != null) {

            // before pausing or releasing the camera, stop the preview that we started in resumePreview()
            try {
                mCamera.stopPreview();

                // Detaches the surface before release; an IOException is only logged so that
                // release still happens.
                mCamera.setPreviewDisplay(null);
            } catch (IOException e) {
                // for now, just log the fact that we hit this exception
                Log.e("com.sensetime.card", "stopPreview error:", e);
            }

            mCamera.setPreviewCallback(null);
            mCamera.release();
            mPreviewBuffer = null;
            mCamera = null;
        }

        // 识别成功后执行器已关闭，下次恢复扫描时需重新创建
	    if (executor != null) {
	        if (executor.isShutdown()) {
                executor = null;
                checker = null;
            }
        }

	}
	
	/**
	 * 终止扫描，充分释放资源，无法恢复
	 */
	public void endScanning() {
	    // endScanning goes further than pauseScanning: it also shuts down a live executor, so any
	    // queued frame tasks skip their work.
	    if (mCamera != null) {
	        pauseScanning();
	    }

	    if (executor != null) {
	        executor.shutdown();
	    }
	    
	    if (mPreviewBuffer != null) {
	        mPreviewBuffer = null;
	    }
	}
	
	/**
	 * 使之前设置设备开启预览
	 * 
	 * @param holder
	 * @return
	 */
	private boolean makePreviewGo(SurfaceHolder holder) {
		assert holder != null;
		assert holder.getSurface() != null;
        // Resetting the flag makes the next frame re-read the orientation and restart the timing
        // used by shallStartAutoFocus.
        mFirstPreviewFrame = true;

        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("com.sensetime.card", "setPreviewDisplay error: ", e);
            return false; // early return if we could not connect to the preview display
        }

        try {
            mCamera.startPreview();

            // Use FocusMode Continuous Video if possible on first run, and then only try AutoFocus
            // again after first preview frame is called
            if (!isFMCVEnabled) {
                // Without continuous focus, autofocus starts right away. With it, onPreviewFrame
                // starts autofocus later according to shallStartAutoFocus.
                triggerAutoFocus();
            }
            return true;
        } catch (java.lang.RuntimeException ee) {
            Log.e("com.sensetime.card", "startPreview error:", ee);
        }

        return false;
    }
	
	/**
	 * 利用底层相关函数连接摄像头
	 * 
	 * @param retryDelay
	 * @param maxConnectionWait
	 * @return
	 */
	private Camera connectToCamera(int retryDelay, int maxConnectionWait) {
		// Tries cameras in index order and opens the first back-facing one, recording its id in
		// mCameraId for prepareScanner.
		long start = System.currentTimeMillis();
		
		do {
			try {
                int cameraCount = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraId;

                for (cameraId = 0; cameraId < cameraCount; cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        mCameraId = cameraId;
                        return Camera.open(mCameraId);
                    }
                }
            } catch (RuntimeException e) {
                try {
                    // camera might not be available if being used by another app
                    Log.w("com.sensetime.card", String.format("暂时无法启用摄像头，等待%d毫秒后重试...", retryDelay));
                    // Only a RuntimeException, such as a busy camera, causes a wait before
                    // retrying. An iteration that finds no back camera loops again straight away.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException interruptedException) {
                    Log.e("com.sensetime.card", "等待启用摄像头过程中出现异常", interruptedException);
                }
            } catch (Exception e) {
                Log.e("com.sensetime.card", "发生了未知错误，请与我们联系 vendor.example", e);
                return null;
            }
		} while (System.currentTimeMillis() - start < maxConnectionWait);
		
		// The timeout ran out without a camera being opened.
		return null;
	}

	/**
	 * 获取自定义识别框的尺寸及位置
	 *
     * cache guideFrameMap to avoid redundant Rect instantiation
     *
	 * @return 识别框(坐标系以预览帧左上角为坐标原点，水平向右为X轴的正方向，竖直向下为Y轴的正方向)
     */
    private Map<String, Rect> guideFrameMap = new HashMap<>();

    /**
     * Rects are cached per orientation and size key. Portrait example with width 960 and height
     * 1280: the sample height is 640, the insets are 26/480 and 185/640, giving left ≈ 52 and a
     * raw top inset ≈ 370 (then reduced by SCANRECTOFFSET percent), right ≈ 908, and a height of
     * 540.
     */
    Rect getGuideFrame(int orientation, int preview_width, int preview_height) {
        String key_str = String.format(Locale.US, "%d_%d_%d", orientation, preview_width, preview_height);
        if (guideFrameMap.get(key_str) == null) {
            Rect r = new Rect();

            int kBankCardTargetWidth = BANK_CARD_TARGET_WIDTH;
            int kBankCardTargetHeight = BANK_CARD_TARGET_HEIGHT;

            // Landscape orientations use a different target box, 202 wide by 321 high, in place of
            // the card size.
            switch (orientation) {
                case CardActivity.ORIENTATION_LANDSCAPE_RIGHT:
                case CardActivity.ORIENTATION_LANDSCAPE_LEFT:
                    kBankCardTargetWidth = 202;
                    kBankCardTargetHeight = 321;
                    break;
            }

            final int kSampleWidth = 480;
            // Scales the preview to a 480-wide sample, so the insets are computed as fractions of
            // the sample and then applied to the real preview size.
            final int kSampleHeight = (int) ((float) kSampleWidth / preview_width * preview_height);

            final int kPortraitVerticalInset = (kSampleHeight - kBankCardTargetHeight) / 2;
            final float kPortraitVerticalPercentInset = (float) kPortraitVerticalInset / kSampleHeight;
            final int kPortraitHorizontalInset = (kSampleWidth - kBankCardTargetWidth) / 2;
            final float kPortraitHorizontalPercentInset = (float) kPortraitHorizontalInset / kSampleWidth;

            // In landscape the sample's width and height swap roles before the insets are taken.
            final int kLandscapeSampleWidth = kSampleHeight;
            final int kLandscapeSampleHeight = kSampleWidth;

            final int kLandscapeVerticalInset = (kLandscapeSampleHeight - kBankCardTargetHeight) / 2;
            final float kLandscapeVerticalPercentInset = (float) kLandscapeVerticalInset / kLandscapeSampleHeight;
            final int kLandscapeHorizontalInset = (kLandscapeSampleWidth - kBankCardTargetWidth) / 2;
            final float kLandscapeHorizontalPercentInset = (float) kLandscapeHorizontalInset / kLandscapeSampleWidth;

            float inset_w, inset_h;
            switch (orientation) {
                case CardActivity.ORIENTATION_LANDSCAPE_RIGHT:
                case CardActivity.ORIENTATION_LANDSCAPE_LEFT:
                    // The landscape vertical fraction is applied to the preview width and the
                    // horizontal fraction to its height. For 1280x960 both come to about 210.
                    inset_w = (kLandscapeVerticalPercentInset * preview_width);
                    inset_h = (kLandscapeHorizontalPercentInset * preview_height);

                    r.left = (int) inset_w;
                    r.top = (int) (inset_h);
                    break;

                default:
                    inset_w = (kPortraitHorizontalPercentInset * preview_width);
                    inset_h = (kPortraitVerticalPercentInset * preview_height);

                    r.left = (int) (inset_w);
                    // Only the portrait top is pulled up by SCANRECTOFFSET percent. The bottom
                    // below keeps the full height, so the box moves up without shrinking.
                    r.top = (int) (inset_h * (100 - CardActivity.SCANRECTOFFSET) / 100f);
                    break;
            }
            // The right and bottom edges are derived from the insets, so the box is centred
            // horizontally.
            r.right = r.left + (int) (preview_width - 2 * inset_w);
            r.bottom = r.top + (int) (preview_height - 2 * inset_h);

            guideFrameMap.put(key_str, r);    // put into map
        }
        Rect rect = guideFrameMap.get(key_str);
        // A copy is returned so that callers can change it without corrupting the cached Rect.
        return new Rect(rect);
    }

    Rect getGuideFrame() {
        switch (mFrameOrientation) {
            case CardActivity.ORIENTATION_LANDSCAPE_RIGHT:
            case CardActivity.ORIENTATION_LANDSCAPE_LEFT:
                return getGuideFrame(mFrameOrientation, mPreviewWidth, mPreviewHeight);
            default:
                // Portrait passes height and width swapped, so the box is computed in rotated
                // frame coordinates.
                return getGuideFrame(mFrameOrientation, mPreviewHeight, mPreviewWidth);
        }
    }

    Rect getGuideFrame(int preview_width, int preview_height) {
        return getGuideFrame(mFrameOrientation, preview_width, preview_height);
    }

	/**
	 * 根据设备的方向确定识别方向
	 * 
	 * @param orientation
	 */
	void setDeviceOrientation(int orientation) {
		mFrameOrientation = orientation;
	}

    /**
     * The preview starts only when the camera is already connected. Otherwise isSurfaceValid stays
     * false and resumeScanning will not start it.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            isSurfaceValid = true;
            mScanActivityRef.get().onFirstFrame(mFrameOrientation);

			makePreviewGo(holder);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (mCamera != null) {
            // On a size or format change the activity resets its preview frame and the preview is
            // restarted on the same holder.
            mScanActivityRef.get().resetPreviewFrame();
            mScanActivityRef.get().onFirstFrame(mFrameOrientation);
            makePreviewGo(holder);
        }
    }

    public void surfaceDestroyed (SurfaceHolder holder){
        if (mCamera != null) {
            try {
                // Only the preview is stopped; the camera stays held until pauseScanning releases
                // it.
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e("com.sensetime.card", "stopPreview error:", e);
            }
        }
		isSurfaceValid = false;
    }

    //需要在同步下使用
    private CardRecognizer getRecognizer() {

	    // An empty pool means initialization is unfinished, failed, or the recognizer is busy with
	    // an earlier frame, and the frame gets no task.
	    if (availableRecognizers.isEmpty()) {
	        return null;
        }
        return availableRecognizers.pop();
    }

    //需要在同步下使用
    private void releaseRecognizer(CardRecognizer recognizer) {
        // Pushing the recognizer back makes it available to the next preview frame.
        availableRecognizers.push(recognizer);
    }
    
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // The frame count and buffer state are untouched when no data arrives.
        if (data == null) {
            return;
        }

        // The autofocus check runs on every frame, because frames are this code's only clock.
        if (shallStartAutoFocus()) {
            triggerAutoFocus();
        }

        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;
            mFirstPreviewFrameAt = System.currentTimeMillis();

            // The orientation used for cropping is taken from the activity once per preview start.
            mFrameOrientation = mScanActivityRef.get().getFrameOrientation();
        }

        final CardRecognizer recognizer;
        recognizer = getRecognizer();

        if (executor != null) {
            // A frame is queued only when the executor is live and a recognizer was borrowed. The
            // task owns both the buffer and the recognizer until it hands them back.
            if (!executor.isShutdown() && recognizer != null) {

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Re-checked inside the task because a success or endScanning may have
                            // shut the executor down while this task was queued.
                            if (executor!= null && !executor.isShutdown()) {

                                // Captured locally because pauseScanning can null the field while
                                // this task runs.
                                ExecutorService thisExecutor = executor;

                                Card card;
                                // For example, orientation code 1 gives 90 and code 4 wraps to 0.
                                int rotateDegree = 90 * mFrameOrientation;
                                rotateDegree = rotateDegree % 360;

                                Rect detectRect = getGuideFrame();
                                final Rect rectIn = new Rect();
                                int padding = 0;
                                // Grows the guide box by its smaller margin on every side. With
                                // left 52 and top 370 the padding is 52, so rectIn starts at x 0
                                // and y 318.
                                padding = Math.min(detectRect.left, detectRect.top);

                                rectIn.left = detectRect.left - padding;
                                rectIn.right = detectRect.right + padding;
                                rectIn.top = detectRect.top - padding;
                                rectIn.bottom = detectRect.bottom + padding;

                                // Records split times for the conversion and recognition steps.
                                TimingLogger timings = new TimingLogger("STTiming", "onPreviewFrame new thread");
                                Bitmap cropedBitmap = null;


                                // The executor's monitor serializes the conversion, and the
                                // shutdown check stops new work after a card has been reported.
                                synchronized(thisExecutor) {
                                    timings.addSplit("synchronized waiting for NV21ToRGBABitmap");
                                    if (!thisExecutor.isShutdown()) {
                                        cropedBitmap = Util.NV21ToRGBABitmap(data, mPreviewWidth, mPreviewHeight, rotateDegree, rectIn, mScanActivityRef.get().getApplicationContext());
                                        // Fixes up the cropped image: 270 for a vertical card on a
                                        // 270-degree sensor, 90 for a vertical card otherwise, and
                                        // 180 for a horizontal card on a 270-degree sensor.
                                        if (cameraInfoOrientation == 270 && cardOrientationVertical) {
                                            cropedBitmap = Util.rotateBitmapByDegree(cropedBitmap, 270);
                                        } else if (cardOrientationVertical) {
                                            cropedBitmap = Util.rotateBitmapByDegree(cropedBitmap, 90);
                                        } else if (cameraInfoOrientation == 270) {
                                            cropedBitmap = Util.rotateBitmapByDegree(cropedBitmap, 180);
                                        }
                                    }
                                }

                                // Captured once so that the whole task uses the same checker even
                                // if pauseScanning clears the field.
                                CardDoubleChecker thisChecker = checker;

                                timings.addSplit("NV21ToRGBABitmap");

                                //cloud function
                                STService stService = STService.getInstance(null);

                                // The activation state is read before recognition, and
                                // verifyConnect is tried only after a card passes the check.
                                boolean isRealtimeCheckSuccess = stService.isActivated();

                                // A null bitmap means the conversion was skipped because the
                                // executor had already been shut down.
                                if (cropedBitmap != null && !thisExecutor.isShutdown()) {

                                    card = onRecognize(recognizer, detectRect, rectIn, cropedBitmap, cardOrientationVertical);

                                    timings.addSplit("recognizeCard");

                                    // Frames with no recognized card just fall through to
                                    // returning the buffer and the recognizer.
                                    if (card == null) {
                                    } else if (thisChecker != null) {
                                        synchronized (thisChecker) {
                                            if (!thisExecutor.isShutdown() && thisChecker.doubleCheck(card)) {
                                                // Shutting down inside the checker lock lets only
                                                // the first double-checked card be reported. Later
                                                // queued tasks see isShutdown and skip, and
                                                // pauseScanning then drops this executor so
                                                // resumeScanning builds a new one.
                                                thisExecutor.shutdown();

                                                // The ID card path also passes the recognizer's face
                                                // image, so the recognizer must be an
                                                // IDCardRecognizer here.
                                                if (mScanActivityRef.get() instanceof IDCardActivity) {
                                                    // When the service is not activated, a successful
                                                    // connection check still lets the card be reported.
                                                    isRealtimeCheckSuccess = isRealtimeCheckSuccess || stService.verifyConnect();
                                                    if (isRealtimeCheckSuccess) {
                                                        mScanActivityRef.get().onCardDetected(card, cropedBitmap, recognizer.getImgCardDetected(),
                                                                ((IDCardRecognizer) recognizer).getImgCardFace());
                                                        //云端
                                                        stService.recognizeIdcard(cropedBitmap);
                                                    }
                                                    // When neither activation nor the connection check
                                                    // succeeds, the card is not reported locally.
                                                    // Whether to fail now depends on the cloud
                                                    // recognition call.
                                                    if (!isRealtimeCheckSuccess) {
                                                        // 未激活时再次尝试识别
                                                        isRealtimeCheckSuccess = stService.recognizeIdcard(cropedBitmap);
                                                    }
                                                    // The activity is finished with
                                                    // RESULT_AUTHENTICATION_FAILED only when every path
                                                    // failed.
                                                    if (!isRealtimeCheckSuccess) {
                                                        mScanActivityRef.get().setResultAndFinish(CardActivity.RESULT_AUTHENTICATION_FAILED, null);
                                                    }
                                                } else if (mScanActivityRef.get() instanceof BankCardActivity) {
                                                    // Same flow as the ID card path, but with the bank
                                                    // card callbacks and cloud call and no face image.
                                                    isRealtimeCheckSuccess = isRealtimeCheckSuccess || stService.verifyConnect();
                                                    if (isRealtimeCheckSuccess) {
                                                        mScanActivityRef.get().onCardDetected(card, cropedBitmap, recognizer.getImgCardDetected());
                                                        //云端
                                                        stService.recognizeBankcard(cropedBitmap);
                                                    }
                                                    if (!isRealtimeCheckSuccess) {
                                                        // 未激活时再次尝试识别
                                                        isRealtimeCheckSuccess = stService.recognizeBankcard(cropedBitmap);
                                                    }
                                                    if (!isRealtimeCheckSuccess) {
                                                        mScanActivityRef.get().setResultAndFinish(CardActivity.RESULT_AUTHENTICATION_FAILED, null);
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }

                            if (camera != null) {
                                // Returns the single preview buffer once this frame's work is
                                // done. Frames after this one depend on it. A camera released by
                                // pauseScanning meanwhile throws, and the recognizer still goes back.
                                try {
                                    camera.addCallbackBuffer(data);
                                } catch (RuntimeException e) {
                                    Log.e("com.sensetime.card", "addCallbackBuffer error:", e);
                                }
                            }

                            // 将识别器归还到可用队列中
                            releaseRecognizer(recognizer);
                        }
                    });
                } else if (recognizer != null) {
                    // No task takes this frame, so the recognizer goes straight back.
                    releaseRecognizer(recognizer);
                }
            }
        // Until the recognizer init thread has run, no task takes the buffer, so it is handed back
        // here to keep frames coming.
        if (camera != null && !isRecognizersInit) {
            camera.addCallbackBuffer(data);
        }

    }

    /**
     * Forwards the recognizer's detection info to the activity, if it still exists, so it can
     * update edge feedback.
     */
    @Override
    public void onEdgeUpdate(CardRecognizer recognizer) {
        if (mScanActivityRef.get() != null) {
            mScanActivityRef.get().onEdgeUpdate(recognizer.getDetectionInfo());
        }
    }

    /**
     * Triggers a single auto-focus attempt. If the camera is in continuous video focus mode,
     * it is switched to auto focus mode first.
     */
    void triggerAutoFocus() {
        try {
            // The start time is recorded before the call. A failed attempt still counts as
            // started, so retries wait for a completion time after it.
            mAutoFocusStartedAt = System.currentTimeMillis();
            Camera.Parameters parameters = mCamera.getParameters();

            // Continuous-video mode is switched to auto permanently, so every later attempt is a
            // single autofocus cycle.
            if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(parameters);
            }

            // note: this could return immediately and keep trying in the background on its own
            mCamera.autoFocus(this);
        } catch (final RuntimeException tryAgain) {
            Log.w(TAG, "autoFocus error:" + tryAgain);
            // continue in the hope that the preview will continue
        }
    }

    /**
     * Called on each preview frame to check whether autofocus should start.
     *
     * Without FMCV, autofocus starts right away. With FMCV, the first autofocus starts 1000ms
     * (FMCV active) or 200ms (FMCV not active) after the first preview frame. Afterwards, autofocus
     * is retried 1500ms after the last autofocus completed.
     *
     * @return true if AutoFocus() callback should be triggered
     */
    boolean shallStartAutoFocus() {
        // Example: with isFMCVEnabled true and isFMCVActive false, the first frame at t = 0 gives
        // false until a frame after 200 ms. After an autofocus started at 300 and completed at
        // 500, a retry is due after 2000.
        boolean shallStart = false;

        // A zero start time means no autofocus has been triggered since prepareScanner reset it.
        if (mAutoFocusStartedAt == 0) {

            // With continuous focus the first trigger is delayed, and it waits for a first-frame
            // timestamp.
            if (isFMCVEnabled) {

                if (isFMCVActive) {
                    // FMCV is working -- wait 1000 ms after the first preview frame
                    shallStart = (mFirstPreviewFrameAt != 0 && (System.currentTimeMillis() - mFirstPreviewFrameAt) > 1000) ? true : false;
                } else {
                    shallStart = (mFirstPreviewFrameAt != 0 && (System.currentTimeMillis() - mFirstPreviewFrameAt) > 200) ? true : false;
                    // if FMCV didn't kick in immediately, then we should hurry up to try giving it permission as soon as possible
                }

            } else {

                // try first to enable autofocus as soon as first preview frame becomes available
                shallStart = true;

            }

        } else {
            // we can reattempt autofocus 1500 ms after the last autofocus completed
            shallStart = (mAutoFocusCompletedAt >= mAutoFocusStartedAt && (System.currentTimeMillis() - mAutoFocusCompletedAt) > 1500);
        }

        return shallStart;
    }

    /*
    * Call back for when auto-focus is attempted
    */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // regardless of success or failure, record the completion time
        mAutoFocusCompletedAt = System.currentTimeMillis();
    }

    /**
     * Called once on the init thread. Throwing makes the constructor's thread finish the activity
     * with RESULT_RECOGNIZER_INIT_FAILED.
     */
    protected abstract CardRecognizer initRecognizer(Context context) throws RecognizerInitFailException;

    /**
     * Called by resumeScanning each time a new executor is created, so each scan session gets its
     * own checker.
     */
    protected abstract CardDoubleChecker initDoubleChecker();

    /**
     * Runs on the executor thread with the borrowed recognizer. Returning null means no card in
     * this frame.
     */
    protected abstract Card onRecognize(CardRecognizer recognizer, Rect detectRect, Rect rectIn, Bitmap recognizeBitmap, boolean cardOrientationVertical);
}
