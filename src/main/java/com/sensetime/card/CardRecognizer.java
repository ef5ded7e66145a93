/*
 * Wraps a native card recognizer whose code is loaded from the sdk_card library when the class is
 * first used. Construction copies the subclass's model file from the app assets into the external
 * files directory. It copies when the file is missing or the edition recorded in the "model"
 * SharedPreferences differs from getModelEdition(). It then calls reset() and createRecognizer on
 * that path, throwing RecognizerInitFailException on failure. Subclasses provide the model name
 * and edition, native create and destroy, recognition and card extraction. finalize releases the
 * native recognizer.
 */
package com.sensetime.card;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CardRecognizer {

    private static final String TAG = CardRecognizer.class.getSimpleName();
    static {
        System.loadLibrary("sdk_card");
    }
    protected Context context;

    private boolean topEdge;
    private boolean bottomEdge;
    private boolean leftEdge;
    private boolean rightEdge;

    protected int rectifiedImage[];

    public CardRecognizer(Context ctx) throws RecognizerInitFailException {
        context = ctx;
        // Locks on the runtime subclass, so two instances of the same subclass cannot copy the
        // same model file at once; different subclasses take different locks.
        synchronized (this.getClass()) {
            copyModelIfNeed(getModelName());
        }
        init();
    }

    private void init() throws RecognizerInitFailException {
        reset();
        getModelPath(getModelName());
        // getModelPath returns null when external storage is unavailable, and that null is passed
        // on to createRecognizer.
        if (!createRecognizer(getModelPath(getModelName()))) {
            throw new RecognizerInitFailException();
        }
    }

    protected abstract void reset();

    @Override
    protected void finalize() throws Throwable {
        try {
            destroyRecognizer();
        } finally {
            super.finalize();
        }
    }

    public abstract Card recognizeCard(Bitmap cardImage);

    public void onEdgeUpdate() {
        if (recognizeListener != null) {
            recognizeListener.onEdgeUpdate(this);
        }
    }

    interface RecognizeListener {
        void onEdgeUpdate(CardRecognizer recognizer);
    }

    RecognizeListener recognizeListener;

    public boolean checkColorInfo() {
        return checkColorInfo(getImgCardDetected());
    }

    /**
     * Treats the pixel buffer as 4 bytes per pixel and samples every fourth pixel of each row. For
     * each sample it adds |3R - sum| + |3G - sum| + |3B - sum|. Grey (100,100,100) scores 0, while
     * (200,100,0) scores 300 + 0 + 300 = 600. A mean score of 40 or more counts as colour.
     */
    public static boolean checkColorInfo(Bitmap bitmap) {
        if (bitmap == null)
            return false;

        byte pImageBuffer[] = Util.pixelsFromBitmap(bitmap);
        int iHeight = bitmap.getHeight();
        int iWidth = bitmap.getWidth();
        int index = 0;
        int delta = 0;
        int step = 4;
        int count = 0;
        // 对采样像素统计各通道与三通道均值的偏差，平均偏差较大则认为是彩色图像
        for (int y = 0; y < iHeight; y++) {
            index = 4 * iWidth * y;
            for (int x = 0; x < iWidth; x += step) {
                int sum = (pImageBuffer[index] & 0xff) + (pImageBuffer[index + 1] & 0xff) + (pImageBuffer[index + 2] & 0xff);
                int deltaR = 3 * (pImageBuffer[index] & 0xff) - sum;
                deltaR = deltaR >= 0 ? deltaR : -1 * deltaR;
                int deltaG = 3 * (pImageBuffer[index + 1] & 0xff) - sum;
                deltaG = deltaG >= 0 ? deltaG : -1 * deltaG;
                int deltaB = 3 * (pImageBuffer[index + 2] & 0xff) - sum;
                deltaB = deltaB >= 0 ? deltaB : -1 * deltaB;
                delta += deltaR + deltaG + deltaB;
                // The index starts again at each row, so a width that is not a multiple of 4
                // stays inside the row.
                index += 4 * step;
                count++;
            }
        }

        int deltaMean = delta / count;

        if (deltaMean >= 40) {
            return true;
        } else {
            return false;
        }

    }

    public abstract Bitmap getImgCardDetected();

    DetectionInfo getDetectionInfo() {
        DetectionInfo di = new DetectionInfo();
        di.topEdge = this.topEdge;
        di.bottomEdge = this.bottomEdge;
        di.leftEdge = this.leftEdge;
        di.rightEdge = this.rightEdge;
        return di;
    }

    private static final String MODEL_EDITION = "model";

    protected String getModelPath(String modelName) {
        String path = null;

        File extenalFolder = context.getApplicationContext().getExternalFilesDir(null);
        if (extenalFolder != null) {
            String dataFolder = extenalFolder.getAbsolutePath();
            path = dataFolder + File.separator + modelName;
        }
        return path;
    }

    /**
     * The copy is redone when the file is missing or the stored edition differs. On IOException
     * the partial file is deleted and the edition is not saved, so the next construction tries
     * again.
     */
    private void copyModelIfNeed(String name) {
        String path = getModelPath(name);
        if (path != null) {
            File file = new File(path);
            if (!file.exists() || !getModelEdition().equals(getSDCardModelEdition())) {
                try {

                    if (file.exists()) {
                        file.delete();
                    }

                    file.createNewFile();
                    InputStream in = context.getApplicationContext().getAssets().open(name);
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.close();

                    saveModelEdition();
                } catch (IOException e) {
                    file.delete();
                    Log.e("com.sensetime.card", e.getLocalizedMessage(), e);
                }
            }
        }
    }

    private void saveModelEdition() {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(MODEL_EDITION,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(getModelName(), getModelEdition());
        // commit writes synchronously, so the edition is stored before the constructor goes on to
        // create the recognizer.
        editor.commit();
    }

    private String getSDCardModelEdition() {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(MODEL_EDITION,
                Context.MODE_PRIVATE);
        return sp.getString(getModelName(), "");
    }

    protected abstract boolean isValid();

    protected abstract Card getCard();

    protected abstract String getModelName();

    protected abstract String getModelEdition();

    protected abstract boolean createRecognizer(String modelPath);

    protected abstract void destroyRecognizer();

}
