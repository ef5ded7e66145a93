/*
 * Bank-card version of the shared scanning activity. It supplies a BankCardScanner built from the
 * activity's orientation arguments and leaves the face, recognize-mode and recognizer-flag hooks
 * empty, so the result holds only what the shared activity returns.
 */
package com.sensetime.bankcard;

import android.content.Intent;
import android.graphics.Bitmap;

import com.sensetime.card.CardActivity;
import com.sensetime.card.CardScanner;

/**
 * 扫描银行卡的activity，结果见 {@link CardActivity}
 */
public class BankCardActivity extends CardActivity {

    /**
     * Called by the shared activity to get its scanner; all three arguments are passed through
     * unchanged.
     */
    @Override
    protected CardScanner initCardScanner(CardActivity activity, int orientation, boolean cardOrientationVertical) {
        return new BankCardScanner(activity, orientation, cardOrientationVertical);
    }

    /**
     * A bank card has no face, and the scanner never passes one.
     */
    @Override
    protected void onFaceDetected(Intent returnIntent, Bitmap faceBitmap) {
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
