/*
 * Robolectric tests that drive the main screen the way a user would, using TikoTestBase's helpers
 * together with the gesture and reading helpers at the end of this class. Each test starts the
 * screen, adds articles through the add screen, then taps, long-presses, swipes, searches or sorts
 * on the grid. Results are read back as "name:count" tile strings, tile bitmaps, toast text,
 * toolbar menu items and rows of the ARTIKEL_SYNC table. Most helpers run the main looper before
 * reading, so that posted layout and menu work is done.
 */
package net.pelvorio.tiko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends TikoTestBase {

	@Test
	public void startShowsOverviewAndEmptyGrid() {
		start();
		// The text after the first six characters of the screen's first line must be the overview
		// label.
		assertEquals(main.getString(R.string.s_overview), TikoHost.screen(main).split("\n")[0].substring(6));
		assertEquals(0, grid().getAdapter().getCount());
	}

	@Test
	public void addArtikelShowsTile() {
		start();
		// best before in four weeks: an MHD article of middle age
		add("Erbsen", "3", "2", DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() + 28L * 86400000)));
		add("Bohnen", "", "", "");
		// An empty count field gives a tile count of 1.
		assertEquals(Arrays.asList("Erbsen:3", "Bohnen:1"), tiles());
		assertTrue(icon(0).sameAs(((BitmapDrawable) main.getDrawable(R.drawable.typ_mhd_multi_1)).getBitmap()));
		// An article with no date and no storage time gets the typ_1_icon_0 bitmap.
		assertTrue(icon(1).sameAs(((BitmapDrawable) main.getDrawable(R.drawable.typ_1_icon_0)).getBitmap()));
	}

	@Test
	public void tapShowsEveryEntryWithItsFach() {
		start();
		// 9L keeps the product in long: 9 * 7 * 86400000 = 5443200000 ms, which would overflow an
		// int.
		String mhd = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() + 9L * 7 * 86400000));
		add("Erbsen", "3", "2", "");
		add("Erbsen", "", "", mhd);
		// Tapping a tile lists every entry of that name in one toast, with \r\n line breaks and a
		// dashed line between entries.
		tap(0);
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast, toast.startsWith("Erbsen\r\n"));
		assertTrue(toast, toast.contains("\r\nAnzahl: 3\r\nLagerzeit: 2 Wochen\r\n--------------\r\n"));
		assertTrue(toast, toast.contains("MHD: " + mhd + "\r\nFach: Gefrierschrank\r\nLagerzeit: 0 Wochen"));
		// Splitting on the label and subtracting one counts its occurrences: three parts mean both
		// entries show their Fach.
		assertEquals(2, toast.split("Fach: Gefrierschrank").length - 1);
	}

	@Test
	public void searchFiltersGridByName() {
		start();
		add("Erbsen", "", "", "");
		add("Bohnen", "", "", "");
		add("Erdbeeren", "", "", "");
		// Matching ignores case: "ER" finds Erdbeeren and Erbsen but not Bohnen; an empty query
		// brings all three back.
		assertEquals(Arrays.asList("Erdbeeren:1", "Erbsen:1"), search("ER"));
		assertEquals(3, search("").size());
	}

	@Test
	public void sortChoiceOrdersGridAndIsKept() {
		start();
		add("Brot", "", "5", "");
		add("Apfel", "", "", DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() - 86400000L * 7)));
		List<String> ab = Arrays.asList("Apfel:1", "Brot:1"), ba = Arrays.asList("Brot:1", "Apfel:1");
		// With no sort chosen yet, Brot comes before Apfel.
		assertEquals(ba, tiles());
		// list items 0 name, 1 date, 2 expiry, 3 type: Apfel is newer, past its MHD and of type MHD
		for (int i : new int[] {1, 0, 3, 2}) {
			shadowOf(main).clickMenuItem(R.id.sort_by);
			shadowOf(dialog()).clickOnItem(i);
			// Even items (name, expiry) put Apfel first and odd items (date, type) put Brot first;
			// the loop ends on item 2, which the restart has to keep.
			assertEquals("order " + i, i % 2 == 0 ? ab : ba, tiles());
		}
		restart();
		assertEquals(ab, tiles());
		shadowOf(main).clickMenuItem(R.id.sort_by);
		// The chosen item 2 comes back as the checked entry, so the choice survives the restart.
		assertEquals(2, dialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void swipeGoesThroughFaecher() {
		start();
		addFach("Keller");
		add("Erbsen", "", "", "");
		// Swiping forward goes from the overview to Gefrierschrank, then to Keller.
		swipe(true);
		assertEquals("Gefrierschrank", label());
		assertEquals(Arrays.asList("Erbsen:1"), tiles());
		swipe(true);
		assertEquals("Keller", label());
		assertEquals(Collections.emptyList(), tiles());
		add("Bier", "6", "", "");
		swipe(true);
		// A forward swipe on the last Fach stays on Keller.
		assertEquals("Keller", label());
		assertEquals(Arrays.asList("Bier:6"), tiles());
		tap(0);
		// Inside a single Fach view the tap toast leaves out the Fach line.
		assertFalse(ShadowToast.getTextOfLatestToast().toString().contains("Fach:"));
		swipe(false);
		assertEquals("Gefrierschrank", label());
		assertEquals(Arrays.asList("Erbsen:1"), tiles());
		swipe(false);
		assertEquals(main.getString(R.string.s_overview), label());
		// Back on the overview, the grid shows the articles of every Fach.
		assertEquals(Arrays.asList("Erbsen:1", "Bier:6"), tiles());
	}

	@Test
	public void longPressSelectsTileAndSwitchesMenu() {
		start();
		add("Erbsen", "", "", "");
		add("Bohnen", "", "", "");
		Bitmap select = ((BitmapDrawable) main.getDrawable(R.drawable.icon_select)).getBitmap();
		longPress(1);
		// A long press puts the select bitmap on that tile only, and the toolbar swaps search for
		// edit, eat and delete.
		assertTrue(overlay(1).sameAs(select));
		assertFalse(overlay(0).sameAs(select));
		assertNull(menu().findItem(R.id.action_search));
		for (int id : new int[] {R.id.action_edit, R.id.action_eat, R.id.action_delete})
			assertNotNull(menu().findItem(id));
		// The long-pressed tile's article becomes MainActivity.editArtikel.
		assertEquals("Bohnen", MainActivity.editArtikel.getName());
		longPress(0);
		assertTrue(overlay(0).sameAs(select));
		assertFalse(overlay(1).sameAs(select));
		// Tapping the selected tile clears the selection and brings search back.
		tap(0);
		assertFalse(overlay(0).sameAs(select));
		assertNotNull(menu().findItem(R.id.action_search));
	}

	@Test
	public void editChosenEntrySavesAndQueuesChange() {
		start();
		add("Erbsen", "2", "", "");
		add("Erbsen", "5", "", "");
		// no note at all, as older versions left it
		new DatabaseHelper(main).getWritableDatabase().execSQL("update ARTIKEL set notiz = null");
		longPress(0);
		shadowOf(main).clickMenuItem(R.id.action_edit);
		AlertDialog chooser = dialog();
		// Both Erbsen entries are offered; item 1 is the one with count 5.
		assertEquals(2, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(1);
		EditArtikel edit = follow(main, EditArtikel.class).get();
		assertEquals("5", ((EditText) edit.findViewById(R.id.artikelAnzahl)).getText().toString());
		((EditText) edit.findViewById(R.id.artikelName)).setText("Linsen");
		((EditText) edit.findViewById(R.id.artikelAnzahl)).setText("4");
		((EditText) edit.findViewById(R.id.artikelNotiz)).setText("frisch");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// Pausing and resuming reloads the grid with the saved edit.
		controller.pause().resume();
		assertEquals(Arrays.asList("Linsen:4", "Erbsen:2"), tiles());
		// The newest sync row for the edited article carries the new name and count.
		assertEquals("328 Linsen 4", lastSync(MainActivity.editArtikel));
	}

	@Test
	public void eatTakesOldestAndAsksBeforeTheLast() {
		start();
		add("Erbsen", "2", "13", "");
		add("Erbsen", "", "", "");
		add("Erbsen", "", "", "");
		eat();
		// The first eat takes one from the count-2 entry with 13 weeks of storage, without asking.
		assertEquals(Arrays.asList("Erbsen:3"), tiles());
		assertNull(dialog());
		// the grid reloads (back in the app, or a sync) while the tile stays selected
		longPress(0);
		// The reload happens while the tile is selected; eat must still act on it.
		controller.pause().resume();
		shadowOf(main).clickMenuItem(R.id.action_eat);
		assertEquals(Arrays.asList("Erbsen:2"), tiles());
		for (Artikel left : new DatabaseHelper(main).getDetailArtikel("Erbsen", null))
			assertEquals(0, left.getWochen());
		eat();
		assertEquals(Arrays.asList("Erbsen:1"), tiles());
		eat();
		// Eating the last one asks first; only confirming removes it.
		yes();
		assertEquals(Collections.emptyList(), tiles());
		assertEquals(0, new DatabaseHelper(main).getDetailArtikel("Erbsen", null).size());
	}

	@Test
	public void deleteRemovesNameInThatFach() {
		start();
		addFach("Keller");
		add("Erbsen", "", "", "");
		swipe(true);
		swipe(true);
		add("Erbsen", "2", "", "");
		add("Erbsen", "", "", "");
		add("Bier", "", "", "");
		longPress(0);
		controller.pause().resume(); // the grid reloads while the tile stays selected
		shadowOf(main).clickMenuItem(R.id.action_delete);
		yes();
		// Delete removes both Erbsen entries of Keller but leaves Bier.
		assertEquals(Arrays.asList("Bier:1"), tiles());
		// The newest sync row for the deleted article starts with change type 2 and its name.
		assertTrue(lastSync(MainActivity.editArtikel).startsWith("2 Erbsen"));
		controller.pause().resume();
		assertEquals(Arrays.asList("Bier:1"), tiles());
		swipe(false);
		// The Erbsen in Gefrierschrank is untouched by the delete in Keller.
		assertEquals(Arrays.asList("Erbsen:1"), tiles());
	}

	@Test
	public void photoShowsRoundThumbnailAndOldArtikelRedIcon() throws Exception {
		start();
		main.findViewById(R.id.fab).performClick();
		NeuArtikel neu = follow(main, NeuArtikel.class).get();
		((EditText) neu.findViewById(R.id.artikelName)).setText("Fisch");
		neu.findViewById(R.id.artikelImage).performClick();
		Intent pick = shadowOf(neu).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = new File(main.getCacheDir(), "fisch.png");
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picked file is returned as if the gallery had answered with it.
		shadowOf(neu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(neu).clickMenuItem(R.id.action_save);
		back(neu);
		add("Brot", "", "13", "");
		assertEquals(Arrays.asList("Fisch:1", "Brot:1"), tiles());
		Bitmap thumb = icon(0);
		// The 200x150 photo is shown as a 100-pixel-wide thumbnail with a transparent corner, a
		// pixel of exactly rgb(0, 129, 0) near the left edge and a blue centre.
		assertEquals(100, thumb.getWidth());
		assertEquals(0, Color.alpha(thumb.getPixel(0, 0)));
		assertEquals(Color.rgb(0, 129, 0), thumb.getPixel(2, 50));
		assertTrue(Color.blue(thumb.getPixel(50, 50)) > 200 && Color.red(thumb.getPixel(50, 50)) < 50);
		// Brot, stored for 13 weeks, gets typ_1_icon_2 instead of the age-0 icon.
		assertTrue(icon(1).sameAs(((BitmapDrawable) main.getDrawable(R.drawable.typ_1_icon_2)).getBitmap()));
	}

	// Helpers: the user's gestures on the grid and what the screen shows.

	View tile(int i) {
		// Running 100 ms of the main looper lets pending layout finish, so the grid has its
		// children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return grid().getChildAt(i);
	}

	void tap(int i) {
		// Position and id are both passed as the index.
		grid().performItemClick(tile(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void longPress(int i) {
		View v = tile(i);
		// Touches 20 px inside the tile, then waits twice the long-press timeout so the long press
		// fires before the finger goes up.
		touch(MotionEvent.ACTION_DOWN, 0, v.getLeft() + 20, v.getTop() + 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
		touch(MotionEvent.ACTION_UP, 0, v.getLeft() + 20, v.getTop() + 20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void eat() {
		longPress(0);
		shadowOf(main).clickMenuItem(R.id.action_eat);
	}

	void yes() {
		// Confirms the open dialog and runs what the click posts.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String label() {
		return ((EditText) main.findViewById(R.id.txtBackgroundFach)).getText().toString();
	}

	Menu menu() {
		// Idling first applies any pending menu change before the toolbar is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
	}

	Bitmap overlay(int i) {
		return ((BitmapDrawable) ((ImageView) tile(i).findViewById(R.id.gridOverlayImageView)).getDrawable()).getBitmap();
	}

	Bitmap icon(int i) {
		return ((BitmapDrawable) ((ImageView) tile(i).findViewById(R.id.gridImageView)).getDrawable()).getBitmap();
	}

	/** Types into the action bar's SearchView; the filter publishes from a background thread. */
	List<String> search(String query) {
		MenuItem item = menu().findItem(R.id.action_search);
		item.expandActionView();
		List<String> before = tiles();
		((SearchView) item.getActionView()).setQuery(query, false);
		// Polls every 5 ms for up to 1000 rounds, about 5 s, until the tiles change; a query that
		// leaves the grid as it was waits the full time.
		for (int i = 0; i < 1000 && tiles().equals(before); i++) {
			LockSupport.parkNanos(5_000_000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return tiles();
	}

	/** The last row queued for sync for this article: change type, name, count. */
	String lastSync(Artikel artikel) {
		// Ordering by id descending makes the first row the newest; null means nothing was queued
		// for that uuid.
		try (Cursor c = new DatabaseHelper(main).getReadableDatabase().rawQuery(
				"select change_type, name, anzahl from ARTIKEL_SYNC where uuid = ? order by id desc", new String[] {artikel.getUUID()})) {
			return c.moveToFirst() ? c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2) : null;
		}
	}
}
