package app.gravity.view;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.ikeyboard.theme.glitter_marble.R;

import f.a.b.p.e_2;
import f.a.b.p.f_2;
import f.a.c.k;
import f.a.d.a_2;
import f.a.d.b_2;
import f.a.d.c_2;
import f.a.d.g;
import f.a.d.m;

import java.util.Random;

/**
 * Bridges a physics world to the children of a container view: each child gets a dynamic body, and
 * every step copies body positions back onto the views.
 */
public class GravityPhysics {

    private float bodyRestitution = 0.3f;
    /**
     * Used as a body's density when its view carries no density tag.
     */
    private float screenDensity = Resources.getSystem().getDisplayMetrics().density;
    private float bodyFriction = 0.3f;
    /**
     * Scale between view pixels and world meters: 50 px is 1 m, so a 100 px wide view is 2 m wide.
     */
    private float pixelsPerMeter = 50f;
    private boolean simulating = true;
    private final Random random = new Random();

    private ViewGroup container;
    private m world;

    private a_2 wallRight;
    private a_2 wallLeft;
    private a_2 wallBottom;
    private a_2 wallTop;

    private int viewportWidth;
    private int viewportHeight;

    /*  accelerometer filter */
    private float lastX;
    private float lastY;
    private int stillCountX;
    private int stillCountY;

    public GravityPhysics(ViewGroup container) {
        this.container = container;
    }

    /**
     * Places the body at the view's centre, because the view's X/Y is its top-left corner. The
     * body is stored on the view's tag so later steps can find it.
     */
    private void addBodyForView(m world, View view) {
        b_2 bodyDef = new b_2();
        bodyDef.a(c_2.DYNAMIC);
        bodyDef.c.n(toMeters(view.getX() + view.getWidth() * .5f),
              toMeters(view.getY() + view.getHeight() * .5f));

        Boolean isCircle = (Boolean) view.getTag(R.id.gravity_keyboard_view_circle_tag);
        f_2 shape = (isCircle != null && isCircle) ? createCircleShape(view) :
              createRectShape(view);
        Float density = (Float) view.getTag(R.id.gravity_keyboard_view_density_tag);

        g fixtureDef = new g();
        fixtureDef.a(shape);
        fixtureDef.c = bodyRestitution;
        fixtureDef.d = bodyFriction;
        // A tagged density of 3.0 gives 3.0 * 239 / 360, about 1.99.
        fixtureDef.e = (density != null ? density : screenDensity) * 239 / 360;

        a_2 body = world.c(bodyDef);
        body.c(fixtureDef);

        view.setTag(R.id.gravity_keyboard_body_tag, body);
        // The first impulse is drawn from -50..49 on each axis and applied at the body's centre.
        body.b(new k(random.nextInt(100) - 50,
              random.nextInt(100) - 50), body.j(), true);
    }

    private f_2 createCircleShape(View view) {
        f_2 mShape = new f.a.b.p.b_2();
        mShape.g(toMeters(view.getWidth() * .5f));
        return mShape;
    }

    private f_2 createRectShape(View view) {
        e_2 mPolygonShape = new e_2();
        // Takes half-extents, so the box matches the view's full size.
        mPolygonShape.h(toMeters(view.getWidth() * .5f), toMeters(view.getHeight() * .5f));
        return mPolygonShape;
    }

    /**
     * Top and bottom walls lie just outside the viewport, each one pixelsPerMeter away from the
     * edge, so bodies stay on screen.
     */
    private void createHorizontalWalls() {
        b_2 bodyDef = new b_2();
        bodyDef.a = c_2.STATIC;

        e_2 wallShape = new e_2();
        float width = toMeters(viewportWidth);
        // pixelsPerMeter converted to meters is 1 m, so the wall's half-height is 1 m.
        float height = toMeters(pixelsPerMeter);
        wallShape.h(width, height);

        g fixtureDef = new g();
        fixtureDef.a = wallShape;
        fixtureDef.e = .5f;
        fixtureDef.c = 0.3f;
        fixtureDef.d = 0.5f;

        // Top wall centred one half-height above y = 0. Its x is 0, so with a half-width of the
        // full viewport width it reaches one viewport width past both sides.
        bodyDef.c.n(0, -height);
        wallTop = world.c(bodyDef);
        wallTop.c(fixtureDef);

        bodyDef.c.n(0, toMeters(viewportHeight) + height);
        wallBottom = world.c(bodyDef);
        wallBottom.c(fixtureDef);
    }

    private void createVerticalWalls() {
        float width = toMeters(pixelsPerMeter);
        float height = toMeters(viewportHeight);

        b_2 bodyDef = new b_2();
        bodyDef.a = c_2.STATIC;

        e_2 wallShape = new e_2();
        wallShape.h(width, height);

        g fixtureDef = new g();
        fixtureDef.a = wallShape;
        fixtureDef.e = .5f;
        fixtureDef.c = 0.3f;
        fixtureDef.d = 0.5f;

        // The left wall's y is its half-height and not 0, unlike the right wall. Both still fully
        // cover 0..viewportHeight.
        bodyDef.c.n(-width, height);
        wallLeft = world.c(bodyDef);
        wallLeft.c(fixtureDef);

        bodyDef.c.n(toMeters(viewportWidth) + width, 0);
        wallRight = world.c(bodyDef);
        wallRight.c(fixtureDef);
    }

