/*
 * Finds scales on the local WiFi subnet and lets the user pick one, either from the scan results
 * or by typing an IP and port. Starting a scan sets _searching and runs rSearch on a background
 * thread. That thread splits the subnet's 254 host addresses among worker threads, and each worker
 * probes port 23 on its own slice. Every view change goes through _handler: clearing the list,
 * adding each responding address as a Fragment_DeviceItem, and toggling the progress spinner.
 * Picking a scale, from the list or by manual connect, saves it and then opens Activity_ScaleMain.
 */
package com.alnobex;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syntweb.communication.Scale;
import com.syntweb.communication.Utils;
import com.syntweb.communication.WifiUtils;
import com.tcp_develop.EthDevice;
import com.tcp_develop.R;

import java.util.ArrayList;
import java.util.List;

public class Activity_DevicesTCP extends Activity
{
	/**
	 * Set first in onDestroy. The scan loop and AddDevice both check it, so results that arrive
	 * after teardown are dropped.
	 */
	private boolean _appClosed = false;
	/**
	 * True from the moment a scan is requested until all workers have ended. It drives the
	 * spinner, hides the search menu item and blocks a second scan.
	 */
	private boolean _searching = false;
	/**
	 * Built with the activity on the main thread, so posted runnables run there; background
	 * threads use it for every view change.
	 */
	private Handler _handler = new Handler();
	private MenuItem menuSearch = null;
	private LinearLayout lstDevices = null;
	private EditText txtIP = null;
	private EditText txtPort = null;
	private Button btnConnect = null;
	/**
	 * One entry per listed device, in the order found; RemoveDevices and onDestroy dispose each
	 * one before clearing the list.
	 */
	private ArrayList<Fragment_DeviceItem> fragments = new ArrayList<Fragment_DeviceItem>();


	private EthDevice.EthDeviceListener search_listener = new EthDevice.EthDeviceListener()
	{
		@Override public void onSearchStarted()
		{
			_searching = true;

			_handler.post(new Runnable()
			{ @Override public void run()
			{
				ShowSearch();
				RemoveDevices();
			}});
		}

		@Override
		public void onFindDevice(final String IP,final EthDevice.eDeviceType DeviceType)
		{
			_handler.post(new Runnable()
			{ @Override public void run()
			{   
				AddDevice(IP);
			}});
		}

		@Override
		public void onSearchCompleted(final int nDeviceFinded)
		{
			_searching = false;
			
			_handler.post(new Runnable()
			{ @Override public void run()
			{
				ShowSearch();
			}});
		}     
	};
	
	private Fragment_DeviceItem.ItemListener item_listener = new Fragment_DeviceItem.ItemListener() {
		@Override
		public void ItemClick(Fragment_DeviceItem item)
		{
			// Tapping a listed device selects its scale; PairStart is ignored.
			SelectScale(item.getScale());
		}

		@Override
		public void PairStart(Fragment_DeviceItem item)
		{}
	};

	
	private View.OnClickListener btnConnect_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String ip = txtIP.getText().toString().trim();
            int port;
            try {
                // Integer.valueOf throws NumberFormatException on blank or non-numeric text, which
                // returns before any Scale is built.
                port = Integer.valueOf(txtPort.getText().toString());
            } catch (NumberFormatException e) {
                return;     // A blank or non-numeric port connects nowhere
            }

