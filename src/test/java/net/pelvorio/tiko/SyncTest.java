package net.pelvorio.tiko;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import oracle.jdbc.driver.OracleDriver;

/** Registration and the sync between two devices through the sync server. */
public class SyncTest extends TikoTestBase {

	@Test
	public void settingsRegistriert() throws Exception {
		String email = System.nanoTime() + "@tiko.test";
		start();
		int nutzer = server("select * from TIKO_USER").size();
		settings("", "");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(nutzer, server("select * from TIKO_USER").size());

		Settings s = settings(email, "");
		String code = ((EditText) s.findViewById(R.id.settingsCode)).getText().toString();
		assertEquals(32, code.length());
		assertEquals(asList(email + "|" + code + "|-"), server("select email, uuid, nvl(order_id, '-') from TIKO_USER where email = ?", email));
		assertEquals(email + code, new TikoPreferences(s).getRegistrierung() + new TikoPreferences(s).getRegCode());

		device("A", "B");
		start();
		s = settings(email, "UNBEKANNT");
		assertEquals(s.getString(R.string.s_register_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("", new TikoPreferences(s).getRegistrierung() + new TikoPreferences(s).getRegCode());
		assertEquals(code, new TikoPreferences(settings(email, code)).getRegCode());
	}

	@Test
	public void zweiGeraete() throws Exception {
		// the server's DATE keeps the time of day, also where local midnight is not at 0 UTC
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			zweiGeraeteSync();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	void zweiGeraeteSync() throws Exception {
		String email = System.nanoTime() + "@tiko.test";
		start();
		String code = ((EditText) settings(email, "").findViewById(R.id.settingsCode)).getText().toString();
		restart();
		add("Erbsen", "3", "", "");
		addFach("Keller");
		// the Fach shown in MainActivity comes first in the article screen
		swipe(true);
		swipe(true);
		add("Mum's Jam", "2", "", "");
		job();
		assertEquals(asList("Erbsen|3|Gefrierschrank", "Mum's Jam|2|Keller"),
				server("select name, anzahl, fach from ARTIKEL_SYNC where email = ? order by id", email));
		assertEquals(asList("0"), lokal("select count(*) from ARTIKEL_SYNC"));
		// the server's DATE keeps the date and time to the second
		String datumMhd = "select round(datum / 1000.0), mhd from ARTIKEL where name = 'Erbsen'";
		List<String> datum = lokal(datumMhd);

		device("A", "B");
		start();
		settings(email, code);
		restart();
		job();
		assertEquals(asList("Mum's Jam:2@Keller", "Erbsen:3@Gefrierschrank"), kacheln());
		assertEquals(datum, lokal(datumMhd));

		device("B", "A");
		start();
		lang("Erbsen", R.id.action_eat);
		lang("Mum's Jam", R.id.action_delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		job();
		device("A", "B");
		start();
		job();
		assertEquals(asList("Erbsen:2@Gefrierschrank"), kacheln());
	}

	@Test
	public void syncOhneNutzer() throws Exception {
		String email = System.nanoTime() + "@tiko.test";
		start();
		settings(email, "");
		server("delete from TIKO_USER where email = ?", email);
		restart();
		add("Reis", "", "", "");
		job();
		assertTrue(MainActivity.mNoActiveUser);
		assertEquals(asList("1"), lokal("select count(*) from ARTIKEL_SYNC"));
		// the user is back on the server, but this process syncs no more
		server("insert into TIKO_USER (ID, email, uuid) values (TIKO_USER_SEQ.NextVal, ?, ?)", email,
				new TikoPreferences(main).getRegCode());
		job();
		assertEquals(asList("1"), lokal("select count(*) from ARTIKEL_SYNC"));
		assertEquals(0, server("select * from ARTIKEL_SYNC where email = ?", email).size());
	}

	@Test
	public void ersterStartGibtUuids() {
		start();
		add("Reis", "", "", "");
		// a database from before the sync: no UUIDs, nothing queued
		SQLiteDatabase db = new DatabaseSyncHelper(main).getWritableDatabase();
		db.execSQL("update ARTIKEL set uuid = null, fach_uuid = null");
		db.execSQL("update FAECHER set uuid = null");
		db.execSQL("delete from ARTIKEL_SYNC");
		db.close();
		new TikoPreferences(main).putSyncDbInitV3(0);
		restart();
		assertEquals(asList("0"), lokal("select count(*) from FAECHER where uuid is null"));
		assertEquals(asList("Reis|1"), lokal("select s.name, s.change_type from ARTIKEL a, ARTIKEL_SYNC s, FAECHER f"
				+ " where a.uuid = s.uuid and a.fach_uuid = f.uuid and s.fach_uuid = f.uuid"));
	}

	/** Settings from the menu: enters e-mail and code and registers. */
	Settings settings(String email, String code) {
		shadowOf(main).clickMenuItem(R.id.settings);
		Settings s = follow(main, Settings.class).get();
		((EditText) s.findViewById(R.id.settingsEmail)).setText(email);
		((EditText) s.findViewById(R.id.settingsCode)).setText(code);
		s.findViewById(R.id.settingsRegister).performClick();
		return s;
	}

	/** The host runs the scheduled sync job; its task runs at once, its broadcast is delivered. */
	void job() throws Exception {
		JobInfo job = main.getSystemService(JobScheduler.class).getPendingJob(1);
		Constructor<?> c = Collections.max(asList(JobParameters.class.getConstructors()), Comparator.comparingInt(Constructor::getParameterCount));
		Object[] args = new Object[c.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			Class<?> t = c.getParameterTypes()[i];
			args[i] = t == PersistableBundle.class ? job.getExtras() : t == int.class ? 0 : t == boolean.class ? false : null;
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
		// with an active user the job runs on until the sync has ended
		boolean aktiv = !MainActivity.mNoActiveUser;
		assertEquals(aktiv, service.onStartJob((JobParameters) c.newInstance(args)));
		assertFalse(shadowOf(service).getIsJobFinished());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(aktiv, shadowOf(service).getIsJobFinished());
	}

	/** Another device: this one's database and preferences go aside as name, those kept as other come back. */
	void device(String name, String other) {
		File dir = main.getDataDir();
		for (String d : new String[] {"databases", "shared_prefs"}) {
			new File(dir, d).renameTo(new File(dir, d + "." + name));
			new File(dir, d + "." + other).renameTo(new File(dir, d));
		}
		main.reloadSharedPreferences();
		newProcess();
	}

	/** Long press on the tile, then an item of the multi-select menu. */
	void lang(String name, int item) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < grid().getCount(); i++)
			if (((Artikel) grid().getItemAtPosition(i)).getName().equals(name))
				grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(i), i, i);
		shadowOf(main).clickMenuItem(item);
	}

	/** The tiles as name:count@Fach. */
	List<String> kacheln() {
		List<String> kacheln = tiles();
		for (int i = 0; i < kacheln.size(); i++)
			kacheln.set(i, kacheln.get(i) + "@" + ((Artikel) grid().getItemAtPosition(i)).getFach().getName());
		return kacheln;
	}

	/** Rows of a query on this device's database, columns joined by '|'. */
	List<String> lokal(String sql) {
		List<String> rows = new ArrayList<>();
		Cursor c = new DatabaseSyncHelper(main).getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			String row = c.getString(0);
			for (int i = 1; i < c.getColumnCount(); i++)
				row += "|" + c.getString(i);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/** Rows of a statement on the sync server, columns joined by '|'. */
	static List<String> server(String sql, Object... args) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection con = new OracleDriver().connect("x", new Properties());
				PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			if (st.execute())
				for (ResultSet rs = st.getResultSet(); rs.next(); ) {
					String row = rs.getString(1);
					for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
						row += "|" + rs.getString(i);
					rows.add(row);
				}
		}
		return rows;
	}
}
