package com.alnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syntweb.communication.Filesystem;
import com.tcp_develop.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Set;
import java.util.TreeSet;

import scale.ScaleStandIn;

/** Jobs 3 and 4: scanning the Wi-Fi subnet for scales, and connecting by address. */
@RunWith(RobolectricTestRunner.class)
public class Activity_DevicesTCPTest extends ScaleTestBase {

	private Activity_DevicesTCP screen;

	@Before
	public void WifiOnLoopback() throws Exception {
		WifiInfo _info = ShadowWifiInfo.newInstance();
		shadowOf(_info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		WifiManager _wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(_wifi).setConnectionInfo(_info);
	}

	/** Splash, then Wi-Fi on the new-scale screen, as a new user does. */
	private void OpenDevices() {
		Activity_NewScale _newScale = Follow(Open(Activity_Splashscreen.class, null), Activity_NewScale.class);
		_newScale.findViewById(R.id.btnNewScaleWifi_act_new_scale).performClick();
		screen = Follow(_newScale, Activity_DevicesTCP.class);
	}

	private LinearLayout List() {
		return (LinearLayout) screen.findViewById(R.id.lstDevices_act_devices_tcp);
	}

	private Set<String> Listed() {
		Set<String> _items = new TreeSet<String>();
		for (int i = 0; i < List().getChildCount(); i++) {
			View _item = List().getChildAt(i);
			_items.add(((TextView) _item.findViewById(R.id.lblAddress_device_item)).getText() + " "
					+ ((TextView) _item.findViewById(R.id.lblModel_device_item)).getText());
		}
		return _items;
	}

	private void WaitForList(String... expected) throws Exception {
		Set<String> _expected = new TreeSet<String>(java.util.Arrays.asList(expected));
		WaitFor("the devices " + _expected, () -> Listed().equals(_expected));
	}

	/**
	 * Reads the screen's private _searching field by reflection.
	 */
	private boolean Searching() {
		return ReflectionHelpers.<Boolean>getField(screen, "_searching");
	}

	private void ExpectMainScreenWeight(String weight) throws Exception {
		WaitFor("the main screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
		Activity_ScaleMain _main = Follow(screen, Activity_ScaleMain.class);
		WaitFor("the weight", () -> ((TextView) _main.findViewById(R.id.lblValue)).getText().toString().equals(weight));
	}

	@Test
	public void theScanListsEachScaleAndAClickOpensItOnTheMainScreen() throws Exception {
		// The main screen later shows this load 5 as    5.000.
		StartStandIn("127.0.0.5", 23, "M5").command("load 5");
		ScaleStandIn _nine = StartStandIn("127.0.0.9", 23, "M9");
		OpenDevices();
		WaitForList("127.0.0.5 M5", "127.0.0.9 M9");
		WaitFor("the scan to end", () -> !Searching());

		// A search that the user leaves: the scale that answers is listed on return
		_nine.stop();
		shadowOf(screen).clickMenuItem(R.id.action_search);
		Lifecycle(screen).pause().stop().saveInstanceState(new Bundle());
		WaitFor("the scan to end", () -> !Searching());
		Lifecycle(screen).restart().start().resume();
		WaitForList("127.0.0.5 M5");

		List().getChildAt(0).performClick();
		assertEquals("127.0.0.5", App.Settings.IPAddress);
		assertEquals(23, App.Settings.Port);
		ExpectMainScreenWeight("   5.000");
	}

	@Test
	public void withTheCacheOnASecondScanTakesTheModelFromIt() throws Exception {
		StartStandIn("127.0.0.5", 23, "M5");
		AppSettings _settings = new AppSettings(RuntimeEnvironment.getApplication());
		_settings.cacheScalesModel = true;
		_settings.SaveSettings();
		OpenDevices();
		WaitForList("127.0.0.5 M5");
		// The first scan writes the model it read to the cache file as an address;model line.
		WaitFor("the model cached", () -> Filesystem.ReadFile(App.CACHE_SCALES_FILE).equals("127.0.0.5;M5\n"));

		// The cached model is overwritten, so CACHED on the list can only come from the cache.
		Filesystem.WriteFile(App.CACHE_SCALES_FILE, "127.0.0.5;CACHED\n");
		WaitFor("a new search", () -> {
			// The search item is tapped on every poll until a row shows the cached model.
			shadowOf(screen).clickMenuItem(R.id.action_search);
			return Listed().contains("127.0.0.5 CACHED");
		});
	}

	@Test
	public void connectByAddressOpensThatScale() throws Exception {
		// Port 0 is passed here; the port actually used is read back with getPort.
		ScaleStandIn _scale = StartStandIn("127.0.0.1", 0, "M1");
		_scale.command("load 2");
		OpenDevices();
		((EditText) screen.findViewById(R.id.txtManualIP_act_devices_tcp)).setText("127.0.0.1");
		((EditText) screen.findViewById(R.id.txtManualPort_act_devices_tcp)).setText("");
		screen.findViewById(R.id.btnConnect_act_devices_tcp).performClick();
		assertNull(shadowOf(screen).peekNextStartedActivity());
		((EditText) screen.findViewById(R.id.txtManualPort_act_devices_tcp)).setText(String.valueOf(_scale.getPort()));
		screen.findViewById(R.id.btnConnect_act_devices_tcp).performClick();
		// The typed port is saved in the settings before the main screen opens.
		assertEquals(_scale.getPort(), App.Settings.Port);
		ExpectMainScreenWeight("   2.000");
	}
}
