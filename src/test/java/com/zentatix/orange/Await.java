package com.zentatix.orange;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper, where Volley and loopj answer, until a condition holds (10 s at most). */
public final class Await {
    public static void until(BooleanSupplier done) {
        // The deadline is checked before each round, so a condition that already holds never
        // waits.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer within 10 s");
            // idle() runs the callbacks already posted. The sleep gives background HTTP threads
            // time to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
