/*
 * Keeps the latest accelerometer and magnetometer readings and, on each event once both are known,
 * derives the device's azimuth from them and hands it to sendHeading.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.ralteria.mobile.MainActivity;

/** Heading in degrees from the accelerometer and magnetometer, once both have reported. */
public final class CompassListener implements SensorEventListener {
    public final MainActivity activity;
    public float[] gravity;
    public float[] geomagnetic;
    public final float[] rotation = new float[9];
    public final float[] orientation = new float[3];

    public CompassListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Any sensor other than the accelerometer is taken as the magnetometer; values are cloned
        // because the framework may reuse the event's array.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone();
        else geomagnetic = event.values.clone();
        if (gravity == null || geomagnetic == null) return;
        // getRotationMatrix returns false, for example in free fall, and such events are skipped.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
        SensorManager.getOrientation(rotation, orientation);
        // An azimuth of -90° becomes (-90 + 360) % 360 = 270.
        activity.sendHeading((Math.toDegrees(orientation[0]) + 360.0) % 360.0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
