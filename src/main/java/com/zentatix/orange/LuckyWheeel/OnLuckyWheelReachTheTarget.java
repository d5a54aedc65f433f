package com.zentatix.orange.LuckyWheeel;

/**
 * The callback interface will be invoked at finishing searching the target field.
 */
public interface OnLuckyWheelReachTheTarget {
    /**
     * Takes no arguments, so listeners are not told which field was reached.
     */
    void onReachTarget();
}
