package com.zentatix.orange.LuckyWheeel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of coloured sectors under a fixed pointer at the top. Sector numbers are 1-based, and
 * 0 stands for the last sector, as fragment.LuckyWheel reads its draw.
 */
public class LuckyWheel extends View {
    /**
     * Five full turns over four seconds.
     */
    private static final int SPINS = 5;
    private static final long DURATION = 4000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path pointer = new Path();
    private List<WheelItem> items = new ArrayList<>();
    private float angle;
    private ValueAnimator animator;
    private OnLuckyWheelReachTheTarget onReachTarget;
    /**
     * Relays the end of a spin to the listener set by setLuckyWheelReachTheTarget.
     */
    private final OnRotationListener onRotationListener = new OnRotationListener() {
        @Override
        public void onFinishRotation() {
            if (onReachTarget != null) onReachTarget.onReachTarget();
        }
    };

    public LuckyWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addWheelItems(List<WheelItem> wheelItems) {
        items = wheelItems;
        invalidate();
    }

    /** Puts the given sector under the pointer at once. */
    public void setTarget(int target) {
        angle = restAngle(target);
        invalidate();
    }

    /**
     * Spins a few turns clockwise and stops with the given sector under the pointer. A tap on
     * "Tourner" while it spins is ignored, so one spin reaches the target once.
     */
    public void rotateWheelTo(int target) {
        if (animator != null && animator.isRunning()) return;
        // Drops the part of a turn already done, then adds five turns and the rest angle. For
        // example, angle 450 with 5 sectors and target 3: 450 - 90 + 1800 + 216 = 2376, a travel
        // of 1926 degrees. angle is never negative, so every spin travels more than four turns.
        float to = angle - angle % 360 + SPINS * 360 + restAngle(target);
        animator = ValueAnimator.ofFloat(angle, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onRotationListener.onFinishRotation();
            }
        });
        animator.start();
    }

    public void setLuckyWheelReachTheTarget(OnLuckyWheelReachTheTarget listener) {
        onReachTarget = listener;
    }

    /** The clockwise turn, in [0, 360), that brings sector target's middle under the pointer. */
    private float restAngle(int target) {
        if (items.isEmpty()) return 0;
        float sweep = 360f / items.size();
        // The double % brings negative values into [0, 360). With 4 sectors of 90: target 1 gives
        // 0, target 2 gives 270, and target 0 gives 450 % 360 = 90, the same as target 4.
        return ((360 - (target - 1) * sweep) % 360 + 360) % 360;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // 0.9 keeps the pointer tip, set radius/10 above the rim, inside the view: 0.9 × 1.1 =
        // 0.99 of the half-size.
        float radius = Math.min(cx, cy) * 0.9f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 8);
        if (!items.isEmpty()) {
            float sweep = 360f / items.size();
            canvas.save();
            // Positive angles turn the canvas clockwise, matching restAngle.
            canvas.rotate(angle, cx, cy);
            for (int i = 0; i < items.size(); i++) {
                // Sector i is centred on the pointer (top, -90 degrees) when the wheel stands at 0.
                float middle = -90 + i * sweep;
                paint.setColor(items.get(i).color);
                canvas.drawArc(oval, middle - sweep / 2, sweep, true, paint);
                canvas.save();
                // Text runs along the sector's middle radius, starting at 0.6 of the radius.
                // textSize / 3 lowers it to sit near the centre line.
                canvas.rotate(middle, cx, cy);
                paint.setColor(Color.WHITE);
                canvas.drawText(items.get(i).text, cx + radius * 0.6f, cy + paint.getTextSize() / 3, paint);
                canvas.restore();
            }
            canvas.restore();
        }
        pointer.reset();
        pointer.moveTo(cx - radius / 10, cy - radius - radius / 10);
        pointer.lineTo(cx + radius / 10, cy - radius - radius / 10);
        // The tip reaches radius/8 inside the rim.
        pointer.lineTo(cx, cy - radius + radius / 8);
        pointer.close();
        paint.setColor(Color.DKGRAY);
        canvas.drawPath(pointer, paint);
    }
}
