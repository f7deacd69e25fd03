package net.pelvorio.tiko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: starts MainActivity as the launcher and follows the screens it
 * opens. The app's static fields live as long as its process, so each test starts a new one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TikoTestBase {
	ActivityController<MainActivity> controller;
	MainActivity main;

	@After
	public void newProcess() {
		MainActivity.mHandler = null;
		MainActivity.mNoActiveUser = false;
		MainActivity.mPayedOrderID = null;
		MainActivity.editArtikel = null;
		MainActivity.sAktFach = null;
	}

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class,
				TikoHost.launchIntent()).setup();
		return main = controller.get();
	}

	/** Opens the screen that the last startActivity(ForResult) of from asked for. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("started " + intent.getComponent());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Hands a finished screen's result back to main and returns to it. */
	void back(Activity screen) {
		ShadowActivity shadow = shadowOf(screen);
		shadowOf(main).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		controller.pause().resume();
	}

	/** The add-article screen, from the FAB: name, count, weeks, MHD; empty text leaves a field empty. */
	void add(String name, String anzahl, String wochen, String mhd) {
		main.findViewById(R.id.fab).performClick();
		NeuArtikel neu = follow(main, NeuArtikel.class).get();
		((EditText) neu.findViewById(R.id.artikelName)).setText(name);
		((EditText) neu.findViewById(R.id.artikelAnzahl)).setText(anzahl);
		((EditText) neu.findViewById(R.id.artikelLagerzeit)).setText(wochen);
		((EditText) neu.findViewById(R.id.artikelMHD)).setText(mhd);
		shadowOf(neu).clickMenuItem(R.id.action_save);
		back(neu);
	}

	/** A new process on the same data. */
	MainActivity restart() {
		controller.pause().stop().destroy();
		newProcess();
		return start();
	}

	/** A new Fach through the Faecher screen. */
	void addFach(String name) {
		shadowOf(main).clickMenuItem(R.id.faecher);
		Faecher faecher = follow(main, Faecher.class).get();
		((EditText) faecher.findViewById(R.id.editFach)).setText(name);
		faecher.findViewById(R.id.addFach).performClick();
		shadowOf(faecher).clickMenuItem(R.id.action_save);
		back(faecher);
	}

	/** A fling across the empty lower part of the grid. */
	void swipe(boolean left) {
		for (int step = 0; step <= 4; step++)
			touch(step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					step * 15, left ? 280 - step * 60 : 40 + step * 60, 350);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long downTime;

	void touch(int action, long after, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		grid().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, x, y, 0));
	}

	GridView grid() {
		return main.findViewById(R.id.gridview);
	}

	/** The tiles' names and counts, as "name:count". */
	List<String> tiles() {
		List<String> tiles = new ArrayList<>();
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			Artikel artikel = (Artikel) grid().getAdapter().getItem(i);
			tiles.add(artikel.getName() + ":" + artikel.getAnzahl());
		}
		return tiles;
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}
}
