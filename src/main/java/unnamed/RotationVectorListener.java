/*
 * Turns each rotation-vector reading into a rotation matrix, takes its azimuth and sends it to the
 * activity as a heading; unlike the two-sensor listener it keeps no readings between events.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.ralteria.mobile.MainActivity;

/** Heading in degrees (0 to 360, clockwise from north) from the rotation-vector sensor. */
public final class RotationVectorListener implements SensorEventListener {
    public final MainActivity activity;
    public final float[] rotation = new float[9];
    public final float[] orientation = new float[3];

    public RotationVectorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        // getOrientation gives the azimuth in radians from -π to π; adding 360 before the modulo
        // maps, for example, -45° to 315°.
        activity.sendHeading((Math.toDegrees(orientation[0]) + 360.0) % 360.0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
