/*
 * A FrameLayout whose child views are moved by a physics simulation held in one GravityPhysics
 * instance. Each draw advances the simulation one step, and the step invalidates the layout again,
 * so drawing and stepping keep driving each other while simulation is on. Size changes record the
 * viewport, and changed layouts rebuild the world around it. Image children are measured at their
 * drawable's intrinsic size, scaled to fit a design reference size. Accelerometer readings and
 * start or stop calls are passed straight to the physics.
 */
package app.gravity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ikeyboard.theme.glitter_marble.R;

public class GravityLayout extends FrameLayout {

    private GravityPhysics physics;

    public GravityLayout(Context context) {
        this(context, null);
    }

    public GravityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; clearing this flag is what lets onDraw run and
        // drive the simulation loop.
        setWillNotDraw(false);
        physics = new GravityPhysics(this);
    }

    public void updateGravity(float x, float y, float accuracy) {
        physics.applyGravity(x, y, accuracy);
    }

    public void start() {
        physics.start();
    }

    public void stop() {
        physics.stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // step() ends by invalidating this layout, which requests another draw, so each frame
        // advances the world once until simulation is stopped.
        physics.step();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The world is rebuilt only when the bounds actually changed; the first such pass also
        // creates it.
        if (changed) {
            physics.onLayoutChanged();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int hightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, hightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int hightSize = MeasureSpec.getSize(hightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int hightMode = MeasureSpec.getMode(hightMeasureSpec);
        // Scale is the measured size over the design reference size; e.g. a 1080 px width against
        // a 540 px reference gives 2.0, and the smaller axis scale is taken so images keep their
        // aspect ratio.
        float wScale = widthSize * 1.0f /
                getResources().getDimensionPixelSize(R.dimen.design_gravity_width);
        float hScale = hightSize * 1.0f /
                getResources().getDimensionPixelSize(R.dimen.design_gravity_height);
        float scale = Math.min(wScale,hScale);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                final Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    // A 40×40 drawable at scale 2.0 is measured as 80×80 with the parent's modes;
                    // non-image children and images without a drawable keep the size given by
                    // super.onMeasure.
                    int width = (int) (drawable.getIntrinsicWidth() * scale);
                    int hight = (int) (drawable.getIntrinsicHeight() * scale);
                    imageView.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
                            MeasureSpec.makeMeasureSpec(hight, hightMode));
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The framework calls this before onLayout in the same layout pass, so the walls built by
        // rebuildWorld already use the new size.
        physics.setSize(w, h);
    }
}
