/*
 * Wraps one tare as a float. toString gives Float's text, e.g. 3.0, which is what the tare list
 * shows.
 */
package com.tcp_develop;

/**
 * A manual tare value, as listed by Dialog_ManualTares and sent to the scale.
 */
public class Tare {
	private float value = 0;

	public Tare(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
