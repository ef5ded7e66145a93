/*
 * ID-card scanner. It gives the shared scanner an IDCardRecognizer and a double checker that keeps
 * every number read so far and judges each new card through checkForField on its number.
 * onRecognize ignores the rectangles and the orientation and hands the prepared bitmap straight to
 * the recognizer.
 */
package com.sensetime.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sensetime.card.Card;
import com.sensetime.card.CardActivity;
import com.sensetime.card.CardRecognizer;
import com.sensetime.card.CardScanner;
import com.sensetime.card.RecognizerInitFailException;

import java.util.ArrayList;
import java.util.List;

/**
 * 身份证扫描器：提供身份证识别器，同一卡号读出两次后才认可结果
 */
public class IDCardScanner extends CardScanner {

    protected IDCardScanner(CardActivity scanActivity, int currentFrameOrientation, boolean cardOrientationVertical) {
        super(scanActivity, currentFrameOrientation, cardOrientationVertical);
    }

    @Override
    protected CardRecognizer initRecognizer(Context context) throws RecognizerInitFailException {
        return new IDCardRecognizer(context);
    }

    @Override
    protected CardDoubleChecker initDoubleChecker() {
        return new CardDoubleChecker() {
            // One list per checker instance, so numbers seen by this scanner are never compared
            // with those of another.
            private final List<String> numbers = new ArrayList<>();

            @Override
            protected boolean doubleCheck(Card scannedCard) {
                return checkForField(numbers, scannedCard.getNumber());
            }
        };
    }

    @Override
    protected Card onRecognize(CardRecognizer recognizer, Rect detectRect, Rect rectIn, Bitmap recognizeBitmap, boolean cardOrientationVertical) {
        // When no number was read, recognizeCard returns null, and that null is passed on
        // unchanged.
        return recognizer.recognizeCard(recognizeBitmap);
    }
}
