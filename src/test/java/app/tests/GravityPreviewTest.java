/*
 * Robolectric tests of the GravityLayout preview on TabThemeActivity, whose child views follow
 * jbox2d bodies that fall under a gravity driven by accelerometer readings. setUp registers a
 * shadow accelerometer, installs ID_C, builds the screen and takes the layout from rlPreview. read
 * sends one reading to every registered sensor listener, draw renders frames to an offscreen
 * bitmap to step the world, and bodies measures where the child views ended up. The tests check
 * movement, containment by the walls, when a reading pushes the bodies, and sensor registration
 * across pause, resume and destroy.
 */
package app.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import app.ads.loader.ApplyAdLoader;
import app.data.config.model.constants.ThemeIds;
import app.gravity.view.GravityLayout;

import com.bralerix.plugin.themestore.activity.TabThemeActivity;
import com.ikeyboard.theme.glitter_marble.R;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class GravityPreviewTest {
    private final SensorManager sensors = Host.app().getSystemService(SensorManager.class);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<TabThemeActivity> screen;
    private GravityLayout layout;

    /** The apply screen's preview, on a device with an accelerometer. */
    @Before
    public void setUp() {
        // Registered before the activity is built, so the accelerometer already exists when the
        // screen starts.
        shadowOf(sensors).addSensor(accelerometer);
        Host.install(ThemeIds.ID_C, 1300);
        Host.run(1000);
        ApplyAdLoader.state = ApplyAdLoader.ApplyLoadState.FAILED;
        screen = Robolectric.buildActivity(TabThemeActivity.class).setup();
        Host.run(300);
        // The layout is expected as the second child of rlPreview; the cast fails if that order
        // changes.
        layout = (GravityLayout) ((ViewGroup) screen.get().findViewById(R.id.rlPreview)).getChildAt(1);
    }

    private void read(float x, float y) {
        // Each reading has a z of 0 and the same timestamp, 1.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, 0}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
    }

    /** Each draw steps the world by 1/60 s. */
    private void draw(int frames) {
        // The canvas matches the layout's size, so drawing covers the whole preview area.
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            layout.draw(canvas);
        }
    }

    /** The bodies' left, top, right and bottom edges; then their mean y. */
    private float[] bodies() {
        // Sentinels of ±1e9 make the first child replace them. b[4] adds each y divided by the
        // child count, giving the mean; with ys of 100 and 300 and two children it is 50 + 150 =
        // 200.
        float[] b = {1e9f, 1e9f, -1e9f, -1e9f, 0};
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            b[0] = Math.min(b[0], v.getX());
            b[1] = Math.min(b[1], v.getY());
            b[2] = Math.max(b[2], v.getX() + v.getWidth());
            b[3] = Math.max(b[3], v.getY() + v.getHeight());
            b[4] += v.getY() / layout.getChildCount();
        }
        return b;
    }

    private Body body() {
        // The first child carries its jbox2d Body as a view tag, which gives access to its
        // velocity and its world.
        return (Body) layout.getChildAt(0).getTag(R.id.gravity_keyboard_body_tag);
    }

    @Test
    public void readingsMoveTheBodies() {
        assertEquals(4, layout.getChildCount());
        draw(600);
        float before = bodies()[4];
        read(0, -9.8f); // the device upside down
        draw(600);
        // The mean y must rise by more than a third of the height; for a 900 px layout, a mean of
        // 800 must end below 500.
        assertTrue(before + " -> " + bodies()[4], bodies()[4] < before - layout.getHeight() / 3f);
    }

    @Test
    public void wallsKeepTheBodiesInsideTheLayout() {
        draw(120); // they start stacked in the middle with random pushes
        // Tolerance for the wall checks is a quarter of a child's width.
        float slack = layout.getChildAt(0).getWidth() / 4f; // a box at rest may stand tilted
        for (float[] tilt : new float[][] {{0, 9.8f}, {9.8f, -9.8f}, {-9.8f, 0}, {9.8f, 9.8f}}) {
            read(tilt[0], tilt[1]);
            draw(300);
            float[] b = bodies();
            Vec2 g = body().getWorld().getGravity();
            String at = java.util.Arrays.toString(b);
            // Every edge must lie inside the layout, with 1 px of tolerance.
            assertTrue(at, b[0] > -1 && b[1] > -1 && b[2] < layout.getWidth() + 1 && b[3] < layout.getHeight() + 1);
            assertEquals(at, g.x < 0 ? 0 : layout.getWidth(), g.x < 0 ? b[0] : b[2], slack);
            assertEquals(at, g.y < 0 ? 0 : layout.getHeight(), g.y < 0 ? b[1] : b[3], slack);
        }
    }

    @Test
    public void steadyReadingsOnlyTurnGravity() {
        Vec2 v = null;
        for (int i = 1; i <= 10; i++) {
            // Cloned so the saved value can't follow later changes to the body's velocity vector.
            v = body().getLinearVelocity().clone();
            // Alternating x of ±0.5 with y 5: each of these ten readings must change the velocity.
            read(i % 2 == 0 ? 0.5f : -0.5f, 5);
            assertNotEquals("reading " + i + " pushes", v, body().getLinearVelocity());
        }
        v = body().getLinearVelocity().clone();
        read(-0.5f, 5.9f); // within the accuracy (2) of the last push for the tenth time
        assertEquals(v, body().getLinearVelocity());
        // Gravity is (10, 10) after readings whose y is positive.
        assertEquals(new Vec2(10, 10), body().getWorld().getGravity());
        // Flipping the sign of y is outside that accuracy, so it pushes the bodies again and turns
        // gravity to (10, -10).
        read(-0.5f, -5);
        assertNotEquals(v, body().getLinearVelocity());
        assertEquals(new Vec2(10, -10), body().getWorld().getGravity());
    }

    @Test
    public void pauseStopsAndResumeRestartsThePreview() {
        // Exactly one sensor listener while the screen is resumed.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        screen.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        float y = layout.getChildAt(0).getY();
        draw(60);
        // A delta of 0 requires no movement at all while paused.
        assertEquals("no steps while paused", y, layout.getChildAt(0).getY(), 0f);
        screen.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        draw(60);
        // With delta 0.5, the child must have moved by more than half a pixel after resuming.
        assertNotEquals(y, layout.getChildAt(0).getY(), 0.5f);
        screen.pause().stop().destroy();
        assertTrue("released on detach", shadowOf(sensors).getListeners().isEmpty());
    }
}
