/*
 * Shows the Bluetooth scales to choose from, one Fragment_DeviceItem per device inside lstDevices.
 * onStart turns Bluetooth on through BluetoothUtils and rebuilds the list from the bonded devices.
 * The search menu item starts discovery, and search_receiver adds each device found and clears
 * _searching when discovery ends. Item clicks come back through item_listener: a bonded scale goes
 * to SelectScale, which saves it and opens Activity_ScaleMain, while an unbonded one is asked to
 * bond. The receiver is registered in onCreate and unregistered in onDestroy, so found devices
 * keep arriving while the screen is stopped.
 */
package com.alnobex;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.syntweb.communication.BluetoothUtils;
import com.syntweb.communication.Scale;
import com.syntweb.communication.Utils;
import com.tcp_develop.R;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth scales and those found by a search. A paired scale is saved and the
 * main screen is opened; an unpaired one is paired first.
 */
public class Activity_DevicesBluetooth extends Activity
{
	/**
	 * Set first in onDestroy, so that a device found afterwards is no longer turned into a
	 * fragment.
	 */
	private boolean _appClosed = false;
	/**
	 * True from startDiscovery until ACTION_DISCOVERY_FINISHED. It drives the progress spinner and
	 * hides the search item, and while it is true a second tap on search is ignored.
	 */
	private boolean _searching = false;
	/**
	 * Null until onCreateOptionsMenu runs, which is why ShowSearch checks it.
	 */
	private MenuItem menuSearch = null;
	private LinearLayout lstDevices = null;
	/**
	 * Mirrors the fragments shown in lstDevices. AddDevice uses it to skip duplicate addresses,
	 * and RemoveDevices and onDestroy use it to dispose each item.
	 */
	private ArrayList<Fragment_DeviceItem> fragments = new ArrayList<Fragment_DeviceItem>();

	private Fragment_DeviceItem.ItemListener item_listener = new Fragment_DeviceItem.ItemListener() {
		@Override
		public void ItemClick(Fragment_DeviceItem item)
		{
			SelectScale(item.getScale());
		}

		@Override
		public void PairStart(Fragment_DeviceItem item)
		{
			// Only starts bonding and leaves the list as it is; the fragment reads the bond state
			// at click time, so a later click on the same row, once bonded, goes to ItemClick.
			BluetoothUtils.getBluetoothAdapter().getRemoteDevice(item.getScale().getBluetoothAddress()).createBond();
		}
	};

	/** Devices found by the search, and its end. */
	private BroadcastReceiver search_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
			{
				BluetoothDevice _device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				AddDevice(_device);
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
			{
				// ACTION_DISCOVERY_FINISHED also arrives after cancelDiscovery, so the spinner
				// goes and the search item comes back either way.
				_searching = false;
				ShowSearch();
			}
		}
	};

	private void InitDesigner()
	{
		lstDevices = (LinearLayout)findViewById(R.id.lstDevices_act_devices_bluetooth);
	}

	private void ShowSearch()
	{
		// Works only because onCreate requests FEATURE_INDETERMINATE_PROGRESS before
		// setContentView.
		setProgressBarIndeterminateVisibility(_searching);

		if(menuSearch != null)
			menuSearch.setVisible(!_searching);
	}

	private void RemoveDevices()
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// Each fragment is also disposed, so an item still reading its model closes its
		// connection.
		for(int i=0; i<fragments.size(); i++)
		{
			ft.remove(fragments.get(i));
			fragments.get(i).Dispose();
		}

		ft.commit();

		// Cleared after the commit so AddDevice no longer treats the old addresses as duplicates,
		// letting the same bonded devices be listed again.
		fragments.clear();
	}

	private void AddDevice(BluetoothDevice device)
	{
		// A device already listed is not added twice
		for(Fragment_DeviceItem frag : fragments)
			if(frag.getScale().getBluetoothAddress().equals(device.getAddress()))
				return;

		if(!_appClosed)
		{
			Fragment_DeviceItem frag = Fragment_DeviceItem.newInstance(getApplicationContext(), new Scale(device));
			frag.addListener(item_listener);
			fragments.add(frag);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(lstDevices.getId(), frag);
			// A device may be found after the user has left the screen and its state is saved.
			ft.commitAllowingStateLoss();

			// Only a paired scale can be asked its model
			if(device.getBondState() == BluetoothDevice.BOND_BONDED)
				frag.Start();
		}
	}

	private void ShowPairedDevices()
	{
		// Starts from an empty list each time onStart runs, so returning to the screen drops
		// devices found earlier and shows only the bonded ones.
		RemoveDevices();

		for(BluetoothDevice device : BluetoothUtils.getBluetoothAdapter().getBondedDevices())
			AddDevice(device);
	}

	/**
	 * Persists the scale, then after 2 s opens the main screen with FLAG_ACTIVITY_CLEAR_TOP and
	 * closes this one.
	 */
	private void SelectScale(Scale scale)
	{
		BluetoothUtils.getBluetoothAdapter().cancelDiscovery();
		// Afterwards App.Settings holds CommunicationType Bluetooth and the device address in
		// IPAddress, as the Bluetooth test checks.
		App.SaveScale(getApplicationContext(), scale);

		new Thread(new Runnable() { @Override public void run() {
			// The two-second wait runs on its own thread, so the UI thread is not blocked while it
			// lasts.
			Utils.Wait(2000);

			Intent _intent = new Intent(getApplicationContext(),Activity_ScaleMain.class);
			// CLEAR_TOP closes the screens above an Activity_ScaleMain already in the task instead
			// of stacking another one.
			_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(_intent);
			finish();

		}}).start();
	}

	private void Bluetooth_StartSearch()
	{
		if(!_searching)
		{
			_searching = true;
			ShowSearch();
			BluetoothUtils.getBluetoothAdapter().startDiscovery();
		}
	}

	/***************************************** STANDARD ACTIVITY *******************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_devices_bluetooth);

		InitDesigner();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		IntentFilter _filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		_filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered for the activity's whole life rather than per start, so ACTION_FOUND is
		// handled even while the screen is stopped; AddDevice therefore commits with state loss
		// allowed.
		registerReceiver(search_receiver, _filter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Bluetooth is switched on before the bonded devices are read.
		BluetoothUtils.Switch(true);

		ShowPairedDevices();
	}

	@Override
	protected void onDestroy()
	{
		_appClosed = true;

		super.onDestroy();

		unregisterReceiver(search_receiver);
		BluetoothUtils.getBluetoothAdapter().cancelDiscovery();

		for(int i=0; i<fragments.size(); i++)
		{
			fragments.get(i).Dispose();
		}

		fragments.clear();
	}

	@Override
	public void onBackPressed()
	{
		// Back leads to the connection-type choice rather than the previous screen.
		Intent _intent = new Intent(getApplicationContext(),Activity_NewScale.class);

		startActivity(_intent);

		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_devices, menu);

		menuSearch = menu.findItem(R.id.action_search);

		// The menu can be built while a search is already running, so the item's visibility is set
		// from _searching straight away.
		ShowSearch();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:

				Bluetooth_StartSearch();

				break;
			default:
				break;
		}

		return true;
	}
}
