/*
 * Checks the settings screen. Its two switches start from the in-memory settings, and Delete cache
 * empties the scales cache file at once and shows a toast. Switch changes are kept once Back is
 * pressed.
 */
package com.alnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.syntweb.communication.Filesystem;
import com.tcp_develop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the two switches are saved on Back; Delete cache empties the scales cache at once. */
@RunWith(RobolectricTestRunner.class)
public class Activity_SettingsTest extends ScaleTestBase {

	@Test
	public void switchesAreSavedOnBackAndDeleteCacheEmptiesTheCache() {
		App.InitApp(RuntimeEnvironment.getApplication());
		App.UpdateApp(null);
		// These are set before the screen opens so the switches' starting states can be checked
		// against them.
		App.Settings.askDescriptionWeightsSaved = true;
		App.Settings.cacheScalesModel = false;
		Filesystem.WriteFile(App.CACHE_SCALES_FILE, "127.0.0.5;M5\n");

		Activity_Settings _settings = Open(Activity_Settings.class, null);
		Switch _ask = (Switch) _settings.findViewById(R.id.swAskDescriptionWeightSaved);
		Switch _cache = (Switch) _settings.findViewById(R.id.swCacheScalesModel);
		assertTrue(_ask.isChecked());
		assertFalse(_cache.isChecked());

		_settings.findViewById(R.id.btnDeleteCache).performClick();
		assertEquals("", Filesystem.ReadFile(App.CACHE_SCALES_FILE));
		assertEquals(_settings.getString(R.string.activity_settings_cache_deleted), ShadowToast.getTextOfLatestToast());

		_ask.setChecked(false);
		_cache.setChecked(true);
		_settings.onBackPressed();
		// A new AppSettings reads the stored values, so this checks what Back saved rather than
		// the in-memory App.Settings.
		AppSettings _read = new AppSettings(RuntimeEnvironment.getApplication());
		assertFalse(_read.askDescriptionWeightsSaved);
		assertTrue(_read.cacheScalesModel);
	}
}
