/*
 * Starts MainActivity under Robolectric with the app's own launch intent, as a device launcher
 * would, then prints a plain-text dump of what the screen shows. The dump has the Fach field's
 * text, one line per grid tile with its name and count, and one line per toolbar menu title.
 */
package net.pelvorio.tiko;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: starts the launcher activity as the device would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TikoHost {

	/** The intent that the launcher sends for this app. */
	static Intent launchIntent() {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager resolves this from the activity the manifest declares as launcher;
		// without one it gives null.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	static String screen(MainActivity activity) {
		StringBuilder out = new StringBuilder();
		out.append("Fach: ").append(((EditText) activity.findViewById(R.id.txtBackgroundFach)).getText()).append('\n');
		GridView grid = activity.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Grid items are cast to Artikel, so any other item type throws ClassCastException
			// here.
			Artikel artikel = (Artikel) grid.getAdapter().getItem(i);
			// A tile named Milch with count 2 prints as "Tile: Milch (2)".
			out.append("Tile: ").append(artikel.getName()).append(" (").append(artikel.getAnzahl()).append(")\n");
		}
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++)
			out.append("Menu: ").append(menu.getItem(i).getTitle()).append('\n');
		return out.toString();
	}

	@Test
	public void start() {
		// setup() drives the activity through create, start, resume and visible before the screen
		// is read.
		System.out.print(screen(Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get()));
	}
}
