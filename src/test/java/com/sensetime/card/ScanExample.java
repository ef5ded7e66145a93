/*
 * Runs a scan end to end under Robolectric, driven by system properties. It registers a back
 * camera, starts the chosen activity with both image extras set, and feeds the same converted
 * frame up to ten times. It then prints the result code, the number, and the size of every JPEG
 * extra that came back.
 */
package com.sensetime.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sensetime.bankcard.BankCardActivity;
import com.sensetime.idcard.IDCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import javax.imageio.ImageIO;

/**
 * The example, not part of the test run: starts IDCardActivity or BankCardActivity (card.type
 * idcard or bankcard) as an app does, plays the back camera with the image in card.image, and
 * prints what the activity hands back. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() throws Exception {
        // card.image must be set; without it, new File throws at once.
        File image = new File(System.getProperty("card.image"));
        CameraHost.addBackCamera();
        // Any card.type other than bankcard, including none, picks the ID card activity.
        Class<? extends CardActivity> type =
            "bankcard".equals(System.getProperty("card.type")) ? BankCardActivity.class : IDCardActivity.class;
        // Both boolean image extras are set to true; the loop below prints whichever image extras
        // come back.
        CardActivity activity = CameraHost.start(type, new Intent().putExtra(CardActivity.EXTRA_CARD_IMAGE, true)
                .putExtra(CardActivity.EXTRA_CARD_IMAGE_RECTIFIED, true)).get();
        // Feeds ten frames of the same image; feedUntilFinished stops early once the activity
        // finishes.
        CameraHost.feedUntilFinished(activity, CameraHost.frame(ImageIO.read(image)), 10);
        // If the activity is still running after every frame, no result was accepted.
        if (!activity.isFinishing()) {
            System.out.println("no card found in " + image);
            return;
        }
        System.out.println("result: " + resultName(shadowOf(activity).getResultCode()));
        Intent result = shadowOf(activity).getResultIntent();
        // A result code with no result intent prints only the code.
        if (result != null) {
            Card card = (Card) result.getSerializableExtra(CardActivity.EXTRA_SCAN_RESULT);
            System.out.println("card number: " + card.getNumber());
            for (String key : new String[] {CardActivity.EXTRA_CARD_IMAGE, CardActivity.EXTRA_CARD_IMAGE_RECTIFIED,
                CardActivity.EXTRA_CARD_IMAGE_FRONT}) {
                byte[] jpeg = result.getByteArrayExtra(key);
                if (jpeg != null) {
                    System.out.println(key + ": " + jpeg.length + " JPEG bytes");
                }
            }
        }
    }

    /**
     * Maps the known result codes to names; any other code is printed as its number.
     */
    private static String resultName(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            case CardActivity.RESULT_CARD_INFO:
                return "RESULT_CARD_INFO";
            case CardActivity.RESULT_CAMERA_NOT_AVAILABLE:
                return "RESULT_CAMERA_NOT_AVAILABLE";
            case CardActivity.RESULT_RECOGNIZER_INIT_FAILED:
                return "RESULT_RECOGNIZER_INIT_FAILED";
            case CardActivity.RESULT_AUTHENTICATION_FAILED:
                return "RESULT_AUTHENTICATION_FAILED";
            default:
                return String.valueOf(resultCode);
        }
    }
}
