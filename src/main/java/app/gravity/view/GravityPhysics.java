/*
 * Runs a JBox2D world whose dynamic bodies mirror the container's child views, converting between
 * pixels and meters at 50 pixels per meter. rebuildWorld creates the world and four static walls
 * around the viewport, then gives each child a body kept in that view's tag. step advances the
 * world by one fixed 1/60 s frame and copies body positions and angles back onto the views.
 * applyGravity sets world gravity from the tilt direction and, unless recent readings are steady,
 * pushes every body with an impulse. setSize must come before rebuildWorld, and rebuildWorld
 * before step, which uses the world directly.
 */
package app.gravity.view;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.ikeyboard.theme.glitter_marble.R;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import java.util.Random;

public class GravityPhysics {

    /**
     * Restitution and friction given to every dynamic body's fixture.
     */
    private float bodyRestitution = 0.3f;
    /**
     * Default body density when a view carries no density tag.
     */
    private float screenDensity = Resources.getSystem().getDisplayMetrics().density;
    private float bodyFriction = 0.3f;
    /**
     * Also used as a pixel length for walls, so each wall's half-thickness is toMeters(50) = 1 m.
     */
    private float pixelsPerMeter = 50f;
    /**
     * While false, step returns at once and stops the draw loop.
     */
    private boolean simulating = true;
    private final Random random = new Random();

    private ViewGroup container;
    private World world;

    private Body wallRight;
    private Body wallLeft;
    private Body wallBottom;
    private Body wallTop;

    /**
     * Set by setSize; the wall shapes are built from these.
     */
    private int viewportWidth;
    private int viewportHeight;

    /*  accelerometer filter */
    private float lastX;
    /**
     * lastX and lastY hold the reference reading; the counters track how many consecutive
     * readings, capped at 10, stayed within accuracy of it.
     */
    private float lastY;
    private int stillCountX;
    private int stillCountY;

    public GravityPhysics(ViewGroup container) {
        this.container = container;
    }

    /**
     * Creates a dynamic body centred on the view's current pixel centre, shaped from the circle
     * tag, and stores it in the body tag where step and applyGravity look it up. The final impulse
     * is random in [-50, 49] on each axis, so each new body starts moving in a random direction.
     */
    private void addBodyForView(World world, View view) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.DYNAMIC;
        bodyDef.position.set(toMeters(view.getX() + view.getWidth() * .5f),
              toMeters(view.getY() + view.getHeight() * .5f));

        Boolean isCircle = (Boolean) view.getTag(R.id.gravity_keyboard_view_circle_tag);
        Shape shape = (isCircle != null && isCircle) ? createCircleShape(view) :
              createRectShape(view);
        Float density = (Float) view.getTag(R.id.gravity_keyboard_view_density_tag);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.restitution = bodyRestitution;
        fixtureDef.friction = bodyFriction;
        // e.g. a density tag of 3.0 gives 3.0 × 239 / 360 ≈ 1.99; with no tag the screen density
        // is scaled the same way.
        fixtureDef.density = (density != null ? density : screenDensity) * 239 / 360;

        Body body = world.createBody(bodyDef);
        body.createFixture(fixtureDef);

