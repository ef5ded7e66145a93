/*
 * Stand-in for libsdk_card, the vendor's native card recognition engine, which cannot be had here.
 * It does the engine's work plainly, from the pixels it is given: it reads the model file (the
 * characters a card number may hold and its pattern), finds a light card on a darker background,
 * tells which of the card's edges lie near the guide, rectifies the card, finds the face photo on
 * an ID card, and reads the number with Tesseract.
 */
#include <jni.h>
#include <regex.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

typedef struct {
    TessBaseAPI *ocr;
    regex_t number;
} Engine;

static jfieldID handleField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "J");
}

static jboolean create(JNIEnv *env, jobject self, jstring modelPath) {
    char line[256], chars[128] = "", pattern[128] = "";
    if (modelPath == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *model = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (model == NULL) {
        return JNI_FALSE;
    }
    while (fgets(line, sizeof line, model) != NULL) {
        sscanf(line, "chars %127s", chars);
        sscanf(line, "number %127s", pattern);
    }
    fclose(model);
    if (chars[0] == '\0' || pattern[0] == '\0') {
        return JNI_FALSE;
    }
    Engine *engine = calloc(1, sizeof *engine);
    if (regcomp(&engine->number, pattern, REG_EXTENDED | REG_NOSUB) != 0) {
        free(engine);
        return JNI_FALSE;
    }
    engine->ocr = TessBaseAPICreate();
    if (TessBaseAPIInit3(engine->ocr, NULL, "eng") != 0) {
        TessBaseAPIDelete(engine->ocr);
        regfree(&engine->number);
        free(engine);
        return JNI_FALSE;
    }
    TessBaseAPISetVariable(engine->ocr, "tessedit_char_whitelist", chars);
    (*env)->SetLongField(env, self, handleField(env, self), (jlong) (intptr_t) engine);
    return JNI_TRUE;
}

static void destroy(JNIEnv *env, jobject self) {
    jfieldID field = handleField(env, self);
    Engine *engine = (Engine *) (intptr_t) (*env)->GetLongField(env, self, field);
    if (engine != NULL) {
        TessBaseAPIEnd(engine->ocr);
        TessBaseAPIDelete(engine->ocr);
        regfree(&engine->number);
        free(engine);
        (*env)->SetLongField(env, self, field, 0);
    }
}

/* Otsu's threshold between the dark and the light pixels, or -1 when the two are too alike to
 * hold a card. */
static int threshold(const unsigned char *gray, int n) {
    long histogram[256] = {0}, sum = 0, sumBelow = 0, countBelow = 0;
    double best = -1;
    int t = -1, darkMean = 0, lightMean = 0;
    for (int i = 0; i < n; i++) {
        histogram[gray[i]]++;
        sum += gray[i];
    }
    for (int v = 0; v < 255; v++) {
        countBelow += histogram[v];
        sumBelow += (long) v * histogram[v];
        long countAbove = n - countBelow;
        if (countBelow == 0 || countAbove == 0) {
            continue;
        }
        double below = (double) sumBelow / countBelow, above = (double) (sum - sumBelow) / countAbove;
        double between = (double) countBelow * countAbove * (above - below) * (above - below);
        if (between > best) {
            best = between;
            t = v;
            darkMean = (int) below;
            lightMean = (int) above;
        }
    }
    return lightMean - darkMean >= 48 ? t : -1;
}

/* First and last line (row or column) of which at least half the pixels are light, or -1. The
 * pixel at line i, position j is at gray[i * lineStep + j * pixelStep]. */
static void lightSpan(const unsigned char *gray, int lines, int length, int lineStep, int pixelStep, int t,
                      int *first, int *last) {
    *first = *last = -1;
    for (int i = 0; i < lines; i++) {
        int light = 0;
        for (int j = 0; j < length; j++) {
            light += gray[i * lineStep + j * pixelStep] > t;
        }
        if (2 * light >= length) {
            if (*first < 0) {
                *first = i;
            }
            *last = i;
        }
    }
}

/* Longest run of lines of which at least 1/share of the pixels in [from, to) are dark. */
static int darkRun(const unsigned char *gray, int lines, int from, int to, int lineStep, int pixelStep, int t,
                   int share, int *start) {
    int best = 0, run = 0;
    for (int i = 0; i < lines; i++) {
        int dark = 0;
        for (int j = from; j < to; j++) {
            dark += gray[i * lineStep + j * pixelStep] <= t;
        }
        run = share * dark >= to - from ? run + 1 : 0;
        if (run > best) {
            best = run;
            *start = i - run + 1;
        }
    }
    return best;
}

static void setBoolean(JNIEnv *env, jobject self, jclass cls, const char *name, int value) {
    (*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, cls, name, "Z"), value ? JNI_TRUE : JNI_FALSE);
}

/* The number in the OCR text: the first line that, without its spaces, matches the pattern. */
static jstring readNumber(JNIEnv *env, Engine *engine, const unsigned char *card, int width, int height,
                          int stride) {
    jstring number = NULL;
    TessBaseAPISetImage(engine->ocr, card, width, height, 1, stride);
    TessBaseAPISetSourceResolution(engine->ocr, 300);
    char *text = TessBaseAPIGetUTF8Text(engine->ocr);
    for (char *line = strtok(text, "\n"); line != NULL && number == NULL; line = strtok(NULL, "\n")) {
        char *out = line;
        for (char *in = line; *in; in++) {
            if (*in != ' ') {
                *out++ = *in;
            }
        }
        *out = '\0';
        if (regexec(&engine->number, line, 0, NULL, 0) == 0) {
            number = (*env)->NewStringUTF(env, line);
        }
    }
    TessDeleteText(text);
    return number;
}

