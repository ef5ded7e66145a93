/*
 * Checked exception with no message or cause, declared by the recognizer constructors.
 */
package com.sensetime.card;

/**
 * 识别器初始化失败：模型文件缺失或被引擎拒绝
 */
public class RecognizerInitFailException extends Exception {
    private static final long serialVersionUID = 1L;
}
