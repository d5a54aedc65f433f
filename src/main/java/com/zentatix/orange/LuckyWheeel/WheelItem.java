package com.zentatix.orange.LuckyWheeel;

/**
 * One sector of the wheel: its colour and the prize text drawn in it.
 */
public class WheelItem {
    /**
     * ARGB, as Paint.setColor takes it. An item's list index is its sector number minus one.
     */
    public int color;
    public String text;

    public WheelItem(int color, String text) {
        this.color = color;
        this.text = text;
    }
}
