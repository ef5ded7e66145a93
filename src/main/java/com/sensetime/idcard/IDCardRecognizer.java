/*
 * Same flow as the bank-card recognizer, with a face area added. recognizeCard resets state,
 * converts the bitmap to RGBA bytes, and lets the native recognize fill in the number,
 * rectifiedImage, the edges and faceArea. getImgCardFace cuts the face out of a newly built
 * rectified bitmap, so it needs faceArea and rectifiedImage from the same call.
 */
package com.sensetime.idcard;

import android.content.Context;
import android.graphics.Bitmap;

import com.sensetime.card.Card;
import com.sensetime.card.CardRecognizer;
import com.sensetime.card.RecognizerInitFailException;
import com.sensetime.card.Util;

/**
 * 身份证识别器：由 libsdk_card 找到卡片、矫正卡片图像、定位人脸并读出18位身份证号
 */
public class IDCardRecognizer extends CardRecognizer {
    /**
     * Rectified card size in pixels. faceArea uses this image's coordinates, so a face crop has to
     * fit inside 428 x 270.
     */
    private static final int CARD_WIDTH = 428;
    private static final int CARD_HEIGHT = 270;

    // No field here has an initializer: the super constructor calls reset and createRecognizer
    // before the initializers would run, and they would undo what those set.
    /**
     * The engine's recognizer, set by createRecognizer.
     */
    private long handle;
    /**
     * Null until a read succeeds; it alone decides whether recognizeCard returns a Card.
     */
    private String number;
    /**
     * Left, top, right and bottom of the face on the rectified card, or null.
     */
    private int[] faceArea;

    public IDCardRecognizer(Context ctx) throws RecognizerInitFailException {
        super(ctx);
    }

    @Override
    public Card recognizeCard(Bitmap cardImage) {
        // Clears the number, the image and faceArea first, so nothing from an earlier frame
        // survives a failed read.
        reset();
        number = recognize(Util.pixelsFromBitmap(cardImage), cardImage.getWidth(), cardImage.getHeight(),
            CARD_WIDTH, CARD_HEIGHT);
        // Runs whether or not a number came back, after the native call has set this frame's
        // edges.
        onEdgeUpdate();
        return isValid() ? getCard() : null;
    }

    @Override
    protected void reset() {
        number = null;
        rectifiedImage = null;
        faceArea = null;
    }

    @Override
    protected boolean isValid() {
        return number != null;
    }

    @Override
    protected Card getCard() {
        return new Card(number);
    }

    @Override
    public Bitmap getImgCardDetected() {
        if (rectifiedImage == null) {
            return null;
        }
        return Bitmap.createBitmap(rectifiedImage, CARD_WIDTH, CARD_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    /**
     * 身份证正面的人脸图片，未找到时为null
     */
    public Bitmap getImgCardFace() {
        if (faceArea == null) {
            return null;
        }
        // faceArea holds corners, not a size, so the width is right minus left; e.g. 20, 40, 121,
        // 171 gives a 101 x 131 crop.
        return Bitmap.createBitmap(getImgCardDetected(), faceArea[0], faceArea[1],
            faceArea[2] - faceArea[0], faceArea[3] - faceArea[1]);
    }

    @Override
    protected String getModelName() {
        return "idcard.model";
    }

    @Override
    protected String getModelEdition() {
        return "1";
    }

    @Override
    protected native boolean createRecognizer(String modelPath);

    @Override
    protected native void destroyRecognizer();

    /**
     * Finds the card in the RGBA pixels, sets the edges, rectifiedImage (cardWidth x cardHeight)
     * and faceArea, and returns the number read, or null.
     */
    private native String recognize(byte[] rgba, int width, int height, int cardWidth, int cardHeight);
}
