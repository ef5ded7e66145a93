/*
 * Reads a bank card number through native engine calls. recognizeCard turns the bitmap into RGBA
 * bytes and passes them, with the fixed 428 x 270 output size, to the native recognize, then keeps
 * the number it returns. Every call starts with reset, so a failed read never returns the previous
 * card's number or rectified image.
 */
package com.sensetime.bankcard;

import android.content.Context;
import android.graphics.Bitmap;

import com.sensetime.card.Card;
import com.sensetime.card.CardRecognizer;
import com.sensetime.card.RecognizerInitFailException;
import com.sensetime.card.Util;

/**
 * 银行卡识别器：由 libsdk_card 找到卡片、矫正卡片图像并读出16到19位卡号
 */
public class BankCardRecognizer extends CardRecognizer {
    /**
     * Size in pixels of the rectified card image the engine writes; getImgCardDetected must wrap
     * rectifiedImage with this same pair.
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
     * Number from the last recognize call, null when nothing was read; isValid and getCard depend
     * on it alone.
     */
    private String number;

    public BankCardRecognizer(Context ctx) throws RecognizerInitFailException {
        super(ctx);
    }

    @Override
    public Card recognizeCard(Bitmap cardImage) {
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
        // The pixel array is wrapped as CARD_WIDTH x CARD_HEIGHT, so its length must match what
        // the engine was asked for.
        return Bitmap.createBitmap(rectifiedImage, CARD_WIDTH, CARD_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected String getModelName() {
        return "bankcard.model";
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
     * Finds the card in the RGBA pixels, sets the edges and rectifiedImage (cardWidth x
     * cardHeight), and returns the number read, or null.
     */
    private native String recognize(byte[] rgba, int width, int height, int cardWidth, int cardHeight);
}