        view.setTag(R.id.gravity_keyboard_body_tag, body);
        body.applyLinearImpulse(new Vec2(random.nextInt(100) - 50,
              random.nextInt(100) - 50), body.getWorldCenter());
    }

    private Shape createCircleShape(View view) {
        Shape shape = new CircleShape();
        // Only the width sets the radius; the view height is not used.
        shape.setRadius(toMeters(view.getWidth() * .5f));
        return shape;
    }

    private Shape createRectShape(View view) {
        PolygonShape shape = new PolygonShape();
        // setAsBox takes half-extents, so halving the view size gives a box the same size as the
        // view.
        shape.setAsBox(toMeters(view.getWidth() * .5f), toMeters(view.getHeight() * .5f));
        return shape;
    }

    /**
     * Top and bottom walls are boxes of half-height 1 m, wide enough to span the viewport, placed
     * so that their inner faces lie on y = 0 and y = viewportHeight.
     */
    private void createHorizontalWalls() {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;

        PolygonShape wallShape = new PolygonShape();
        float width = toMeters(viewportWidth);
        float height = toMeters(pixelsPerMeter);
        wallShape.setAsBox(width, height);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = wallShape;
        fixtureDef.density = .5f;
        fixtureDef.restitution = 0.3f;
        fixtureDef.friction = 0.5f;

        bodyDef.position.set(0, -height);
        wallTop = world.createBody(bodyDef);
        wallTop.createFixture(fixtureDef);

        bodyDef.position.set(0, toMeters(viewportHeight) + height);
        wallBottom = world.createBody(bodyDef);
        wallBottom.createFixture(fixtureDef);
    }

    /**
     * Left and right walls are boxes of half-width 1 m, placed so that their inner faces lie on x
     * = 0 and x = viewportWidth.
     */
    private void createVerticalWalls() {
        float width = toMeters(pixelsPerMeter);
        float height = toMeters(viewportHeight);

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;

        PolygonShape wallShape = new PolygonShape();
        wallShape.setAsBox(width, height);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = wallShape;
        fixtureDef.density = .5f;
        fixtureDef.restitution = 0.3f;
        fixtureDef.friction = 0.5f;

        bodyDef.position.set(-width, height);
        wallLeft = world.createBody(bodyDef);
        wallLeft.createFixture(fixtureDef);

        bodyDef.position.set(toMeters(viewportWidth) + width, 0);
        wallRight = world.createBody(bodyDef);
        wallRight.createFixture(fixtureDef);
    }

    /**
     * The first call creates the world with a gravity of 10 pointing down the screen, plus the
     * walls. Later calls replace only the walls, so they fit the new viewport while existing
     * bodies stay. Each child without a body then gets one. A child that already has a body is
     * rebuilt at its current position only when clamping had to move it back inside the container.
     */
    private void rebuildWorld() {
        if (world == null) {
            world = new World(new Vec2(0f, 10f));
            createHorizontalWalls();
            createVerticalWalls();
        } else {
            world.destroyBody(wallTop);
            world.destroyBody(wallBottom);
            world.destroyBody(wallLeft);
            world.destroyBody(wallRight);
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
            Body body = (Body) view.getTag(R.id.gravity_keyboard_body_tag);
            if (body == null) {
                addBodyForView(world, view);
            } else {
                boolean posChanged = clampViewToBounds(viewportLeft, viewportRight,
                        viewportTop, viewportBottom, view);
                if (posChanged) {
                    world.destroyBody(body);
                    addBodyForView(world, view);
                }
            }
        }
    }

    private float toPixels(float meters) {
        return meters * pixelsPerMeter;
    }

    private float toMeters(float pixels) {
        return pixels / pixelsPerMeter;
    }

    private float toDegrees(float radians) {
        return radians / 3.14f * 180;
    }

    /**
     * Moves the view back inside the bounds on each axis and reports whether either axis moved.
     * E.g. a 100 px tall view at y = 950 in a 1000 px container is set to y = 900 and true is
     * returned. The early return only happens when x was in bounds, so it returns the vertical
     * result.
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
        // A fixed 1/60 s step with 3 velocity and 10 position iterations, independent of real
        // frame timing.
        world.step(0.016666668f, 3, 10);
        int bodiesCount = container.getChildCount();
        for (int i = 0; i < bodiesCount; i++) {
            View view = container.getChildAt(i);
            Body body = (Body) view.getTag(R.id.gravity_keyboard_body_tag);
            if (body != null) {
                // Body centres are in meters; converting to pixels and subtracting half the view
                // size gives the view's top-left position.
                view.setX(toPixels(body.getWorldCenter().x) - (view.getWidth() * .5f));
                view.setY(toPixels(body.getWorldCenter().y) - (view.getHeight() * .5f));
                view.setRotation(toDegrees(body.getAngle() % 360));
            }
        }
        // When the container is a GravityLayout this schedules its next onDraw, which calls step
        // again.
        container.invalidate();
    }

    public void onLayoutChanged() {
        rebuildWorld();
    }

    /**
     * Only the sign of each reading sets gravity, at 10 or -10; a reading of exactly 0 counts as
     * negative. The impulse equal to the raw reading is skipped once readings have been steady.
     */
    public void applyGravity(float x, float y, float accuracy) {
        if (world != null && world.getGravity() != null) {
            world.getGravity().x = x > 0 ? 10f : -10f;
            world.getGravity().y = y > 0 ? 10f : -10f;
        }
        if (isSensorStable(x, y, accuracy)) {
            return;
        }
        int bodiesCount = container.getChildCount();
        for (int i = 0; i < bodiesCount; i++) {
            Vec2 vec2 = new Vec2(x, y);
            View view = container.getChildAt(i);
            Body body = (Body) view.getTag(R.id.gravity_keyboard_body_tag);
            if (body != null) {
                body.applyLinearImpulse(vec2, body.getWorldCenter());
            }
        }
    }

    /**
     * While not steady, each reading becomes the new reference, so consecutive readings are
     * compared. Steady means both axis counts reached 10. From then on the reference is frozen, so
     * the drift needed to leave the steady state is measured from the last reading before it. An
     * accuracy of 0 never counts as steady, since no difference is below 0.
     */
    private boolean isSensorStable(float x, float y, float accuracy) {
        float diffX = Math.abs(x - lastX);
        float diffY = Math.abs(y - lastY);
        if (diffX < accuracy) {
            if (stillCountX < 10) {
                ++stillCountX;
            }
        } else {
            stillCountX = 0;
        }
        if (diffY < accuracy) {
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
     * Must be called before rebuildWorld, which sizes the walls from these values.
     */
    void setSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public void start() {
        setSimulating(true);
    }

    public void stop() {
        setSimulating(false);
    }

    /**
     * Invalidating restarts the draw loop after a stop, because step returned without invalidating
     * while simulation was off.
     */
    public void setSimulating(boolean simulating) {
        this.simulating = simulating;
        container.invalidate();
    }
}
