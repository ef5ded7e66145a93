/*
 * Plain mutable flags, one per card side; all start false, so no edge is drawn.
 */
package com.sensetime.card;

/**
 * 识别器找到的卡片边缘，由 {@link OverlayView} 绘制
 */
public class DetectionInfo {
    public boolean topEdge;
    public boolean bottomEdge;
    public boolean leftEdge;
    public boolean rightEdge;
}
