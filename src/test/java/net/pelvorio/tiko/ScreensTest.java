/*
 * Drives the app's activities through Robolectric: it opens screens from MainActivity's menu, acts
 * on their views and checks both the screens and the stored data. It uses start, restart, add,
 * follow, back, grid, tiles and dialog from TikoTestBase. faecher(), save(), rows(), click(),
 * deletable() and type() operate on the list screens for Faecher and Kategorien. Several helpers
 * idle the main looper before reading a ListView so that its rows exist. Other tests cover the
 * start counter for rating and ads, billing, backup, the database upgrade from each older schema,
 * the move of preferences to the shared file, and the export.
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
import android.app.backup.BackupAgent;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelperDispatcher;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The side screens and what runs around the start: Faecher, Kategorien, help, rating, ads, billing, backup, upgrade. */
public class ScreensTest extends TikoTestBase {

	Faecher faecher() {
		// The Faecher screen opens from MainActivity's menu; follow() returns its controller.
		shadowOf(main).clickMenuItem(R.id.faecher);
		return follow(main, Faecher.class).get();
	}

	void save(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.action_save);
		// Checks that saving ended the screen with RESULT_OK before back() returns to
		// MainActivity.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		back(screen);
	}

	/** The laid-out rows of a list: "name (count);" for Faecher, "name;" for Kategorien. */
	static String rows(Activity screen, int list) {
		// Idling lets the ListView lay out its rows; without it, getChildCount() can be 0.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = screen.findViewById(list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) lv.getChildAt(i);
			s.append(((TextView) row.getChildAt(0)).getText());
			// Only rows with more than three children carry a count TextView at index 1. These are
			// the Faecher rows, and Kategorien rows give just their name.
			if (row.getChildCount() > 3)
				s.append(' ').append(((TextView) row.getChildAt(1)).getText());
			s.append(';');
		}
		return s.toString();
	}

	/**
	 * The offset from the row's last child: DELETE is the last button and EDIT the one before it.
	 */
	static final int DELETE = 1, EDIT = 2;

	/** Clicks a row's button, counted from the row's end. */
	static void click(Activity screen, int list, int row, int button) {
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup r = (ViewGroup) ((ListView) screen.findViewById(list)).getChildAt(row);
		r.getChildAt(r.getChildCount() - button).performClick();
	}

	/** Whether a row's delete button shows. */
	static boolean deletable(Activity screen, int list, int row) {
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup r = (ViewGroup) ((ListView) screen.findViewById(list)).getChildAt(row);
		return r.getChildAt(r.getChildCount() - DELETE).getVisibility() == View.VISIBLE;
	}

	static void type(Activity screen, int edit, int button, String text) {
		((EditText) screen.findViewById(edit)).setText(text);
		// Sets the text and then presses the button; an empty text is also submitted this way.
		screen.findViewById(button).performClick();
	}

	@Test
	public void faecherAddRenameDeleteSave() {
		start();
		add("Erbsen", "", "", "");
		add("Bohnen", "", "", "");
		Faecher f = faecher();
		// The only Fach cannot be deleted; its delete button appears once a second Fach exists.
		assertFalse(deletable(f, R.id.tvFaecher, 0));
		type(f, R.id.editFach, R.id.addFach, "Keller");
		assertTrue(deletable(f, R.id.tvFaecher, 0));
		// Submitting an empty name adds no row, as the two rows below show.
		type(f, R.id.editFach, R.id.addFach, "");
		assertEquals("Gefrierschrank (2);Keller (0);", rows(f, R.id.tvFaecher));
		click(f, R.id.tvFaecher, 0, EDIT);
		// After EDIT, the add button reads OK, so the next submit renames row 0 instead of adding
		// a Fach.
		assertEquals(f.getString(R.string.s_ok), ((TextView) f.findViewById(R.id.addFach)).getText().toString());
		type(f, R.id.editFach, R.id.addFach, "Truhe");
		save(f);
		f = faecher();
		assertEquals("Keller (0);Truhe (2);", rows(f, R.id.tvFaecher));
		// a new Fach comes first once the others are gone: the articles of Truhe move to it
		type(f, R.id.editFach, R.id.addFach, "Alm");
		// The unsaved Alm follows the saved rows, so row 1 is Truhe and, once that is gone, row 0
		// is Keller.
		click(f, R.id.tvFaecher, 1, DELETE);
		click(f, R.id.tvFaecher, 0, DELETE);
		save(f);
		assertEquals(Arrays.asList("Erbsen:1", "Bohnen:1"), tiles());
		assertEquals("Alm (2);", rows(faecher(), R.id.tvFaecher));
	}

	@Test
	public void kategorienAddRenameDeleteSave() {
		start();
		add("Erbsen", "", "", "");
		main.startKategorien(null);
		Kategorien k = follow(main, Kategorien.class).get();
		// With only Allgemein present, its row is not deletable.
		assertFalse(deletable(k, R.id.tvKategorien, 0));
		type(k, R.id.editKategorie, R.id.addKategorie, "Tiefkühl");
		assertTrue(deletable(k, R.id.tvKategorien, 0));
		save(k);
		// NeuArtikel leaves the Kategorie NULL: put Erbsen into Allgemein
		DatabaseHelper db = new DatabaseHelper(main);
		db.getWritableDatabase().execSQL("UPDATE ARTIKEL SET kategorie = 1");
		main.startKategorien(null);
		k = follow(main, Kategorien.class).get();
		assertEquals("Allgemein;Tiefkühl;", rows(k, R.id.tvKategorien));
		ListView lv = k.findViewById(R.id.tvKategorien);
		// Selecting row 1, Tiefkühl, makes the next submit rename it to Gemüse; the submit after
		// that adds Dosen.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		type(k, R.id.editKategorie, R.id.addKategorie, "Gemüse");
		type(k, R.id.editKategorie, R.id.addKategorie, "Dosen");
		click(k, R.id.tvKategorien, 0, DELETE);
		save(k);
		// Allgemein (1) is gone: Erbsen moves to the lowest remaining, Gemüse (2), not Dosen (3)
		assertEquals("Gemüse", db.getDetailArtikel("Erbsen", null).get(0).getKategorie().getName());
		assertEquals(2, db.getKategorien().size());
	}

	@Test
	public void helpHasClickableLink() {
		start();
		shadowOf(main).clickMenuItem(R.id.help);
		TextView help = follow(main, HelpActivity.class).get().findViewById(R.id.online_help);
		assertTrue(help.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) help.getText()).getSpans(0, help.length(), URLSpan.class);
		// Checks the first link span in the help text.
		assertEquals("https://example.org/tiko/hilfe", links[0].getURL());
	}

	@Test
	public void ratingDialogAtThirtiethStart() {
		start();
		// With the counter stored as 29, the first restart shows no dialog and the second shows
		// the rating question.
		new TikoPreferences(main).putRatingV2(29);
		restart();
		assertNull(dialog());
		restart();
		AlertDialog rating = dialog();
		assertEquals(main.getString(R.string.s_rating_question), shadowOf(rating).getMessage());
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A positive answer closes the dialog, and a later restart does not ask again.
		assertNull(dialog());
		restart();
		assertNull(dialog());
	}

	int adHeight() {
		return main.findViewById(R.id.adView).getLayoutParams().height;
	}

	@Test
	public void adsAfterFifteenStartsWithoutRegistration() {
		start();
		// With the counter at 15, ads stay at height 0 for one restart and show with WRAP_CONTENT
		// from the next.
		new TikoPreferences(main).putRatingV2(15);
		restart();
		assertEquals(0, adHeight());
		restart();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, adHeight());
		// The grid moves down by 50 dp converted to pixels with the display density.
		assertEquals((int) (50 * main.getResources().getDisplayMetrics().density),
				((RelativeLayout.LayoutParams) grid().getLayoutParams()).topMargin);
		// A registration hides the ads again.
		new TikoPreferences(main).putRegistrierung("ads@example.org");
		restart();
		assertEquals(0, adHeight());
	}

	@Test
	public void billingUnpaidWithoutPlayStore() {
		// The flag is static and set before start, so the test shows that start clears it when no
		// billing service answers.
		MainActivity.mPayedSync = true;
		start();
		// Idling runs the callbacks posted during start before the flags are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainActivity.mPayedSync);
		assertNull(MainActivity.mPayedOrderID);
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		// Reads a private field declared in class c, which may be a superclass of o's class.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Robolectric has no native backup code: BackupHelperDispatcher's header calls and
	 * FileBackupHelperBase.performBackup_native are no-ops, so onBackup writes nothing and an old
	 * state file would loop on a null key. The agent is checked up to the file its helper backs up.
	 */
	@Test
	public void backupOnSaveAndAgentForDatabase() throws Exception {
		start();
		BackupManager bm = new BackupManager(main);
		// Adding an article marks the backup data as changed.
		assertFalse(shadowOf(bm).isDataChanged());
		add("Erbsen", "", "", "");
		assertTrue(shadowOf(bm).isDataChanged());
		// The agent class is the one named in the manifest's backupAgentName.
		Class<? extends BackupAgent> name = Class.forName(main.getApplicationInfo().backupAgentName).asSubclass(BackupAgent.class);
		BackupAgentHelper agent = (BackupAgentHelper) Robolectric.buildBackupAgent(name).create().get();
		File dir = main.getFilesDir();
		ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(dir, "state"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// A null old state is passed and the state file doubles as the new state.
		agent.onBackup(null, new BackupDataOutput(state.getFileDescriptor()), state);
		// The helper is found in the dispatcher's private map under the agent's database key; its
		// private directory and first file give the path it backs up.
		Object helper = ((Map<?, ?>) field(agent.getDispatcher(), BackupHelperDispatcher.class, "mHelpers")).get(TikoBackupAgent.DB_BACKUP_KEY);
		File file = new File((File) field(helper, FileBackupHelper.class, "mFilesDir"), ((String[]) field(helper, FileBackupHelper.class, "mFiles"))[0]);
		// Canonical files compare equal even when the two paths are written differently.
		assertEquals(main.getDatabasePath(DatabaseHelper.DATABASE_NAME).getCanonicalFile(), file.getCanonicalFile());
	}

	/**
	 * Entry v holds the statements that take a database from version v to v+1, so applying entries
	 * 0 to n-1 builds version n.
	 */
	static final String[][] SCHEMA = {
		{"CREATE TABLE ARTIKEL (id INTEGER PRIMARY KEY ASC, name TEXT, typ INTEGER, datum INTEGER, anzahl INTEGER, notiz TEXT)"},
		{"ALTER TABLE ARTIKEL ADD COLUMN mhd INTEGER"},
		{"ALTER TABLE ARTIKEL ADD COLUMN fach INTEGER", "CREATE TABLE FAECHER (id INTEGER PRIMARY KEY ASC, name TEXT)",
			"INSERT INTO FAECHER (name) VALUES ('Gefrierschrank')"},
		{"ALTER TABLE ARTIKEL ADD COLUMN kategorie INTEGER", "ALTER TABLE ARTIKEL ADD COLUMN foto BLOB",
			"CREATE TABLE KATEGORIEN (id INTEGER PRIMARY KEY ASC, name TEXT)", "INSERT INTO KATEGORIEN (name) VALUES ('Allgemein')"},
		{"ALTER TABLE ARTIKEL ADD COLUMN uuid TEXT", "CREATE TABLE IDS_SYNC (id INTEGER PRIMARY KEY ASC, uuid TEXT, ARTIKEL_global_id INTEGER)",
			"INSERT INTO IDS_SYNC (id, ARTIKEL_global_id) VALUES (0, 0)",
			"CREATE TABLE ARTIKEL_SYNC (id INTEGER PRIMARY KEY ASC, local_id INTEGER, uuid TEXT, change_type INTEGER, name TEXT, "
				+ "typ INTEGER, datum INTEGER, anzahl INTEGER, notiz TEXT, mhd INTEGER, fach INTEGER, kategorie INTEGER, foto BLOB)"},
		{"ALTER TABLE IDS_SYNC ADD COLUMN last_sync INTEGER"}};

	@Test
	public void upgradeFromEachVersion() {
		Context context = RuntimeEnvironment.getApplication();
		File path = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
		for (int version = 1; version < 7; version++) {
			// From the second pass on, preferences are cleared and a new process is started, so
			// each version begins like a first start.
			if (main != null) {
				main.getPreferences(0).edit().clear().commit();
				main.getSharedPreferences("PrefShared", 0).edit().clear().commit();
				newProcess();
			}
			context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
			path.getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
			for (int v = 0; v < version; v++)
				for (String sql : SCHEMA[v])
					old.execSQL(sql);
			old.execSQL("INSERT INTO ARTIKEL (name, typ, datum, anzahl, notiz) VALUES ('Erbsen', 0, ?, 2, '')",
					new Object[] {System.currentTimeMillis()});
			// The fach column exists only from version 3, after SCHEMA[2].
			if (version > 2)
				old.execSQL("UPDATE ARTIKEL SET fach = 1");
			// The kategorie column exists only from version 4, after SCHEMA[3].
			if (version > 3)
				old.execSQL("UPDATE ARTIKEL SET kategorie = 1");
			// The stored version decides which upgrade steps the app's helper runs when start()
			// opens the database.
			old.setVersion(version);
			old.close();
			start();
			String v = "version " + version;
			assertEquals(v, Arrays.asList("Erbsen:2"), tiles());
			SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
			assertEquals(v, 7, db.getVersion());
			// After the upgrade to 7, the old Erbsen is queued as an add (type 1) with a Fach uuid
			// filled in.
			Cursor c = db.rawQuery("SELECT change_type, fach_uuid FROM ARTIKEL_SYNC WHERE name = 'Erbsen'", null);
			assertTrue(v, c.moveToFirst());
			assertEquals(v, 1, c.getInt(0));
			assertNotNull(v, c.getString(1));
			add("Bohnen", "3", "", "");
			assertEquals(v, Arrays.asList("Erbsen:2", "Bohnen:3"), tiles());
			shadowOf(Looper.getMainLooper()).idle();
			// Long-pressing tile 0 (Erbsen) and choosing edit opens EditArtikel for it; the count
			// goes from 2 to 5.
			grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(0), 0, 0);
			shadowOf(main).clickMenuItem(R.id.action_edit);
			EditArtikel edit = follow(main, EditArtikel.class).get();
			((EditText) edit.findViewById(R.id.artikelAnzahl)).setText("5");
			shadowOf(edit).clickMenuItem(R.id.action_save);
			back(edit);
			assertEquals(v, Arrays.asList("Erbsen:5", "Bohnen:3"), tiles());
		}
	}

	@Test
	public void preferencesMoveOnceToGlobal() {
		// The file named MainActivity is where an older version kept these values as the
		// Activity's own preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
				.putInt("sort_order", 1).putString("registrierung", "alt@example.org").putString("reg_code", "ALT").commit();
		start();
		TikoPreferences prefs = new TikoPreferences(main);
		assertEquals(1, main.sortOrder());
		assertEquals("alt@example.org", prefs.getRegistrierung());
		assertEquals("ALT", prefs.getRegCode());
		shadowOf(main).clickMenuItem(R.id.sort_by);
		// Choosing item 1 in the sort dialog gives sort order 2, which survives the restart.
		shadowOf(dialog()).clickOnItem(1);
		prefs.putRegistrierung("neu@example.org");
		restart();
		assertEquals(2, main.sortOrder());
		// The scheduled job 1 carries the new registration in its extras, while the code stays
		// ALT.
		assertEquals("neu@example.org", main.getSystemService(JobScheduler.class).getPendingJob(1).getExtras().getString("registration"));
		assertEquals("ALT", new TikoPreferences(main).getRegCode());
	}

	@Test
	public void exportTextAndArtikelCount() throws Exception {
		start();
		add("Erbsen", "2", "", "1/2/30");
		add("Erbsen", "", "", "3/4/30");
		add("Bohnen", "", "", "5/6/31");
		DatabaseHelper db = new DatabaseHelper(main);
		// The dates are parsed with the default locale's short format and printed with the app's
		// date format, so the expected text matches in any locale.
		DateFormat in = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		DateFormat out = android.text.format.DateFormat.getDateFormat(main);
		// One line per name: the total count, the name and a date, separated by tabs and ending in
		// CRLF. Erbsen sums 2 + 1 = 3 and shows the date entered as 1/2/30.
		assertEquals("1\tBohnen\t" + out.format(in.parse("5/6/31")) + "\r\n3\tErbsen\t" + out.format(in.parse("1/2/30")) + "\r\n",
				db.getExportText());
		// Three entries under two names count as 2, both over all Faecher and within the first
		// Fach.
		assertEquals(2, db.getArtikelCount(null));
		assertEquals(2, db.getArtikelCount(db.getFaecher().get(0)));
	}
}
