// Stand-in replacement of the outside library com.syntweb.communication: Wi-Fi helpers (own IP
// address, radio on/off).
package com.syntweb.communication;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

	/** The Wi-Fi IPv4 address as "a.b.c.d" ("0.0.0.0" when there is none). */
	public static String getIPAddress(Context context) {
		int ip = 0;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null)
				ip = info.getIpAddress();
		}
		// The int holds the first byte of the address in its lowest 8 bits
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	/** Turns Wi-Fi on or off when it is not so already. */
	public static void Switch(Context context, boolean on) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null && wifi.isWifiEnabled() != on)
			wifi.setWifiEnabled(on);
	}
}
