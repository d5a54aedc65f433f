package com.zentatix.orange.LuckyWheeel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuckyWheelTest {

    /** The colour just under the pointer, half way to the centre of a 200 px wheel. */
    private static int underPointer(LuckyWheel wheel) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(bitmap));
        // Column 100 is the wheel's vertical centre line, and row 55 is 45 px above the centre at
        // (100, 100).
        return bitmap.getPixel(100, 55);
    }

    /** Moves the clock frame by frame: each idleFor runs only the frames due at its end. */
    private static void idleFor(int seconds) {
        // 20 steps of 50 ms make one second, so idleFor(2) runs 40 steps.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void stopsOnTheDrawnSectorThenTellsTheListener() {
        // Frames then come only as the clock moves, so the spin can be seen half way.
        ShadowChoreographer.setPaused(true);
        LuckyWheel wheel = new LuckyWheel(RuntimeEnvironment.getApplication(), null);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 200, 200);
        wheel.addWheelItems(Arrays.asList(new WheelItem(Color.RED, ""), new WheelItem(Color.GREEN, ""),
                new WheelItem(Color.BLUE, ""), new WheelItem(Color.YELLOW, "")));
        wheel.setTarget(0);
        final int[] reached = {0};
        wheel.setLuckyWheelReachTheTarget(new OnLuckyWheelReachTheTarget() {
            @Override
            public void onReachTarget() {
                reached[0]++;
            }
        });

        wheel.rotateWheelTo(3);
        idleFor(2);
        // Two seconds into the spin the wheel is still turning, so the listener has not been
        // called yet.
        assertEquals(0, reached[0]);
        wheel.rotateWheelTo(1); // a second tap while it spins changes nothing
        idleFor(3);
        // The listener fires only once, because the second tap started no new spin.
        assertEquals(1, reached[0]);
        // Target 3 lands on the third item, blue, so targets count from 1.
        assertEquals(Color.BLUE, underPointer(wheel));

        // 0 is the last sector, as fragment.LuckyWheel reads a draw of 0.
        wheel.rotateWheelTo(0);
        idleFor(5);
        assertEquals(2, reached[0]);
        assertEquals(Color.YELLOW, underPointer(wheel));
    }
}