            Scale sc = new Scale(ip,port);
            SelectScale(sc);
        }
    };
	
	
	private Thread thrSearch = null;
	private Runnable rSearch = new Runnable()
	{
		@Override public void run()
		{
			// The phone's WiFi address supplies the subnet prefix for the scan.
			String myIP = WifiUtils.getIPAddress(getApplicationContext());
			
			_searching = true;
			// Clearing the old list is posted before any worker starts, so on the main thread it
			// runs ahead of any new AddDevice.
			_handler.post(new Runnable() { @Override public void run() {
				RemoveDevices();
				ShowSearch();
			}});

			String[] addresses = new String[254];
			for(int i=1; i<=254; i++)
			{ 
				// The prefix keeps everything up to and including the last dot, so a phone address
				// ending in .37 gives candidates ending .1 through .254.
				addresses[i-1] =  myIP.substring(0,myIP.lastIndexOf(".")+1) + String.valueOf(i);
			}
			
			List<Thread> tasks = new ArrayList<Thread>();

			int offset = 0;
			final int nPacks = 10;

			for(int i=0; i<=nPacks; i++)
			{
				// The loop runs nPacks+1 times. The first ten slices get 254/10 = 25 addresses
				// each (250 in total) and the eleventh gets the remaining 4, so 11 workers cover
				// all 254 addresses.
				int length = (i != nPacks) ? addresses.length / nPacks : addresses.length - offset;

				String[] addr = new String[length];

				System.arraycopy(addresses, offset, addr, 0, length);

				offset += length;

				Thread thr = new Thread(new rTestAddressesIP(addr));
				
				tasks.add(thr);
			}

			for(Thread t : tasks)
				t.start();
			
			// Polls the workers until none is alive, then clears the searching state and returns.
			while(!_appClosed)
			{
				boolean _running = false;
				
				for(Thread t : tasks)
				{
					if(t.isAlive())
					{
						_running = true;
						break;
					}
				}

				if(!_running)
				{
					_searching = false;
					
					_handler.post(new Runnable() {@Override public void run() {
						ShowSearch();
					}});
					
					return;
				}
				
				// Waits 100 ms between polls.
				Utils.Wait(100);
			}


			// Reached only when the activity closed while workers were still alive.
			for(Thread t : tasks)
				t.interrupt();
		}
	};

	/**
	 * Probes each address in its slice one after another and posts each responder to the list.
	 */
	public class rTestAddressesIP implements Runnable
	{
		private String[] addressesIP = new String[] { };

		public rTestAddressesIP(String[] ip)
		{
			addressesIP = ip;
		}

		@Override public void run()
		{
			for(String ip : addressesIP)
			{
				// Every probe uses port 23, and a blocking test means the slice is handled
				// serially.
				Scale sc = new Scale(ip,23);
				boolean _available = sc.TestConnection();

				if(_available)
				{
					_handler.post(new Runnable() { @Override public void run() {
						AddDevice(ip);
					}});
				}
			}
		}
	}

	private void InitDesigner()
	{
		lstDevices = (LinearLayout)findViewById(R.id.lstDevices_act_devices_tcp);
		
		txtIP = (EditText)findViewById(R.id.txtManualIP_act_devices_tcp);
		txtPort = (EditText)findViewById(R.id.txtManualPort_act_devices_tcp);
		btnConnect = (Button)findViewById(R.id.btnConnect_act_devices_tcp);

		// Prefilled values for manual connect; the user can overwrite them.
		txtIP.setText("192.168.16.254");
		txtPort.setText("8080");
		
		btnConnect.setOnClickListener(btnConnect_click);

        Utils.HideVirtualKeyboard(getWindow());
	}

	private void ShowSearch()
	{
		// The spinner works only because onCreate requested the indeterminate-progress window
		// feature.
		setProgressBarIndeterminateVisibility(_searching);

		// The menu may not exist yet; onCreateOptionsMenu calls ShowSearch again once it does.
		if(menuSearch != null)
			menuSearch.setVisible(!_searching);
	}

	private void RemoveDevices()
	{
		// All fragments go in one transaction, and each is disposed as it is removed.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		for(int i=0; i<fragments.size(); i++)
		{
			ft.remove(fragments.get(i));
			fragments.get(i).Dispose();
		}

		ft.commitAllowingStateLoss();

		fragments.clear();
	}

	private void AddDevice(String IP)
	{
		// Drops results posted after onDestroy.
		if(!_appClosed)
		{
            // Listed devices always use port 23, whatever port the scan used.
            final Scale _scale = new Scale(IP,23);

			Log.wtf("TROVATO DISPOSITIVO", IP);

			Fragment_DeviceItem frag = Fragment_DeviceItem.newInstance(getApplicationContext(),_scale);
			frag.addListener(item_listener);
			fragments.add(frag);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(lstDevices.getId(), frag);
			// The scan may answer after the user has left the screen and its state is saved.
			ft.commitAllowingStateLoss();

			// Started after the commit is queued.
			frag.Start();
		}
	}
	
	private void SelectScale(Scale scale)
	{
		// Saved before switching screens, so Activity_ScaleMain finds the selection.
		App.SaveScale(getApplicationContext(), scale);
		
		new Thread(new Runnable() { @Override public void run() {
			// A background thread waits 2000 ms, then opens the main screen and finishes this one.
			Utils.Wait(2000);
					
			Intent _intent = new Intent(getApplicationContext(),Activity_ScaleMain.class);
			_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(_intent);
			finish();
			
		}}).start();
	}
	
	/***************************************** STANDARD ACTIVITY *******************************************/

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView; window features cannot be requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_devices_tcp);

		InitDesigner();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// WiFi is switched on and a scan started each time the screen becomes visible.
		WifiUtils.Switch(getApplicationContext(),true);

        Wifi_StartSearch();
	}
	
	@Override
	protected void onDestroy()
	{
		// Set before teardown so the scan thread and pending posts stop adding devices.
		_appClosed = true;

		super.onDestroy();
		
		for(int i=0; i<fragments.size(); i++)
		{
			fragments.get(i).Dispose();
		}

		fragments.clear();
	}

	@Override
	public void onBackPressed()
	{
		// Back returns to the connection-type chooser instead of the previous screen.
		Intent _intent = new Intent(getApplicationContext(),Activity_NewScale.class);
		
		startActivity(_intent);
		
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_devices, menu);

		// Kept so ShowSearch can hide it during a scan.
		menuSearch = menu.findItem(R.id.action_search);

		ShowSearch();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_search:

				Wifi_StartSearch();

				break;
			default:
				break;
		}

		// Consumes every item, handled or not.
		return true;
	}

	/********************************* HELPERS *************************************/

    private void Wifi_StartSearch()
    {
        if(!_searching)
        {
            boolean _connecting = false;

            // No scan starts while any listed device is communicating.
            for(Fragment_DeviceItem frag : fragments)
            {
                if(frag.isCommunicating())
                {
                    _connecting = true;
                    break;
                }
            }

            if(!_connecting)
            {
                _searching = true;      // Set here, so a second call before the thread runs starts no scan
                thrSearch = new Thread(rSearch);
                thrSearch.setPriority(Thread.MAX_PRIORITY);
                thrSearch.start();
            }
        }
    }
}
