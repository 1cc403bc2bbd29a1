/*
 * Edits two boolean preferences held in App.Settings and offers a button that empties the scale
 * cache. onCreate binds the views, attaches the delete handler, then copies the stored values into
 * the switches; that order matters because LoadSettings and EventiControlli use the bound fields.
 * Switch changes are copied back and persisted only in onBackPressed, which then opens
 * Activity_ScaleMain.
 */
package com.alnobex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.tcp_develop.R;

public class Activity_Settings extends Activity
{

	private Switch swAskDescriptionWeightSaved = null;
    private Switch swCacheScalesModel = null;
	private ImageButton btnDeleteCache = null;
	
	private void InitializeDesigner() {
		swAskDescriptionWeightSaved = (Switch) findViewById(R.id.swAskDescriptionWeightSaved);
        swCacheScalesModel = (Switch) findViewById(R.id.swCacheScalesModel);
		btnDeleteCache = (ImageButton) findViewById(R.id.btnDeleteCache);
	}
	
	private void EventiControlli() {
		btnDeleteCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new manager is built per click; the toast confirms the deletion.
				ScalesCacheManager _manager = new ScalesCacheManager();

				_manager.CleanCache();

                Toast.makeText(getApplicationContext(),getString(R.string.activity_settings_cache_deleted),Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void LoadSettings() {
		// Shows the values currently held in App.Settings.
		swAskDescriptionWeightSaved.setChecked(App.Settings.askDescriptionWeightsSaved);
        swCacheScalesModel.setChecked(App.Settings.cacheScalesModel);
	}
	
	private void SaveSettings() {
		App.Settings.askDescriptionWeightsSaved = swAskDescriptionWeightSaved.isChecked();
        App.Settings.cacheScalesModel = swCacheScalesModel.isChecked();

        // Persists after both fields are copied.
        App.Settings.SaveSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		InitializeDesigner();
		EventiControlli();
		
		LoadSettings();
	}
	
	@Override
	public void onBackPressed()
	{
		// Settings are saved after super.onBackPressed, and the main screen is opened explicitly.
		super.onBackPressed();
		
		SaveSettings();
		
		Intent _intent = new Intent(getApplicationContext(),Activity_ScaleMain.class);
		
		startActivity(_intent);
		
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}
}
