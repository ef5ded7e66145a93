/*
 * Runs the ID card and bank card scan screens under Robolectric and starts each one through
 * CameraHost. Card images from src/test/resources/cards are fed in as preview frames. Outcomes are
 * checked through the activity's result code and result intent. The overlay is checked by drawing
 * it into a bitmap and sampling pixels at the guide frame's edges, inside it, below it and above
 * it. STService never activates, so a scan that finds a card ends in RESULT_AUTHENTICATION_FAILED;
 * to check the extras handed back, onCardDetected is called directly instead.
 */
package com.sensetime.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.sensetime.bankcard.BankCardActivity;
import com.sensetime.idcard.IDCardActivity;
import com.sensetime.idcard.IDCardRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * The scan screens as an app starts them, with the camera's part played by {@link CameraHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Opaque ARGB colours, so overlay pixels can be compared with assertEquals exactly.
     */
    private static final int GREEN = 0xff00ff00;
    private static final int BLUE = 0xff0000ff;

    /**
     * ImageIO reads the PNG on the desktop JVM, and CameraHost.frame turns it into the bytes that
     * feed and invokePreviewCallback take.
     */
    static byte[] frameOf(String name) throws Exception {
        return CameraHost.frame(ImageIO.read(new File("src/test/resources/cards/" + name)));
    }

    /**
     * The back camera must exist before the start; without it the activity finishes with
     * RESULT_CAMERA_NOT_AVAILABLE, as noCameraFinishesWithCameraNotAvailable shows.
     */
    private static <T extends CardActivity> T startWithCamera(Class<T> type, Intent intent) {
        CameraHost.addBackCamera();
        return CameraHost.start(type, intent).get();
    }

    /** What the overlay draws, in its own coordinates, which are the guide frame's. */
    private static Bitmap drawOverlay(CardActivity activity) {
        // Takes the first OverlayView among the preview frame's children and draws it at its own
        // size, so the bitmap's coordinates are the view's.
        for (int i = 0; i < activity.mPreviewFrame.getChildCount(); i++) {
            View child = activity.mPreviewFrame.getChildAt(i);
            if (child instanceof OverlayView) {
                Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
                child.draw(new Canvas(bitmap));
                return bitmap;
            }
        }
        // A missing overlay fails the test with a clear message instead of a null dereference
        // later.
        throw new AssertionError("no overlay");
    }

    /** From the leftmost to the rightmost pixel above the guide that is near this colour (white or red). */
    private static int textWidth(Bitmap overlay, Rect guide, int color) {
        // If no pixel matches, the result is -1 - Integer.MAX_VALUE, which is Integer.MIN_VALUE,
        // so a check such as tipsWidth > 0 fails.
        int left = Integer.MAX_VALUE;
        int right = -1;
        // Scanning stops two rows above guide.top, so the guide's own border is not counted as
        // text.
        for (int y = 0; y < guide.top - 2; y++) {
            for (int x = 0; x < overlay.getWidth(); x++) {
                int pixel = overlay.getPixel(x, y);
                // White and red both have red above 200, so green tells them apart. With white
                // (green 255) a pixel needs green above 195; with red (green 0) it needs green
                // below 60. Blended edge pixels in between drop out.
                if (Color.red(pixel) > 200 && Math.abs(Color.green(pixel) - Color.green(color)) < 60) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return right - left;
    }

    /** Which edges (top, bottom, left, right) the overlay draws as bars inside the guide. */
    private static String edgesDrawn(CardActivity activity) {
        Bitmap overlay = drawOverlay(activity);
        Rect guide = activity.getGuideFrame();
        // Each point is 5 px inside one edge and centred on the other axis. Their order (top,
        // bottom, left, right) gives the position of each letter in the result.
        int[][] insideEachEdge = {{guide.centerX(), guide.top + 5}, {guide.centerX(), guide.bottom - 5},
            {guide.left + 5, guide.centerY()}, {guide.right - 5, guide.centerY()}};
        StringBuilder drawn = new StringBuilder();
        for (int[] point : insideEachEdge) {
            // A fully transparent pixel (0) means nothing was drawn there, and the guide's inside
            // is transparent, as the check of the guide's centre shows.
            drawn.append(overlay.getPixel(point[0], point[1]) == 0 ? '-' : 'E');
        }
        return drawn.toString();
    }

    @Test
    public void idCardIsDoubleCheckedThenRefusedByActivation() throws Exception {
        IDCardActivity activity = startWithCamera(IDCardActivity.class, new Intent());
        byte[] frame = frameOf("idcard.png");
        assertEquals("----", edgesDrawn(activity));

        // The first detection only draws the card's edges; the activity keeps running until a
        // second frame confirms the card.
        assertTrue(CameraHost.feed(activity, frame));
        assertFalse(activity.isFinishing());
        assertEquals("the recognizer's edges reach the overlay", "EEEE", edgesDrawn(activity));

        assertTrue(CameraHost.feed(activity, frame));
        assertTrue(activity.isFinishing());
        // The confirmed card is refused because STService.isActivated is false.
        assertEquals(CardActivity.RESULT_AUTHENTICATION_FAILED, shadowOf(activity).getResultCode());
        assertTrue("a frame after the executor's shutdown leaves the recognizer free", CameraHost.feed(activity, frame));
    }

    @Test
    public void bankCardIsDoubleCheckedThenRefusedByActivation() throws Exception {
        BankCardActivity activity = startWithCamera(BankCardActivity.class, new Intent());
        // Gives the bank card screen up to 5 frames to reach its result.
        CameraHost.feedUntilFinished(activity, frameOf("bankcard.png"), 5);
        assertEquals(CardActivity.RESULT_AUTHENTICATION_FAILED, shadowOf(activity).getResultCode());
    }

    @Test
    public void frameWithoutCardGivesNoResultAndNoEdges() throws Exception {
        IDCardActivity activity = startWithCamera(IDCardActivity.class, new Intent());
        assertTrue(CameraHost.feed(activity, frameOf("nocard.png")));
        assertFalse(activity.isFinishing());
        assertEquals("----", edgesDrawn(activity));
    }

    @Test
    public void detectedCardIsHandedBackWithTheImagesAsked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IDCardActivity activity = startWithCamera(IDCardActivity.class,
            new Intent().putExtra(CardActivity.EXTRA_CARD_IMAGE, true));
        // Calling onCardDetected directly skips the activation check that stops fed frames from
        // ever giving RESULT_CARD_INFO.
        Bitmap cardImage = CardRecognizerTest.guideCrop("idcard.png");
        IDCardRecognizer recognizer = new IDCardRecognizer(context);
        Card card = recognizer.recognizeCard(cardImage);

        activity.onCardDetected(card, cardImage, recognizer.getImgCardDetected(), recognizer.getImgCardFace());

        assertEquals(CardActivity.RESULT_CARD_INFO, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("11010519491231002X", ((Card) result.getSerializableExtra(CardActivity.EXTRA_SCAN_RESULT)).getNumber());
        byte[] jpeg = result.getByteArrayExtra(CardActivity.EXTRA_CARD_IMAGE);
        assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // Only EXTRA_CARD_IMAGE was asked for, yet the face image below still comes back, at the
        // recognizer's face width.
        assertNull("not asked for", result.getByteArrayExtra(CardActivity.EXTRA_CARD_IMAGE_RECTIFIED));
        byte[] face = result.getByteArrayExtra(CardActivity.EXTRA_CARD_IMAGE_FRONT);
        assertEquals(recognizer.getImgCardFace().getWidth(), BitmapFactory.decodeByteArray(face, 0, face.length).getWidth());
        // A detected card also makes the device vibrate.
        ShadowVibrator vibrator = Shadow.extract(context.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void rectifiedImageAskedButNotGivenIsLeftOut() {
        IDCardActivity activity = startWithCamera(IDCardActivity.class,
            new Intent().putExtra(CardActivity.EXTRA_CARD_IMAGE_RECTIFIED, true));
        // The two-argument onCardDetected passes no rectified image, so the extra stays absent
        // even though it was asked for.
        activity.onCardDetected(new Card("11010519491231002X"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(CardActivity.RESULT_CARD_INFO, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getByteArrayExtra(CardActivity.EXTRA_CARD_IMAGE_RECTIFIED));
    }

    @Test
    public void noCameraFinishesWithCameraNotAvailable() {
        // No back camera is added here.
        IDCardActivity activity = CameraHost.start(IDCardActivity.class, new Intent()).get();
        assertEquals(CardActivity.RESULT_CAMERA_NOT_AVAILABLE, shadowOf(activity).getResultCode());
    }

    @Test
    public void emptyModelFileFinishesWithRecognizerInitFailed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The recognizer is built first, and then idcard.model in the external files directory is
        // cut to zero bytes, so the scanner's own recognizer setup fails.
        new IDCardRecognizer(context);
        new FileOutputStream(new File(context.getExternalFilesDir(null), "idcard.model")).close();

        CardScanner scanner = startWithCamera(IDCardActivity.class, new Intent()).getCardScanner();
        // A standard monitor wait, looping on isRecognizersInit so that a wakeup that comes too
        // early does not end the wait.
        synchronized (scanner.recognizersInitSignal) {
            while (!scanner.isRecognizersInit) {
                scanner.recognizersInitSignal.wait();
            }
        }
        CardActivity activity = scanner.mScanActivityRef.get();
        assertEquals(CardActivity.RESULT_RECOGNIZER_INIT_FAILED, shadowOf(activity).getResultCode());
    }

    @Test
    public void extrasReachTheOverlayAndTextUpdatesChangeIt() {
        CardActivity activity = startWithCamera(IDCardActivity.class, new Intent()
            .putExtra(CardActivity.EXTRA_SCAN_GUIDE_COLOR, GREEN)
            .putExtra(CardActivity.EXTRA_SCAN_BACKGROUND_COLOR, BLUE)
            .putExtra(CardActivity.EXTRA_SCAN_TIPS, "WW")
            .putExtra(CardActivity.EXTRA_SCAN_RECT_OFFSET, 120));
        Rect guide = activity.getGuideFrame();
        Bitmap overlay = drawOverlay(activity);
        // 20 px below the guide is background (BLUE), the guide's bottom row is the guide colour
        // (GREEN), and its centre stays transparent.
        assertEquals(BLUE, overlay.getPixel(guide.centerX(), guide.bottom + 20));
        assertEquals(GREEN, overlay.getPixel(guide.centerX(), guide.bottom));
        assertEquals(0, overlay.getPixel(guide.centerX(), guide.centerY()));
        int tipsWidth = textWidth(overlay, guide, 0xffffffff);
        assertTrue(tipsWidth > 0);

        // The update reaches the overlay through the main looper, so the looper must idle before
        // the overlay is redrawn. Twelve W's against two should come out about six times as wide,
        // so more than four times is required.
        activity.onTextUpdate("WWWWWWWWWWWW", 0xffff0000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textWidth(drawOverlay(activity), guide, 0xffff0000) > 4 * tipsWidth);

        // the offset 120 is clamped to 75, so the guide stands well above the middle
        assertEquals(75, CardActivity.SCANRECTOFFSET);
        SurfaceView surface = activity.mPreview.getSurfaceView();
        assertTrue(guide.top < (surface.getHeight() - guide.bottom) / 2);
    }

    @Test
    public void backButtonCancels() {
        CardActivity activity = startWithCamera(IDCardActivity.class,
            new Intent().putExtra(CardActivity.EXTRA_BACK_DRAWABLE_ID, android.R.drawable.ic_delete));
        // The only ImageView in the preview frame is the back button built from
        // EXTRA_BACK_DRAWABLE_ID; clicking it cancels the scan.
        for (int i = 0; i < activity.mPreviewFrame.getChildCount(); i++) {
            if (activity.mPreviewFrame.getChildAt(i) instanceof ImageView) {
                activity.mPreviewFrame.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void verticalCardAndLandscapeLayTheGuideOut() {
        IDCardActivity vertical = startWithCamera(IDCardActivity.class,
            new Intent().putExtra(CardActivity.EXTRA_SCAN_CARD_VERTICAL, true));
        // A vertical card gives a guide that is taller than it is wide.
        assertTrue(vertical.getGuideFrame().height() > vertical.getGuideFrame().width());

        CardActivity landscape = startWithCamera(IDCardActivity.class,
            new Intent().putExtra(CardActivity.EXTRA_SCAN_ORIENTATION, CardActivity.ORIENTATION_LANDSCAPE_LEFT));
        // ORIENTATION_LANDSCAPE_LEFT asks for landscape, and the preview surface is laid out wider
        // than tall.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getRequestedOrientation());
        SurfaceView surface = landscape.mPreview.getSurfaceView();
        assertTrue(surface.getWidth() > surface.getHeight());
    }

    @Test
    @Config(shadows = CameraHost.RefusingReleasedCamera.class)
    public void pauseReleasesTheCameraAndResumeScansOn() throws Exception {
        CameraHost.addBackCamera();
        ActivityController<BankCardActivity> controller = CameraHost.start(BankCardActivity.class, new Intent());
        BankCardActivity activity = controller.get();
        Camera before = CameraHost.camera(activity);
        CardScanner scanner = activity.getCardScanner();
        // The recognizer must be ready before a frame is delivered, or the frame would not reach
        // the executor.
        assertTrue(CameraHost.awaitRecognizer(scanner));

        // the pause comes while a frame waits for the executor's lock, before its recognition
        synchronized (ReflectionHelpers.getField(scanner, "executor")) {
            shadowOf(before).invokePreviewCallback(frameOf("bankcard.png"));
            controller.pause();
        }
        assertTrue(shadowOf(before).isReleased());
        controller.resume();
        Camera after = CameraHost.camera(activity);
        // Resume opens a new camera instead of reusing the released one, and starts its preview.
        assertNotEquals(before, after);
        assertTrue(shadowOf(after).isPreviewing());

        // Scanning goes on with the new camera and ends the same way as an uninterrupted bank card
        // scan.
        CameraHost.feedUntilFinished(activity, frameOf("bankcard.png"), 5);
        assertEquals(CardActivity.RESULT_AUTHENTICATION_FAILED, shadowOf(activity).getResultCode());
    }
}
