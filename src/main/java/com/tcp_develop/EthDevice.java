/*
 * Declares the callbacks of a network device search: its start, each device found with its IP and
 * kind, and the final count.
 */
package com.tcp_develop;

/**
 * Types of a search for devices on the local network.
 */
public class EthDevice {
	public enum eDeviceType {
		Scale
	}

	public interface EthDeviceListener {
		void onSearchStarted();

		void onFindDevice(String IP, eDeviceType DeviceType);

		void onSearchCompleted(int nDeviceFinded);
	}
}
