/*
 * Stand-in for the PowerA controller SDK (a device): a motion event carries the axis values it is
 * made with, indexed by android.view.MotionEvent's axis constants.
 */
package com.bda.controller;

public class MotionEvent {

	public MotionEvent(float[] axisValues) {
		mAxisValues = axisValues.clone();
	}

	public float getAxisValue(int axis) {
		return (axis < mAxisValues.length) ? mAxisValues[axis] : 0.0f;
	}

	private final float[] mAxisValues;
}
