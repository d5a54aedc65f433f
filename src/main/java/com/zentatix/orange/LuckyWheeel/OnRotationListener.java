package com.zentatix.orange.LuckyWheeel;

/**
 * The callback interface will be invoked at stopping rotation.
 */
interface OnRotationListener {
    /**
     * Package-private, so only types inside LuckyWheeel can implement or hold it.
     */
    void onFinishRotation();
}
