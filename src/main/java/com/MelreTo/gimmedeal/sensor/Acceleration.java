package com.MelreTo.gimmedeal.sensor;

import android.hardware.SensorManager;

import com.MelreTo.gimmedeal.AlarmAcceleratorService;

/**
 * One accelerometer reading, in m/s².
 */
public class Acceleration {

	private final float x;
	private final float y;
	private final float z;

	public Acceleration(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float magnitude() {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	// the change of magnitude since the other reading; 0 when there is none
	public float differenceFrom(Acceleration other) {
		if (other == null) {
			return 0;
		}
		return Math.abs(magnitude() - other.magnitude());
	}

	public boolean isCloseTo(Acceleration other) {
		return differenceFrom(other) < AlarmAcceleratorService.accelerationDelta;
	}

	// a phone at rest feels gravity alone
	public boolean isMoving() {
		return Math.abs(magnitude() - SensorManager.GRAVITY_EARTH) > AlarmAcceleratorService.triggerValue;
	}
}
