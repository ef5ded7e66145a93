/*
 * ID-card version of the shared scanning activity. It supplies an IDCardScanner and, when a face
 * is passed in, adds it to the result intent as JPEG bytes. The recognize-mode and flag hooks do
 * nothing.
 */
package com.sensetime.idcard;

import android.content.Intent;
import android.graphics.Bitmap;

import com.sensetime.card.CardActivity;
import com.sensetime.card.CardScanner;

import java.io.ByteArrayOutputStream;

/**
 * 扫描身份证的activity，识别到身份证后除 {@link CardActivity} 的结果外，
 * 还在 {@link CardActivity#EXTRA_CARD_IMAGE_FRONT} 中返回人脸图片
 */
public class IDCardActivity extends CardActivity {

    @Override
    protected CardScanner initCardScanner(CardActivity activity, int orientation, boolean cardOrientationVertical) {
        return new IDCardScanner(activity, orientation, cardOrientationVertical);
    }

    @Override
    protected void onFaceDetected(Intent returnIntent, Bitmap faceBitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG quality is 80 of 100; the compressed bytes, not the bitmap, go into the intent.
        faceBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        returnIntent.putExtra(EXTRA_CARD_IMAGE_FRONT, bos.toByteArray());
    }

    /**
     * No extra selects a recognize mode: the recognizer always reads the card number.
     */
    @Override
    protected void setRecognizeMode(Intent clientData) {
    }

    /**
     * No extra sets a recognizer flag.
     */
    @Override
    protected void setRecognizerFlag(Intent clientData) {
    }
}
