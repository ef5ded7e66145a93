/*
 * Serializable holder for the one recognized number, so it can travel as an Intent extra; the
 * number is fixed at construction.
 */
package com.sensetime.card;

import java.io.Serializable;

/**
 * 识别结果：引擎读出的卡号，识别到卡片后放在 {@link CardActivity#EXTRA_SCAN_RESULT} 中返回
 */
public class Card implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String number;

    public Card(String number) {
        this.number = number;
    }

    /**
     * 卡号：身份证为18位，银行卡为16到19位数字
     */
    public String getNumber() {
        return number;
    }
}
