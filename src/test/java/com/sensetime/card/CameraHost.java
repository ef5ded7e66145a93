/*
 * Test helpers that act as the device around a CardActivity under Robolectric. A test calls
 * addBackCamera before start, builds frames with frame, and passes them to feed or
 * feedUntilFinished. Those helpers wait on the scanner's availableRecognizers around each preview
 * callback, then run the main looper. camera reads the scanner's private camera field so the
 * preview callback can be invoked on its shadow.
 */
package com.sensetime.card;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * The host's part for the tests and the example: a back camera mounted at 90 degrees, its
 * frames, and the surface callbacks that Robolectric does not make.
 */
@SuppressWarnings("deprecation")
public final class CameraHost {
    /** The preview size the scanner picks from the camera shadow's sizes. */
    static final int FRAME_WIDTH = 640;
    /**
     * Frames are FRAME_WIDTH x FRAME_HEIGHT in the sensor's orientation; the upright picture is
     * FRAME_HEIGHT x FRAME_WIDTH.
     */
    static final int FRAME_HEIGHT = 480;

    private CameraHost() {
    }

    public static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // 90 matches the quarter turn that frame applies to the upright image.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Starts the activity as an app does, then creates its preview surface. */
    public static <T extends CardActivity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before the surface callbacks
        // are made.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        SurfaceHolder holder = activity.mPreview.getSurfaceHolder();
        // The cast works only under Robolectric, whose SurfaceView hands out a FakeSurfaceHolder.
        ShadowSurfaceView.FakeSurfaceHolder fake = (ShadowSurfaceView.FakeSurfaceHolder) holder;
        // The loop runs over a copy, so a callback that changes the holder's callback list cannot
        // disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Runs whatever the callbacks posted to the main thread before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A device's camera refuses a buffer once released; Robolectric's takes it. */
    @Implements(Camera.class)
    public static class RefusingReleasedCamera extends ShadowCamera {
        @Override
        @Implementation
        protected void addCallbackBuffer(byte[] buffer) {
            // isReleased comes from ShadowCamera. Throwing here makes a test fail when a buffer is
            // handed back after release.
            if (isReleased()) {
                throw new RuntimeException("Camera is being used after Camera.release() was called");
            }
            super.addCallbackBuffer(buffer);
        }
    }

    public static Camera camera(CardActivity activity) {
        // Reads the scanner's private field by reflection, so renaming mCamera breaks this helper
        // only at run time.
        return ReflectionHelpers.getField(activity.getCardScanner(), "mCamera");
    }

    /**
     * The upright image as a back camera mounted at 90 degrees delivers it in NV21: scaled to
     * FRAME_HEIGHT x FRAME_WIDTH, then turned a quarter counterclockwise.
     */
    public static byte[] frame(BufferedImage image) {
        // Portrait canvas 480 wide and 640 high. drawImage stretches the image to fill it without
        // keeping its aspect ratio.
        BufferedImage upright = new BufferedImage(FRAME_HEIGHT, FRAME_WIDTH, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = upright.createGraphics();
        graphics.drawImage(image, 0, 0, FRAME_HEIGHT, FRAME_WIDTH, null);
        graphics.dispose();
        byte[] nv21 = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                // Output (x, y) takes the upright pixel at (479 - y, x), which turns the picture a
                // quarter counterclockwise; e.g. output (0, 0) reads upright (479, 0), the
                // top-right corner.
                int rgb = upright.getRGB(FRAME_HEIGHT - 1 - y, x);
                int r = rgb >> 16 & 0xff;
                int g = rgb >> 8 & 0xff;
                int b = rgb & 0xff;
                // Integer BT.601 limited-range luma. The +128 rounds before the shift, so values
                // stay between 16 and 235.
                nv21[y * FRAME_WIDTH + x] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
                // Chroma is sampled from the top-left pixel of each 2 x 2 block only.
                if (y % 2 == 0 && x % 2 == 0) {
                    // V comes before U, the NV21 order that NV21ToRGBABitmap reads back; e.g. x 2,
                    // y 4 writes at 307200 + 1280 + 2.
                    int uv = FRAME_WIDTH * FRAME_HEIGHT + y / 2 * FRAME_WIDTH + x;
                    nv21[uv] = (byte) (128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
                    nv21[uv + 1] = (byte) (128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
                }
            }
        }
        return nv21;
    }

    /**
     * Gives the camera one frame once the recognizer is free, as frames that come while it is busy
     * are dropped, and waits until the recognizer is done with it. False when no recognizer came.
     */
    public static boolean feed(CardActivity activity, byte[] frame) throws InterruptedException {
        CardScanner scanner = activity.getCardScanner();
        // Waits first, so the frame is not given while every recognizer is busy.
        if (!awaitRecognizer(scanner)) {
            return false;
        }
        shadowOf(camera(activity)).invokePreviewCallback(frame);
        boolean done = awaitRecognizer(scanner);
        // Idling the main looper lets work posted by the scan take effect, so the caller sees it;
        // e.g. isFinishing in feedUntilFinished.
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** Feeds the frame until the activity finishes or maxFrames were given. */
    public static void feedUntilFinished(CardActivity activity, byte[] frame, int maxFrames)
            throws InterruptedException {
        // Stops early when the activity finishes or when feed reports that no recognizer became
        // free.
        for (int i = 0; i < maxFrames && !activity.isFinishing(); i++) {
            if (!feed(activity, frame)) {
                return;
            }
        }
    }

    static boolean awaitRecognizer(CardScanner scanner) throws InterruptedException {
        // Polls every 20 ms for up to 300 tries, about 6 seconds, before giving up.
        for (int wait = 0; wait < 300 && scanner.availableRecognizers.isEmpty(); wait++) {
            Thread.sleep(20);
        }
        return !scanner.availableRecognizers.isEmpty();
    }
}
