package com.zentatix.orange.activity;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service MainActivity asks the agent to enable; it only needs to be on.
 */
public class UssdService extends AccessibilityService {
    /**
     * Both callbacks do nothing: no event is read, and an interrupt needs no cleanup.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
