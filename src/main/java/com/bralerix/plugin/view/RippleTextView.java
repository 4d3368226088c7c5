/*
 * Paints a translucent circle over the text from the point given to startRipple. One lazily
 * created ValueAnimator runs a fraction from 0 to 1 over 600 ms; each frame sets radius and alpha
 * and invalidates, so onDraw redraws the circle. A new startRipple restarts from zero, and
 * stopRipple hides the circle by zeroing the radius.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a translucent circle growing and fading out from a touch point.
 */
public class RippleTextView extends TextView {
    /**
     * 0x80 is 128 of 255, so the ripple starts at half opacity.
     */
    private static final int RIPPLE_ALPHA = 0x80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float rippleX;
    private float rippleY;
    private float radius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void startRipple(int x, int y) {
        rippleX = x;
        rippleY = y;
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(600);
            animator.addUpdateListener(animation -> {
                float fraction = (float) animation.getAnimatedValue();
                // Grows to reach the farthest corner while fading out.
                radius = fraction * (float) Math.hypot(getWidth(), getHeight());
                // Fraction 0.25 gives alpha 128 × 0.75 = 96; at 1 the circle is fully transparent.
                paint.setAlpha((int) (RIPPLE_ALPHA * (1 - fraction)));
                invalidate();
            });
        }
        animator.cancel();
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
        }
        radius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius > 0) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
        }
    }
}