static jstring recognize(JNIEnv *env, jobject self, jbyteArray rgba, jint width, jint height, jint cardWidth,
                         jint cardHeight, int findFace) {
    Engine *engine = (Engine *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
    jclass recognizerClass = (*env)->FindClass(env, "com/sensetime/card/CardRecognizer");
    jbyte *pixels = (*env)->GetByteArrayElements(env, rgba, NULL);
    unsigned char *gray = malloc((size_t) width * height);
    for (int i = 0; i < width * height; i++) {
        const unsigned char *p = (const unsigned char *) pixels + 4 * i;
        gray[i] = (unsigned char) ((p[0] + p[1] + p[2]) / 3);
    }

    // The card is the span of rows and columns that are mostly light. An edge is found where the
    // card ends inside the image, in the outer fifth where the guide lies.
    int t = threshold(gray, width * height), top = -1, bottom = -1, left = -1, right = -1;
    if (t >= 0) {
        lightSpan(gray, height, width, width, 1, t, &top, &bottom);
        lightSpan(gray, width, height, 1, width, t, &left, &right);
    }
    int topEdge = top > 0 && top < height / 5;
    int bottomEdge = bottom >= 0 && bottom < height - 1 && bottom >= height - height / 5;
    int leftEdge = left > 0 && left < width / 5;
    int rightEdge = right >= 0 && right < width - 1 && right >= width - width / 5;
    setBoolean(env, self, recognizerClass, "topEdge", topEdge);
    setBoolean(env, self, recognizerClass, "bottomEdge", bottomEdge);
    setBoolean(env, self, recognizerClass, "leftEdge", leftEdge);
    setBoolean(env, self, recognizerClass, "rightEdge", rightEdge);

    jstring number = NULL;
    if (topEdge && bottomEdge && leftEdge && rightEdge) {
        // rectify: scale the card's span to cardWidth x cardHeight
        int spanWidth = right - left + 1, spanHeight = bottom - top + 1;
        jint *card = malloc(sizeof(jint) * cardWidth * cardHeight);
        unsigned char *cardGray = malloc((size_t) cardWidth * cardHeight);
        for (int y = 0; y < cardHeight; y++) {
            for (int x = 0; x < cardWidth; x++) {
                int source = (top + y * spanHeight / cardHeight) * width + left + x * spanWidth / cardWidth;
                const unsigned char *p = (const unsigned char *) pixels + 4 * source;
                card[y * cardWidth + x] = (jint) (0xff000000u | p[0] << 16 | p[1] << 8 | p[2]);
                cardGray[y * cardWidth + x] = gray[source];
            }
        }
        jintArray rectified = (*env)->NewIntArray(env, cardWidth * cardHeight);
        (*env)->SetIntArrayRegion(env, rectified, 0, cardWidth * cardHeight, card);
        (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, recognizerClass, "rectifiedImage", "[I"),
                               rectified);

        // The face photo is the widest run of columns a quarter dark, then, within them, the
        // longest run of rows half dark; text is too thin to fill either.
        int faceLeft = 0, faceTop = 0;
        int faceWidth = findFace ? darkRun(cardGray, cardWidth, 0, cardHeight, 1, cardWidth, t, 4, &faceLeft) : 0;
        int faceHeight = faceWidth >= cardWidth / 10
            ? darkRun(cardGray, cardHeight, faceLeft, faceLeft + faceWidth, cardWidth, 1, t, 2, &faceTop) : 0;
        if (faceHeight >= cardHeight / 10) {
            jint area[4] = {faceLeft, faceTop, faceLeft + faceWidth, faceTop + faceHeight};
            jintArray faceArea = (*env)->NewIntArray(env, 4);
            (*env)->SetIntArrayRegion(env, faceArea, 0, 4, area);
            (*env)->SetObjectField(env, self,
                                   (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "faceArea", "[I"),
                                   faceArea);
        }

        number = readNumber(env, engine, gray + top * width + left, spanWidth, spanHeight, width);
        free(cardGray);
        free(card);
    }
    free(gray);
    (*env)->ReleaseByteArrayElements(env, rgba, pixels, JNI_ABORT);
    return number;
}

JNIEXPORT jboolean JNICALL Java_com_sensetime_idcard_IDCardRecognizer_createRecognizer(JNIEnv *env, jobject self,
                                                                                        jstring modelPath) {
    return create(env, self, modelPath);
}

JNIEXPORT void JNICALL Java_com_sensetime_idcard_IDCardRecognizer_destroyRecognizer(JNIEnv *env, jobject self) {
    destroy(env, self);
}

JNIEXPORT jstring JNICALL Java_com_sensetime_idcard_IDCardRecognizer_recognize(
    JNIEnv *env, jobject self, jbyteArray rgba, jint width, jint height, jint cardWidth, jint cardHeight) {
    return recognize(env, self, rgba, width, height, cardWidth, cardHeight, 1);
}

JNIEXPORT jboolean JNICALL Java_com_sensetime_bankcard_BankCardRecognizer_createRecognizer(JNIEnv *env, jobject self,
                                                                                            jstring modelPath) {
    return create(env, self, modelPath);
}

JNIEXPORT void JNICALL Java_com_sensetime_bankcard_BankCardRecognizer_destroyRecognizer(JNIEnv *env, jobject self) {
    destroy(env, self);
}

JNIEXPORT jstring JNICALL Java_com_sensetime_bankcard_BankCardRecognizer_recognize(
    JNIEnv *env, jobject self, jbyteArray rgba, jint width, jint height, jint cardWidth, jint cardHeight) {
    return recognize(env, self, rgba, width, height, cardWidth, cardHeight, 0);
}
