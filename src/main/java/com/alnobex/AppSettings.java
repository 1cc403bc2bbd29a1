/*
 * Keeps the app's settings as public fields. The constructor reads them from the private
 * SharedPreferences file AppSettings, and they are written back only by SaveSettings, so changes
 * to the fields are lost without that call. Each key is the field's own name, and each field's
 * initial value serves as the default when its key is missing.
 */
package com.alnobex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the last scale used and the user's preferences. Loaded when created,
 * written by SaveSettings.
 */
public class AppSettings {
	private static final String PREFERENCES_NAME = "AppSettings";

	public enum eCommunicationType {
		Bluetooth,
		Ethernet
	}

	public boolean Advanced = false;
	public eCommunicationType CommunicationType = eCommunicationType.Ethernet;
	/** The scale's IP address, or its hardware address when it is a Bluetooth one. */
	public String IPAddress = "";
	public int Port = 23;
	public boolean askDescriptionWeightsSaved = false;
	public boolean cacheScalesModel = false;
	public int DecimalsScale = 0;
	public int ScaleDecimals = 0;
	public String ScaleUM = "";

	private SharedPreferences _preferences = null;

	public AppSettings(Context context) {
		_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		LoadSettings();
	}

	private void LoadSettings() {
		Advanced = _preferences.getBoolean("Advanced", Advanced);
		// The type is stored by its enum name; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		CommunicationType = eCommunicationType.valueOf(_preferences.getString("CommunicationType", CommunicationType.name()));
		IPAddress = _preferences.getString("IPAddress", IPAddress);
		Port = _preferences.getInt("Port", Port);
		askDescriptionWeightsSaved = _preferences.getBoolean("askDescriptionWeightsSaved", askDescriptionWeightsSaved);
		cacheScalesModel = _preferences.getBoolean("cacheScalesModel", cacheScalesModel);
		DecimalsScale = _preferences.getInt("DecimalsScale", DecimalsScale);
		ScaleDecimals = _preferences.getInt("ScaleDecimals", ScaleDecimals);
		ScaleUM = _preferences.getString("ScaleUM", ScaleUM);
	}

	public void SaveSettings() {
		// commit writes synchronously; its boolean result is ignored.
		_preferences.edit()
				.putBoolean("Advanced", Advanced)
				.putString("CommunicationType", CommunicationType.name())
				.putString("IPAddress", IPAddress)
				.putInt("Port", Port)
				.putBoolean("askDescriptionWeightsSaved", askDescriptionWeightsSaved)
				.putBoolean("cacheScalesModel", cacheScalesModel)
				.putInt("DecimalsScale", DecimalsScale)
				.putInt("ScaleDecimals", ScaleDecimals)
				.putString("ScaleUM", ScaleUM)
				.commit();
	}

	/** True while no scale has been saved. */
	public boolean isScaleEmpty() {
		// A null, empty or blank address counts as no scale; Port and CommunicationType are not
		// looked at.
		return IPAddress == null || IPAddress.trim().length() == 0;
	}
}
