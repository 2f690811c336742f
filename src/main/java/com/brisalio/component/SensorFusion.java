package com.brisalio.component;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The orientation of the camera (looking out of the device's back) from the platform's fused
 * rotation vector sensor. The delegate gets the orientation as azimuth, pitch and roll in radians,
 * taken with the device's camera axis as the forward axis.
 */
public class SensorFusion implements SensorEventListener {
	public interface Delegate {
		void onOrientationUpdate(float[] fusedOrientation);
	}

	private final SensorManager sensorManager;
	private final Delegate delegate;
	private final float[] rotation = new float[9];
	private final float[] cameraRotation = new float[9];
	private final float[] orientation = new float[3];

	public SensorFusion(Context context, Delegate delegate) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.delegate = delegate;
	}

	/** @return true when the device has a rotation vector sensor (and a gyroscope, if required). */
	public boolean areSensorsSupported(boolean requireGyroscope) {
		if (sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) return false;
		return !requireGyroscope || sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
	}

	public void onResume() {
		if (sensorManager == null) return;
		final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void onPause() {
		if (sensorManager != null) sensorManager.unregisterListener(this);
	}

	/** The compass heading of the camera axis in degrees, 0 up to 360. */
	public double calculateHeading(float[] fusedOrientation) {
		return (Math.toDegrees(fusedOrientation[0]) + 360.0) % 360.0;
	}

	/** The camera axis's angle above the horizon in degrees (negative below it). */
	public double calculateVerticalTilt(float[] fusedOrientation) {
		return -Math.toDegrees(fusedOrientation[1]);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
		SensorManager.getRotationMatrixFromVector(rotation, event.values);
		// Turn the frame so that the camera axis becomes the forward (y) axis.
		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, cameraRotation);
		SensorManager.getOrientation(cameraRotation, orientation);
		if (delegate != null) delegate.onOrientationUpdate(orientation.clone());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
