package com.norravex.android.card;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and reports a shake: SHAKE_COUNT jolts (changes of acceleration above
 * FORCE_THRESHOLD between two readings), each within SHAKE_WINDOW ms of the one before.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	private static final float FORCE_THRESHOLD = 10f;
	private static final long SHAKE_WINDOW = 500;
	private static final int SHAKE_COUNT = 3;

	private SensorManager mSensorManager;
	private OnShakeListener mShakeListener;
	private float[] mLast;
	private long mLastJolt;
	private int mJolts;

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
		if (listener != null) {
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				// Without an accelerometer nothing is registered and onShake never comes.
				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
		// Dropping the last reading keeps the first one after a resume from being measured against
		// an old one.
		mLast = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Nanoseconds to milliseconds: 1,500,000,000 becomes 1500.
		long now = event.timestamp / 1000000;
		float[] v = event.values;
		if (mLast != null) {
			// x going from 15 to -15 alone gives 30.
			float change = Math.abs(v[0] - mLast[0]) + Math.abs(v[1] - mLast[1]) + Math.abs(v[2] - mLast[2]);
			if (change > FORCE_THRESHOLD) {
				// mLastJolt starts at 0, so the first jolt normally starts the count at 1, as any
				// gap over SHAKE_WINDOW does.
				mJolts = (now - mLastJolt > SHAKE_WINDOW) ? 1 : mJolts + 1;
				mLastJolt = now;
				// Only the jolt that completes the shake reports it, so one shake calls onShake once.
				if (mJolts == SHAKE_COUNT && mShakeListener != null) {
					mShakeListener.onShake();
				}
			}
		}
		// Copied because the event's array may be refilled for the next event.
		mLast = v.clone();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
