/*
 * Static helpers shared by the recognizers, the overlay and camera setup. pixelsFromBitmap
 * produces the RGBA bytes that the native recognize calls take. NV21ToRGBABitmap turns and crops a
 * camera frame into a bitmap in one pass. The other helpers convert units, set the camera display
 * orientation and rotate bitmaps.
 */
package com.sensetime.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;

/**
 * 图像与相机的工具方法
 */
@SuppressWarnings("deprecation")
public class Util {

    /**
     * 位图的像素，按行排列，每个像素依次为 R、G、B、A 四个字节
     */
    public static byte[] pixelsFromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            // Shifting the packed ARGB int moves each channel into the low byte, and the cast
            // keeps only that byte; e.g. 0x80FF2010 gives R 0xFF, G 0x20, B 0x10.
            rgba[4 * i] = (byte) (argb[i] >> 16);
            rgba[4 * i + 1] = (byte) (argb[i] >> 8);
            rgba[4 * i + 2] = (byte) argb[i];
            // Alpha moves to the end of each 4-byte group; the cast keeps only the low byte
            // whatever the shift fills in.
            rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        return rgba;
    }

    public static int dip2px(Context context, int dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel; e.g. 5 dip at density 1.5 is 7.5
        // + 0.5, giving 8.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 使后置摄像头的预览在当前屏幕方向上保持正向
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        // Adding 360 keeps the difference non-negative before the modulo; e.g. a camera
        // orientation of 90 with display rotation 270 gives (90 - 270 + 360) % 360 = 180.
        camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
    }

    /**
     * Decodes an NV21 frame of width x height, turns it clockwise by rotateDegree (0, 90, 180 or
     * 270) and crops rectIn, which is given in the coordinates of the turned frame.
     */
    public static Bitmap NV21ToRGBABitmap(byte[] nv21, int width, int height, int rotateDegree, Rect rectIn, Context context) {
        // One ARGB int per output pixel, filled row by row in crop order.
        int[] argb = new int[rectIn.width() * rectIn.height()];
        int i = 0;
        for (int y = rectIn.top; y < rectIn.bottom; y++) {
            for (int x = rectIn.left; x < rectIn.right; x++) {
                // the same pixel in the frame as the camera delivered it
                int sx;
                int sy;
                switch (rotateDegree) {
                    case 90:
                        // Each case maps an output (x, y) back to the source frame; e.g. at 90
                        // degrees on a 640 x 480 frame, output (0, 0) reads source (0, 479).
                        sx = y;
                        sy = height - 1 - x;
                        break;
                    case 180:
                        sx = width - 1 - x;
                        sy = height - 1 - y;
                        break;
                    case 270:
                        sx = width - 1 - y;
                        sy = x;
                        break;
                    default:
                        sx = x;
                        sy = y;
                        break;
                }
                // BT.601 limited range, scaled by 1024; V comes before U in NV21
                int luma = 1192 * Math.max((nv21[sy * width + sx] & 0xff) - 16, 0);
                // Chroma holds one V,U pair per 2 x 2 block, stored after the width x height luma
                // plane. sy >> 1 picks the chroma row and sx & ~1 the even column; e.g. sx 5, sy 3
                // on a 640 x 480 frame gives the offset 307200 + 640 + 4.
                int uv = width * height + (sy >> 1) * width + (sx & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Each channel is computed scaled by 1024 and brought back to 0..255 by clamp;
                // alpha is always opaque.
                argb[i++] = 0xff000000 | clamp(luma + 1634 * v) << 16
                        | clamp(luma - 833 * v - 400 * u) << 8 | clamp(luma + 2066 * u);
            }
        }
        return Bitmap.createBitmap(argb, rectIn.width(), rectIn.height(), Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int scaled) {
        // Divides by 1024 with a shift and limits the result to a byte's range; e.g. 300000 >> 10
        // = 292, which becomes 255.
        return Math.min(Math.max(scaled >> 10, 0), 255);
    }

    /**
     * 将位图顺时针旋转 degree 度
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering is on. For 90 or 270 degrees the result has its width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
