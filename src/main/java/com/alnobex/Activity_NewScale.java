/*
 * Lets the user choose between Bluetooth and WiFi scale discovery. Each button opens the matching
 * device list and finishes this screen. Back goes to Activity_ScaleMain only when the launching
 * intent carried a true "BACK TO MAIN" extra; otherwise it just closes.
 */
package com.alnobex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tcp_develop.R;

public class Activity_NewScale extends Activity
{
	private Button btnBluetooth = null; 
	private Button btnWifi = null;
	
	private View.OnClickListener btnBluetooth_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent _intent = new Intent(getApplicationContext(),Activity_DevicesBluetooth.class);
			
			startActivity(_intent);
			
			// Finishing means back from the device list cannot return here.
			finish();
		}
	};

	private View.OnClickListener btnWifi_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent _intent = new Intent(getApplicationContext(),Activity_DevicesTCP.class);
			
			startActivity(_intent);
			
			finish();
		}
	};


	private void InitDesigner()
	{
		btnBluetooth = (Button)findViewById(R.id.btnNewScaleBluetooth_act_new_scale);
		btnWifi = (Button)findViewById(R.id.btnNewScaleWifi_act_new_scale);
		
		btnBluetooth.setOnClickListener(btnBluetooth_click);
		btnWifi.setOnClickListener(btnWifi_click);
	}

	/********************************* STANDARD ACTIVITY *********************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_scale);

		InitDesigner();
	}

	@Override
	public void onBackPressed()
	{
		// A missing extra defaults to false.
		boolean _backToMain = getIntent().getBooleanExtra("BACK TO MAIN",false);

		if(_backToMain)
		{
			Intent _intent = new Intent(getApplicationContext(),Activity_ScaleMain.class);
			startActivity(_intent);
		}
				
		// Finishes in both cases, so this screen leaves the stack.
		finish();
	}
}
