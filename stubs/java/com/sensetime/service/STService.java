/*
 * One shared instance refuses all: not activated, unconnected, recognizing nothing; activation
 * only logs.
 */
package com.sensetime.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Stand-in for the vendor's activation and cloud recognition service, which cannot be had here.
 * It is a licence check and always refuses: nothing is activated, no connection is verified and
 * the cloud recognizes no card, so a scan that finds a card ends in RESULT_AUTHENTICATION_FAILED.
 */
public class STService {
    private static final STService INSTANCE = new STService();

    public static STService getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isActivated() {
        return false;
    }

    public void activateInBackground() {
        Log.w("com.sensetime.service", "activation service not available: not activated");
    }

    public boolean verifyConnect() {
        return false;
    }

    public boolean recognizeIdcard(Bitmap cardImage) {
        return false;
    }

    public boolean recognizeBankcard(Bitmap cardImage) {
        return false;
    }
}
