/*
 * Runs the launcher screen alone, outside ScaleTestBase, and checks which screen it starts. With
 * no scale saved it starts the new-scale screen; once an IP address is saved it starts the main
 * screen. It also moves files from a "Sw Scale" folder, which sits beside DINI_FOLDER, into
 * APP_FOLDER and removes that folder. A plain file under that name must not stop the launch.
 */
package com.alnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.syntweb.communication.Filesystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 1: the launcher opens the next screen and moves the old folder's files. */
@RunWith(RobolectricTestRunner.class)
public class Activity_SplashscreenTest {

	private String StartSplash() {
		Activity _splash = Robolectric.buildActivity(Activity_Splashscreen.class).setup().get();
		return shadowOf(_splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void withNoScaleSavedOpensNewScaleAndMovesTheOldFolder() {
		File _old = new File(new File(App.DINI_FOLDER).getParent(), "Sw Scale");
		_old.mkdirs();
		Filesystem.WriteFile(_old + "/save.txt", "01/02/2026;10:00;5.000;12\n");

		assertEquals(Activity_NewScale.class.getName(), StartSplash());
		assertEquals("01/02/2026;10:00;5.000;12\n", Filesystem.ReadFile(App.APP_FOLDER + "/save.txt"));
		assertFalse(_old.exists());
	}

	@Test
	public void withASavedScaleOpensTheMainScreenEvenIfTheOldFolderCannotBeListed() {
		File _notAFolder = new File(new File(App.DINI_FOLDER).getParent(), "Sw Scale");
		// A plain file under the old folder's name cannot be listed as a folder.
		Filesystem.WriteFile(_notAFolder.getPath(), "not a folder");
		Context _context = RuntimeEnvironment.getApplication();
		AppSettings _settings = new AppSettings(_context);
		_settings.IPAddress = "127.0.0.1";
		_settings.SaveSettings();

		assertEquals(Activity_ScaleMain.class.getName(), StartSplash());
		// Removes the plain file this test made in place of the old folder.
		_notAFolder.delete();
	}
}
