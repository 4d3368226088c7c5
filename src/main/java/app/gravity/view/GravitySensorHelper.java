/*
 * Connects the accelerometer to a GravityLayout. initialize fills the layout with one image view
 * per body spec of the keyboard layout and tags each with the shape and density the physics reads.
 * startListening and stopListening register or unregister the sensor and start or stop the
 * simulation together. The listening flag keeps the two paired, so repeated calls do nothing, and
 * both need initialize to have found a sensor service.
 */
package app.gravity.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.keyboard.KeyboardLayout;
import com.bralerix.plugin.keyboard.KeyboardModel;

public class GravitySensorHelper {

    private SensorEventListener sensorListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // no-op
        }

        @Override
        public void onSensorChanged(SensorEvent e) {
            if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // With the device upright, values[1] is positive, which becomes downward screen
                // gravity; x is negated so that a rightward tilt also gives a positive value.
                float x = -e.values[0];
                float y = e.values[1];
                // The sensor status, capped at medium, becomes the steadiness threshold; a status
                // of 0 never counts as steady.
                gravityLayout.updateGravity(x, y, Math.min(e.accuracy, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM));
            }
        }
    };
    private GravityLayout gravityLayout;
    private boolean listening;
    private Sensor accelerometer;
    private SensorManager sensorManager;

    public void initialize(Context context, KeyboardLayout layout, GravityLayout gravityLayout) {
        this.gravityLayout = gravityLayout;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service, no body views are added and sensorManager stays null, so start
        // and stop listening do nothing.
        if (sensorManager == null) {
            return;
        }
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every body view shares these centred params, so all of them start stacked at the
        // layout's centre until the physics moves them.
        layoutParams.gravity = Gravity.CENTER;
        for (KeyboardModel.BodySpec spec : layout.getBodies()) {
            ImageView view = new ImageView(context);
            view.setImageDrawable(layout.getDrawable(spec.drawableRes));
            // GravityPhysics reads these tags when it creates each view's body.
            view.setTag(R.id.gravity_keyboard_view_circle_tag, spec.circle);
            view.setTag(R.id.gravity_keyboard_view_density_tag, spec.density);
            gravityLayout.addView(view, layoutParams);
        }
    }

    public void stopListening() {
        if (gravityLayout != null && sensorManager != null && listening) {
            gravityLayout.stop();
            sensorManager.unregisterListener(sensorListener, accelerometer);
            listening = false;
        }
    }

    public void startListening() {
        if (gravityLayout != null && sensorManager != null && !listening) {
            gravityLayout.start();
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            listening = true;
        }
    }
}
