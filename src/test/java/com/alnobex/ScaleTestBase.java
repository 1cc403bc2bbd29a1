/*
 * Gives the screen tests shared helpers. It starts ScaleStandIn servers, saves a TCP scale, opens
 * screens through Robolectric and follows one screen to the next as the app starts them. It also
 * waits on the main looper for results that arrive from other threads. Servers and screen
 * controllers are kept in per-test lists, so CleanUp can destroy every screen and stop every
 * server. OpenMainScreen needs SaveTcpScale first, because the splash starts the new-scale screen
 * when no scale is saved.
 */
package com.alnobex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import scale.ScaleStandIn;

/** Starts scale stand-ins and the app's screens as the app joins them, and cleans up after. */
public abstract class ScaleTestBase {
	private final List<ScaleStandIn> standIns = new ArrayList<ScaleStandIn>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	protected ScaleStandIn StartStandIn(String host, int port, String model) throws Exception {
		ScaleStandIn _standIn = new ScaleStandIn(host, port, model);
		_standIn.start();
		standIns.add(_standIn);
		return _standIn;
	}

	/** Saves a TCP scale, as a choice in the devices list does, for the splash to open. */
	protected void SaveTcpScale(String ip, int port) {
		App.InitApp(RuntimeEnvironment.getApplication());
		App.Settings.CommunicationType = AppSettings.eCommunicationType.Ethernet;
		App.Settings.IPAddress = ip;
		App.Settings.Port = port;
		App.Settings.SaveSettings();
	}

	protected <T extends Activity> T Open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume until it is visible. The
		// controller is kept so CleanUp can destroy it.
		ActivityController<T> _controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(_controller);
		return _controller.get();
	}

	/** The controller of a screen opened here, to move it through its lifecycle as the system does. */
	protected ActivityController<?> Lifecycle(Activity screen) {
		for (ActivityController<?> _screen : screens)
			if (_screen.get() == screen)
				return _screen;
		throw new IllegalArgumentException("not opened here: " + screen);
	}

	/** Opens the screen that this one started last; it must be of the given class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T Follow(Activity from, Class<T> screen) {
		Intent _next = shadowOf(from).getNextStartedActivity();
		if (_next == null || !_next.getComponent().getClassName().equals(screen.getName()))
			fail("expected " + screen.getSimpleName() + " to be started, got " + _next);
		// Opening the started intent itself keeps its extras, such as BACK TO MAIN.
		return Open(screen, _next);
	}

	/** The main screen as the app opens it: the splash, with the saved scale. */
	protected Activity_ScaleMain OpenMainScreen() {
		return Follow(Open(Activity_Splashscreen.class, null), Activity_ScaleMain.class);
	}

	/** Runs the main looper's tasks one at a time until the condition holds, for 10 s at most. */
	protected void WaitFor(String what, Callable<Boolean> condition) throws Exception {
		ShadowLooper _looper = shadowOf(Looper.getMainLooper());
		// The deadline uses wall time because the condition may depend on threads outside the
		// looper.
		long _deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < _deadline) {
			if (condition.call())
				return;
			// When the looper has nothing queued, a 10 ms sleep gives other threads time to post.
			// Otherwise exactly one task runs before the condition is checked again.
			if (_looper.isIdle())
				Thread.sleep(10);
			else
				_looper.runOneTask();
		}
		fail("timed out waiting for " + what);
	}

	@After
	public void CleanUp() {
		for (ActivityController<?> _screen : screens)
			if (!_screen.get().isDestroyed())
				_screen.destroy();
		for (ScaleStandIn _standIn : standIns)
			_standIn.stop();
	}
}
