/*
 * Static holder for storage paths, the shared AppSettings instance and small helpers. InitApp must
 * run before Settings is read. UpdateApp creates the folders and moves files from the old folder
 * into APP_FOLDER.
 */
package com.alnobex;

import android.content.Context;
import android.os.Environment;

import com.syntweb.communication.Filesystem;
import com.syntweb.communication.Scale;

import java.io.File;

public class App {
	/**
	 * Read only by the move step in UpdateApp.
	 */
	private static final String OLD_APP_FOLDER = Environment.getExternalStorageDirectory().toString() + "/Sw Scale";
	public static final String DINI_FOLDER = Environment.getExternalStorageDirectory().toString() + "/Acme Scales";
	public static final String APP_FOLDER = DINI_FOLDER + "/AlnoBex";
	public static final String SAVE_FILE = APP_FOLDER + "/save.txt";
	public static final String CACHE_SCALES_FILE = APP_FOLDER + "/cache.txt";

	public static final String BUNDLE_MANUAL_TARE = "TMAN";
	
	public static AppSettings Settings = null;
	
	
	
	public static void InitApp(Context context) {
		Settings = new AppSettings(context);
	}
	
	public static void UpdateApp(Context context) {
		// Creo le folder se non esistono
		String[] _folders = new String[] {DINI_FOLDER, APP_FOLDER};
		
		// mkdirs also creates missing parents, so a missing storage path still yields both
		// folders.
		for (String f : _folders) {
			// File System
			File _tmp = new File(f);
			if (!_tmp.exists())
				_tmp.mkdirs();
		}
		
		// Copia le cartelle nella nuova folder e cancella quella vecchia
		File _oldDir = new File(OLD_APP_FOLDER);
		File[] _oldFiles = _oldDir.listFiles();     // null if missing or not listable
		if (_oldFiles != null) {
	        // Each file is read, written under the same name in APP_FOLDER and then deleted; the
	        // old folder is deleted after the loop.
	        for (File f : _oldFiles) {
	        	String _content = Filesystem.ReadFile(f.getAbsolutePath());
	        	Filesystem.WriteFile(App.APP_FOLDER + "/" + f.getName(), _content);	            	
	        	f.delete();
	        }
	        _oldDir.delete();
		}
	}
	
	/** Salva la scala attuale come ultima scala usata */
	public static void SaveScale(Context context, Scale sc)
	{
		// Bluetooth stores its address in IPAddress and keeps the old Port. Other communication
		// types change only Advanced before the settings are saved.
		App.Settings.Advanced = false;
		
		switch (sc.getCommunicationType()) {
		case Bluetooth:
			App.Settings.CommunicationType = AppSettings.eCommunicationType.Bluetooth;
			App.Settings.IPAddress = sc.getBluetoothAddress();
			break;
		case TCP_IP:
			App.Settings.CommunicationType = AppSettings.eCommunicationType.Ethernet;
			App.Settings.IPAddress = sc.getIPAddress();
			App.Settings.Port = sc.getPortTCP();
			break;
		}
		
		App.Settings.SaveSettings();
	}
	
	public static String FormatNumber(float value, int decimals) {
		// Width 8 with the given decimals, using the default locale; for example, 12.5f with 2
		// gives "   12.50".
		return String.format("%8." + decimals + "f", value);
	}	
}
