/*
 * Robolectric tests of the recognizers and Util. Each recognizer reads a number from a guide crop
 * of a sample image, and the ID recognizer's edges, card image and face are checked. The model
 * copy is probed through its file and shared preferences. The colour check and the NV21
 * turn-and-crop run on small synthetic bitmaps.
 */
package com.sensetime.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.sensetime.bankcard.BankCardRecognizer;
import com.sensetime.idcard.IDCardRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardRecognizerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The guide with its padding, cut from a frame of the card as the scanner cuts it. */
    static Bitmap guideCrop(String name) throws Exception {
        // The rect is in the turned 480 x 640 frame: the full width and rows 159 to 480, a 480 x
        // 322 crop.
        return Util.NV21ToRGBABitmap(ScanTest.frameOf(name), 640, 480, 90, new Rect(0, 159, 480, 481),
            RuntimeEnvironment.getApplication());
    }

    private static void assertAllEdgesFound(CardRecognizer recognizer) {
        DetectionInfo edges = recognizer.getDetectionInfo();
        // All four flags must be set, not just some of them.
        assertTrue(edges.topEdge && edges.bottomEdge && edges.leftEdge && edges.rightEdge);
    }

    @Test
    public void idCardRecognizerReadsTheNumberAndCutsCardAndFace() throws Exception {
        IDCardRecognizer recognizer = new IDCardRecognizer(context);
        assertEquals("11010519491231002X", recognizer.recognizeCard(guideCrop("idcard.png")).getNumber());
        assertAllEdgesFound(recognizer);
        Bitmap card = recognizer.getImgCardDetected();
        assertEquals(428, card.getWidth());
        assertEquals(270, card.getHeight());
        // the photo is 101 x 131 pixels of the 428 x 270 card
        Bitmap face = recognizer.getImgCardFace();
        // A delta of 3 pixels either way is allowed around each expected side.
        assertEquals(101, face.getWidth(), 3);
        assertEquals(131, face.getHeight(), 3);
    }

    @Test
    public void bankCardRecognizerReadsTheNumber() throws Exception {
        BankCardRecognizer recognizer = new BankCardRecognizer(context);
        assertEquals("6222021234567890", recognizer.recognizeCard(guideCrop("bankcard.png")).getNumber());
    }

    @Test
    public void numberNotMatchingTheModelGivesNoCard() throws Exception {
        IDCardRecognizer recognizer = new IDCardRecognizer(context);
        // The engine still finds all four edges of the bank card, so the null comes from the
        // number, not from detection.
        assertNull("a bank card has no ID card number", recognizer.recognizeCard(guideCrop("bankcard.png")));
        assertAllEdgesFound(recognizer);
    }

    @Test
    public void modelIsCopiedOncePerEditionAndAnEmptyOneIsRefused() throws Exception {
        // The first constructor copies the model asset to external files; the copy's bytes must
        // equal the asset's.
        new IDCardRecognizer(context);
        File model = new File(context.getExternalFilesDir(null), "idcard.model");
        try (InputStream asset = context.getAssets().open("idcard.model")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(model.toPath()));
        }

        // Truncates the copied model to zero bytes.
        new FileOutputStream(model).close();
        try {
            new IDCardRecognizer(context);
            fail("the same edition is not copied again, and the engine refuses an empty model");
        } catch (RecognizerInitFailException expected) {
        }

        // Storing an edition that differs from getModelEdition's makes the next constructor copy
        // the asset again, restoring a non-empty file.
        context.getSharedPreferences("model", Context.MODE_PRIVATE).edit().putString("idcard.model", "0").commit();
        new IDCardRecognizer(context);
        assertTrue(model.length() > 0);
    }

    @Test
    public void colourIsToldFromGrey() {
        // A saturated red counts as colour; a grey with equal channels does not.
        assertTrue(CardRecognizer.checkColorInfo(solid(Color.rgb(255, 0, 0))));
        assertFalse(CardRecognizer.checkColorInfo(solid(Color.rgb(200, 200, 200))));
        Bitmap rowsOfFive = Bitmap.createBitmap(5, 8, Bitmap.Config.ARGB_8888);
        rowsOfFive.eraseColor(Color.rgb(255, 0, 0));
        // A width of 5 checks that a row length not divisible by 4 is handled.
        assertTrue("a width that is not a multiple of 4", CardRecognizer.checkColorInfo(rowsOfFive));
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A white pixel at (1, 0) of a black 4 x 2 frame lands where each turn puts it. */
    @Test
    public void framesAreTurnedClockwiseThenCropped() {
        // A 4 x 2 frame needs 8 luma bytes plus 4 chroma bytes; chroma at 128 leaves every pixel
        // without colour.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Luma 16 is black, and 235 at index 1 makes (1, 0) full white.
        Arrays.fill(nv21, 0, 8, (byte) 16);
        nv21[1] = (byte) 235;
        // Each row holds the degrees and the expected x and y; e.g. at 90 degrees, source (1, 0)
        // lands at (1, 1) of the 2 x 4 result.
        int[][] expected = {{0, 1, 0}, {90, 1, 1}, {180, 2, 1}, {270, 0, 2}};
        for (int[] turn : expected) {
            boolean upright = turn[0] % 180 == 0;
            // Quarter turns swap the sides, so the whole-frame rect is 2 x 4 at 90 and 270
            // degrees.
            Rect whole = upright ? new Rect(0, 0, 4, 2) : new Rect(0, 0, 2, 4);
            Bitmap turned = Util.NV21ToRGBABitmap(nv21, 4, 2, turn[0], whole, context);
            assertTrue("turn " + turn[0], Color.red(turned.getPixel(turn[1], turn[2])) > 250);
            // A 1 x 1 crop at the expected spot must also be white, which shows that crop
            // coordinates are taken in the turned frame.
            Bitmap cropped = Util.NV21ToRGBABitmap(nv21, 4, 2, turn[0], new Rect(turn[1], turn[2], turn[1] + 1, turn[2] + 1), context);
            assertTrue("crop " + turn[0], Color.red(cropped.getPixel(0, 0)) > 250);
        }
    }
}