    /**
     * Walls are removed and rebuilt on every layout change, so they follow a new viewport size
     * from setSize. Views that already have a body keep it unless clamping moved the view, in
     * which case the body is recreated at the new position.
     */
    private void rebuildWorld() {
        if (world == null) {
            // Initial gravity is 10 in +y, which is screen-down because view Y grows downward.
            world = new m(new k(0f, 10f));
            createHorizontalWalls();
            createVerticalWalls();
        } else {
            world.d(wallTop);
            world.d(wallBottom);
            world.d(wallLeft);
            world.d(wallRight);
            createHorizontalWalls();
            createVerticalWalls();
        }

        int count = container.getChildCount();
        float viewportLeft = 0;
        float viewportRight = container.getWidth();
        float viewportTop = 0;
        float viewportBottom = container.getHeight();

        for (int j = 0; j < count; j++) {
            View view = container.getChildAt(j);
            a_2 body = (a_2) view.getTag(R.id.gravity_keyboard_body_tag);
            if (body == null) {
                addBodyForView(world, view);
            } else {
                boolean posChanged = clampViewToBounds(viewportLeft, viewportRight,
                        viewportTop, viewportBottom, view);
                if (posChanged) {
                    world.d(body);
                    addBodyForView(world, view);
                }
            }
        }
    }

    private float toPixels(float toPixels) {
        return toPixels * pixelsPerMeter;
    }

    private float toMeters(float toMeters) {
        return toMeters / pixelsPerMeter;
    }

    private float toDegrees(float radians) {
        // Uses 3.14 rather than Math.PI, so angles come out about 0.05% larger.
        return radians / 3.14f * 180;
    }

    /**
     * Returns true if the view was moved on either axis. The X branch returns early only when X
     * needed no change.
     */
    private boolean clampViewToBounds(float viewportLeft, float viewportRight, float viewportTop,
            float viewportBottom, View view) {
        boolean posChanged = false;
        if (view.getY() < viewportTop) {
            view.setY(viewportTop);
            posChanged = true;
        } else if (view.getY() + view.getHeight() > viewportBottom) {
            view.setY(viewportBottom - view.getHeight());
            posChanged = true;
        }

        if (view.getX() < viewportLeft) {
            view.setX(viewportLeft);
        } else if (view.getX() + view.getWidth() > viewportRight) {
            view.setX(viewportRight - view.getWidth());
        } else {
            return posChanged;
        }

        return true;
    }

    public void step() {
        if (!simulating) {
            return;
        }
        // Fixed 1/60 s step with 3 velocity and 10 position iterations per frame, regardless of
        // real frame time.
        world.o(0.016666668f, 3, 10);
        int bodiesCount = container.getChildCount();
        for (int i = 0; i < bodiesCount; i++) {
            View view = container.getChildAt(i);
            a_2 body = (a_2) view.getTag(R.id.gravity_keyboard_body_tag);
            if (body != null) {
                view.setX(toPixels(body.j().a) - (view.getWidth() * .5f));
                view.setY(toPixels(body.j().b) - (view.getHeight() * .5f));
                // The modulo applies to radians before conversion, so it does not wrap the result
                // to 0..360 degrees.
                view.setRotation(toDegrees(body.d() % 360));
            }
        }
        // Invalidating triggers onDraw, which calls step again, so the simulation keeps running
        // while simulating is true.
        container.invalidate();
    }

    public void onLayoutChanged() {
        rebuildWorld();
    }

    public void applyGravity(float x, float y, float accuracy) {
        if (world != null && world.e() != null) {
            // Only the sign of each axis is kept: gravity becomes ±10 per axis.
            world.e().a = x > 0 ? 10f : -10f;
            world.e().b = y > 0 ? 10f : -10f;
        }
        // Once both axes have stayed within accuracy for 10 readings, bodies stop getting the
        // per-reading impulse. Gravity is still updated above.
        if (isSensorStable(x, y, accuracy)) {
            return;
        }
        int bodiesCount = container.getChildCount();
        for (int i = 0; i < bodiesCount; i++) {
            k vec2 = new k(x, y);
            View view = container.getChildAt(i);
            a_2 body = (a_2) view.getTag(R.id.gravity_keyboard_body_tag);
            if (body != null) {
                body.b(vec2, body.j(), true);
            }
        }
    }

    /**
     * Counters cap at 10. lastX and lastY are updated only while not stable, so any later change
     * is measured against the last unstable reading.
     */
    private boolean isSensorStable(float x, float y, float accuracy) {
        float accelerationFilterThreshold = accuracy;
        float diffX = Math.abs(x - lastX);
        float diffY = Math.abs(y - lastY);
        if (diffX < accelerationFilterThreshold) {
            if (stillCountX < 10) {
                ++stillCountX;
            }
        } else {
            stillCountX = 0;
        }
        if (diffY < accelerationFilterThreshold) {
            if (stillCountY < 10) {
                ++stillCountY;
            }
        } else {
            stillCountY = 0;
        }
        if (stillCountX >= 10 && stillCountY >= 10) {
            return true;
        }
        lastX = x;
        lastY = y;
        return false;
    }

    /**
     * Called from onSizeChanged, which runs before onLayout, so the walls built in rebuildWorld
     * see the new size.
     */
    void setSize(int width, int height) {
        GravityPhysics.this.viewportWidth = width;
        GravityPhysics.this.viewportHeight = height;
    }

    public void start() {
        setSimulating(true);
    }

    public void stop() {
        setSimulating(false);
    }

    public void setSimulating(boolean simulating) {
        this.simulating = simulating;
        container.invalidate();
    }
}
