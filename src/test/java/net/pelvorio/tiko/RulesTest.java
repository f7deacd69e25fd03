/*
 * Calls the model, database, sync and preference classes directly, with no screen driving them
 * except where the preferences need an Activity. Each test builds articles with artikel() or
 * mhd(), stores them through the shared DatabaseSyncHelper, and reads results back. liste()
 * returns the grid's merged entries and queue() returns the local ARTIKEL_SYNC change types. The
 * sync tests write rows onto the server through their own connection and call db.Sync(). After
 * each test, ohneFoto() clears the thumbnail that one test sets on db.
 */
package net.pelvorio.tiko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the screens, called directly: Artikel, ChangeType, the database, the sync, the preferences. */
public class RulesTest extends TikoTestBase {
	/**
	 * One week in milliseconds is 604,800,000. Because it is a long, products such as 52 * WOCHE
	 * (31,449,600,000) stay long and do not overflow an int.
	 */
	static final long WOCHE = 7L * 24 * 3600 * 1000;
	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own helper on
	 * the Robolectric application context.
	 */
	final DatabaseSyncHelper db = new DatabaseSyncHelper(RuntimeEnvironment.getApplication());

	@After
	public void ohneFoto() {
		// Runs after every test, also when a test fails before its own setThumbnail(null), so no
		// thumbnail stays set on db.
		db.setThumbnail(null);
		db.setThumbnailBase64(null);
	}

	static Artikel artikel(String name, int typ, int anzahl, long wochen, Fach fach) {
		// Gives each call a random UUID, an empty notiz and Kategorie 1; fach may be null.
		// konstruktorUndNeu shows that the constructor derives the date from wochen, so Date(0)
		// does not become the article's date.
		return new Artikel(UUID.randomUUID().toString(), typ, name, anzahl, wochen, "", new Date(0), fach, new Kategorie(1, ""));
	}

	static Artikel mhd(long abJetzt) {
		// Builds a best-before article: type TYP_MHD, no weeks, and an MHD of now plus abJetzt
		// milliseconds, which may be negative for a past date.
		Artikel a = artikel("M", Artikel.TYP_MHD, 1, 0, null);
		a.setMHD(System.currentTimeMillis() + abJetzt);
		return a;
	}

	Fach standard() {
		// The first Fach returned by getFaecher(); the Fach tests rename it and move articles into
		// it.
		return db.getFaecher().get(0);
	}

	/** name:anzahl of the grid's entries for fach (null: all), in the order sort gives. */
	List<String> liste(int sort, Fach fach) {
		List<String> out = new ArrayList<>();
		// getAllArtikel merges entries with the same name, so getAnzahl here is the total count
		// over those entries, as getAllArtikelFasstNamenZusammen shows.
		for (Artikel a : db.getAllArtikel(true, sort, fach, false))
			out.add(a.getName() + ":" + a.getAnzahl());
		return out;
	}

	/** The change types waiting in the local sync queue. */
	List<Integer> queue() {
		List<Integer> out = new ArrayList<>();
		// Ordering by id gives the order in which the changes were queued; the cursor is closed
		// before returning.
		Cursor c = db.getReadableDatabase().rawQuery("select change_type from ARTIKEL_SYNC order by id", null);
		while (c.moveToNext())
			out.add(c.getInt(0));
		c.close();
		return out;
	}

	@Test
	public void verfallNachWochenUndMhd() {
		// Each row holds the {mittel, alt} week limits for types 0 to 3. For type 0, 3 weeks gives
		// 0, 4 and 11 give 1, and 12 gives 2.
		int[][] grenzen = {{4, 12}, {8, 24}, {24, 32}, {24, 48}};
		for (int typ = 0; typ < 4; typ++) {
			int mittel = grenzen[typ][0], alt = grenzen[typ][1];
			assertEquals("typ " + typ, 0, artikel("A", typ, 1, mittel - 1, null).getVerfall());
			assertEquals("typ " + typ, 1, artikel("A", typ, 1, mittel, null).getVerfall());
			assertEquals("typ " + typ, 1, artikel("A", typ, 1, alt - 1, null).getVerfall());
			assertEquals("typ " + typ, 2, artikel("A", typ, 1, alt, null).getVerfall());
			// For types 0 to 3 the icon index equals the type.
			assertEquals(typ, artikel("A", typ, 1, 0, null).getIcon());
		}
		// A type outside the table, here 7, stays at 0 for any age and gets icon 0.
		assertEquals(0, artikel("A", 7, 1, 99, null).getVerfall());
		assertEquals(0, artikel("A", 7, 1, 0, null).getIcon());
		assertEquals(Artikel.ICON_FOTO_INDEX, mhd(0).getIcon());
		// MHD in whole days: fresh from 8 weeks ahead, old from a day past
		long minute = 60 * 1000;
		// WOCHE / 7 is one day (86,400,000 ms). A date more than 8 weeks ahead is 0, one a minute
		// short of that is 1, one a minute past is still 1, and one a day and a minute past is 2.
		assertEquals(0, mhd(8 * WOCHE + minute).getVerfall());
		assertEquals(1, mhd(8 * WOCHE - minute).getVerfall());
		assertEquals(1, mhd(-minute).getVerfall());
		assertEquals(2, mhd(-WOCHE / 7 - minute).getVerfall());
	}

	@Test
	public void konstruktorUndNeu() {
		Artikel a = artikel("A", 0, 0, 52, null);
		// The constructor turns a count of 0 into 1.
		assertEquals(1, a.getAnzahl());
		assertEquals(52, a.getWochen());
		// The date is now minus 52 weeks, with one second of tolerance for the time between the
		// two clock reads.
		assertEquals(System.currentTimeMillis() - 52 * WOCHE, a.getDatum().getTime(), 1000);
		assertEquals(3, artikel("A", 0, 3, 0, null).getAnzahl());
		// 72 hours is 259,200,000 ms. An age one minute under that counts as new, and exactly 72
		// hours does not.
		a.setDatum(System.currentTimeMillis() - 72 * 3600 * 1000 + 60 * 1000);
		assertTrue(a.isNew());
		a.setDatum(System.currentTimeMillis() - 72 * 3600 * 1000);
		assertFalse(a.isNew());
	}

	@Test
	public void changeTypeBitsUndUpdateArtikel() {
		// The round trip includes -1 and MIN_VALUE, so all 32 bits, the sign bit included, come
		// back unchanged.
		for (int n : new int[]{0, 1, 2, 64, -1, Integer.MIN_VALUE})
			assertEquals(n, new ChangeType(n).getInt());
		// all of EditArtikel's bits survive the trip through the int column
		ChangeType alle = new ChangeType();
		for (int bit : new int[]{3, 4, 5, 6, 7, 8, 9, 11})
			alle.set(bit);
		assertEquals(alle, new ChangeType(alle.getInt()));
		// 2 + 64 sets bits 1 and 6 only.
		ChangeType ct = new ChangeType(2 + 64);
		assertEquals(Arrays.asList(false, true, false, false, false, false, true),
				Arrays.asList(ct.get(0), ct.get(1), ct.get(2), ct.get(3), ct.get(4), ct.get(5), ct.get(6)));
		ct = new ChangeType();
		// Bit 31 is the int's sign bit, so setting it alone gives Integer.MIN_VALUE.
		ct.set(31);
		assertEquals(Integer.MIN_VALUE, ct.getInt());

		// EditArtikel's bits CT_NAME and CT_NOTIZ: updateArtikel writes those fields only
		Artikel a = artikel("Milch", 0, 2, 0, standard());
		db.addArtikel(a);
		// addArtikel queues one change of type 1.
		assertEquals(Arrays.asList(1), queue());
		a.setName("Sahne");
		a.setNotiz("kalt");
		// Type 3 is set on the object but is not in the change bits, so the stored type stays 0.
		a.setTyp(3);
		ChangeType edit = new ChangeType();
		edit.set(db.CT_NAME);
		edit.set(db.CT_NOTIZ);
		db.updateArtikel(a, edit);
		Artikel neu = db.getArtikel(a.getUUID());
		assertEquals("Sahne kalt 0", neu.getName() + " " + neu.getNotiz() + " " + neu.getTyp());
		// bit 6 (anzahl) with a count of 0 takes one away, then the row
		a.setAnzahl(0);
		// The stored count is 2, so the first call leaves Sahne:1 and the second call removes the
		// row.
		db.updateArtikel(a, new ChangeType(64));
		assertEquals(Arrays.asList("Sahne:1"), liste(db.sortNone(), null));
		db.updateArtikel(a, new ChangeType(64));
		assertEquals(0, liste(db.sortNone(), null).size());
	}

	@Test
	public void removeOldestArtikel() {
		Artikel a = artikel("Erbsen", 0, 3, 0, standard());
		db.addArtikel(a);
		// Each call returns the count left: 3 becomes 2, then 1, then 0, and the row is gone.
		assertEquals(2, db.removeOldestArtikel(a));
		assertEquals(1, db.removeOldestArtikel(a));
		assertEquals(0, db.removeOldestArtikel(a));
		assertEquals(0, liste(db.sortNone(), null).size());
		// An article with a fresh UUID that was never stored also yields 0.
		assertEquals(0, db.removeOldestArtikel(artikel("Erbsen", 0, 3, 0, standard())));
	}

	@Test
	public void getAllArtikelFasstNamenZusammen() {
		ArrayList<Fach> faecher = db.getFaecher();
		// An id of -1 marks a new Fach. After setFaecher, the list is read again to get Keller
		// with its stored id.
		faecher.add(new Fach(-1, "Keller", db.getUUID(), 0));
		db.setFaecher(faecher);
		Fach keller = db.getFaecher().get(1);
		for (int n : new int[]{2, 3, 1})
			db.addArtikel(artikel("Milch", 0, n, 0, standard()));
		db.addArtikel(artikel("Brot", 0, 1, 0, standard()));
		db.addArtikel(artikel("Milch", 0, 4, 0, keller));
		// Milch sums to 2+3+1 = 6 in the standard Fach and 4 in Keller, so 10 over all Faecher.
		assertEquals(Arrays.asList("Milch:10", "Brot:1"), liste(db.sortNone(), null));
		assertEquals(Arrays.asList("Milch:6", "Brot:1"), liste(db.sortNone(), standard()));
		assertEquals(Arrays.asList("Milch:4"), liste(db.sortNone(), keller));
	}

	@Test
	public void sortierungen() {
		db.addArtikel(artikel("apfel", 3, 1, 30, standard()));
		db.addArtikel(artikel("Birne", 1, 1, 2, standard()));
		db.addArtikel(artikel("Chili", 0, 1, 13, standard()));
		// sortNone and sortDatum both put the oldest date first: apfel (30 weeks), Chili (13),
		// Birne (2).
		assertEquals(Arrays.asList("apfel:1", "Chili:1", "Birne:1"), liste(db.sortNone(), null));
		// apfel comes before Birne despite its lower-case initial, so the name sort ignores case.
		assertEquals(Arrays.asList("apfel:1", "Birne:1", "Chili:1"), liste(db.sortName(), null));
		assertEquals(Arrays.asList("apfel:1", "Chili:1", "Birne:1"), liste(db.sortDatum(), null));
		// Chili is type 0 at 13 weeks, so its Verfall is 2. apfel is type 3 at 30 weeks, so 1.
		// Birne is type 1 at 2 weeks, so 0. Higher Verfall comes first.
		assertEquals(Arrays.asList("Chili:1", "apfel:1", "Birne:1"), liste(db.sortAblauf(), null));
		// Ascending by type: 0, 1, 3.
		assertEquals(Arrays.asList("Chili:1", "Birne:1", "apfel:1"), liste(db.sortTyp(), null));
	}

	@Test
	public void detailArtikelMitUndOhneFach() {
		ArrayList<Fach> faecher = db.getFaecher();
		faecher.add(new Fach(-1, "Keller", db.getUUID(), 0));
		db.setFaecher(faecher);
		Fach keller = db.getFaecher().get(1);
		db.addArtikel(artikel("O'Neil", 0, 2, 0, standard()));
		db.addArtikel(artikel("O'Neil", 0, 5, 0, keller));
		db.addArtikel(artikel("ONeil", 0, 1, 0, keller));
		// The name is matched exactly, apostrophe included, so ONeil is not returned; a null fach
		// returns the matches in both Faecher.
		assertEquals(2, db.getDetailArtikel("O'Neil", null).size());
		List<Artikel> imKeller = db.getDetailArtikel("O'Neil", keller);
		assertEquals(1, imKeller.size());
		assertEquals(5, imKeller.get(0).getAnzahl());
		assertEquals("Keller", imKeller.get(0).getFach().getName());
	}

	@Test
	public void setKategorienVerschiebtZurKleinstenID() {
		ArrayList<Kategorie> kat = db.getKategorien();
		kat.add(new Kategorie(-1, "Obst"));
		kat.add(new Kategorie(-1, "Gemüse"));
		db.setKategorien(kat);
		kat = db.getKategorien();
		assertEquals(3, kat.size());
		Artikel a = artikel("Kohl", 0, 1, 0, standard());
		// Index 2 is Gemüse, the second Kategorie added. Brot keeps Kategorie 1 from the helper.
		a.setKategorie(kat.get(2));
		db.addArtikel(a);
		Artikel b = artikel("Brot", 0, 1, 0, standard());
		db.addArtikel(b);
		// keep only Obst, renamed, and add one: Kohl and Brot go to Obst, the lowest left
		kat.get(1).setName("Früchte");
		// Allgemein and Gemüse are left out of the new list, so both Kohl (Gemüse) and Brot
		// (Allgemein) lose their Kategorie.
		db.setKategorien(new ArrayList<>(Arrays.asList(kat.get(1), new Kategorie(-1, "Neu"))));
		kat = db.getKategorien();
		assertEquals("Früchte Neu", kat.get(0).getName() + " " + kat.get(1).getName());
		assertEquals(kat.get(0).getID(), db.getArtikel(a.getUUID()).getKategorie().getID());
		assertEquals(kat.get(0).getID(), db.getArtikel(b.getUUID()).getKategorie().getID());
	}

	@Test
	public void setFaecherVerschiebtZumErstenUndMerktEs() {
		ArrayList<Fach> faecher = db.getFaecher();
		faecher.add(new Fach(-1, "Keller", db.getUUID(), 0));
		db.setFaecher(faecher);
		Fach keller = db.getFaecher().get(1);
		// A thumbnail set on db before addArtikel becomes the article's photo, as assertNotNull
		// below checks.
		db.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		Artikel a = artikel("Wein", 0, 2, 0, keller);
		a.setNotiz("rot");
		db.addArtikel(a);
		db.setThumbnail(null);
		// Faecher: rename the first, drop Keller
		Fach truhe = standard();
		truhe.setName("Truhe");
		// setFaecher returns the Faecher it removed.
		ArrayList<Fach> geloescht = db.setFaecher(new ArrayList<>(Arrays.asList(truhe)));
		assertEquals(Arrays.asList("Keller"), Arrays.asList(geloescht.get(0).getName()));
		assertEquals(1, db.getFaecher().size());
		assertEquals("Truhe", standard().getName());
		Artikel wein = db.getDetailArtikel("Wein", truhe).get(0);
		assertEquals("rot 2", wein.getNotiz() + " " + wein.getAnzahl());
		assertNotNull(wein.getFoto());
		// The add queued 1; moving Wein out of the removed Keller queued 512, which is bit 9.
		assertEquals(Arrays.asList(1, 512), queue());
	}

	@Test
	public void artikelOhneNamenUndFachOhneUuid() {
		ArrayList<Fach> faecher = db.getFaecher();
		faecher.add(new Fach(-1, "Keller", db.getUUID(), 0));
		db.setFaecher(faecher);
		Fach keller = db.getFaecher().get(1);
		Artikel leer = artikel("", 0, 1, 0, standard());
		db.addArtikel(leer);
		db.addArtikel(artikel(null, 0, 1, 0, keller));
		db.addArtikel(artikel(null, 0, 2, 0, keller));
		// entries without a name make one tile
		assertEquals(Arrays.asList(":3"), liste(db.sortNone(), keller));
		// deleting them in one fach leaves those in the other
		db.deleteArtikel(leer);
		assertEquals(Arrays.asList(":3"), liste(db.sortNone(), null));
		// a fach without a uuid, as the version 7 upgrade leaves it
		db.getWritableDatabase().execSQL("insert into FAECHER (name) values ('Alm')");
		// Even with the uuid-less Fach present, an empty-name query in Keller still finds both
		// unnamed rows.
		assertEquals(2, db.getDetailArtikel("", keller).size());
	}

	Connection server() throws Exception {
		// Every caller closes this connection with try-with-resources.
		return new oracle.jdbc.driver.OracleDriver().connect("x", new Properties());
	}

	/** A server row as another device pushed it. */
	static void push(Connection con, String email, int id, String uuid, int ct, String name, int anzahl, String fach, String fachUuid) throws Exception {
		// LOCAL_ID, TYP and NOTIZ are fixed in the SQL. The ten placeholders take values in the
		// same order, with DATUM set to now and MHD to epoch 0.
		PreparedStatement st = con.prepareStatement("INSERT INTO ARTIKEL_SYNC (ID, LOCAL_ID, UUID, CHANGE_TYPE, EMAIL, TYP, NAME, DATUM, ANZAHL, NOTIZ, MHD, FACH, FACH_UUID) VALUES (?,0,?,?,?,0,?,?,?,'',?,?,?)");
		Object[] values = {id, uuid, ct, email, name, new Timestamp(System.currentTimeMillis()), anzahl, new Timestamp(0), fach, fachUuid};
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		st.executeUpdate();
		st.close();
	}

	/** A registered user on the server; returns the e-mail, the code is set on db. */
	String user(Connection con) throws Exception {
		// nanoTime keeps the e-mail unique on a server that keeps users between runs.
		String email = "rules" + System.nanoTime() + "@tiko.test", code = db.getUUID();
		con.createStatement().executeUpdate("INSERT INTO TIKO_USER (ID, EMAIL, UUID, ORDER_ID) VALUES (TIKO_USER_SEQ.NextVal, '" + email + "', '" + code + "', 'x')");
		// db gets the same code that the server row holds.
		db.setCode(code);
		return email;
	}

	@Test
	public void syncHoltUndSchickt() throws Exception {
		String standardName = RuntimeEnvironment.getApplication().getString(R.string.s_standard_fach_name);
		String s = db.getUUID(), k = db.getUUID();
		Artikel reis = artikel("Reis", 0, 1, 0, standard());
		db.addArtikel(reis);
		try (Connection con = server()) {
			String email = user(con);
			push(con, email, 1, "A1", 1, "Milch", 3, standardName, s);
			push(con, email, 2, "A2", 1, "Brot", 1, "Keller", k);
			// A1 arrives as an add of Milch:3 followed by a change of type 64 to 5. A2's second
			// row has type 2, and the expectations below show no Brot afterwards.
			push(con, email, 3, "A1", 64, "Milch", 5, standardName, s);
			push(con, email, 4, "A2", 2, "Brot", 1, "Keller", k);
			push(con, email, 5, "A3", 1, "Kohl", 1, "Keller", k);
			assertTrue(db.Sync());
			assertEquals(0, queue().size());
			ResultSet rs = con.createStatement().executeQuery("SELECT ID, UUID, CHANGE_TYPE FROM ARTIKEL_SYNC WHERE EMAIL = '" + email + "' AND ID > 5");
			assertTrue(rs.next());
			// Only the local Reis goes up, as row 6 with change type 1, and the local queue is
			// then empty.
			assertEquals(6 + " " + reis.getUUID() + " 1", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
			assertFalse(rs.next());
		}
		// The local standard Fach takes the uuid s of the pushed rows that carry the standard Fach
		// name. Keller is created with uuid k.
		assertEquals(s, standard().getUUID());
		Fach keller = db.getFaecher().get(1);
		assertEquals("Keller " + k, keller.getName() + " " + keller.getUUID());
		assertEquals(Arrays.asList("Reis:1", "Milch:5"), liste(db.sortNone(), standard()));
		assertEquals(Arrays.asList("Kohl:1"), liste(db.sortNone(), keller));
		// a second run pulls nothing again
		assertTrue(db.Sync());
		assertEquals(Arrays.asList("Reis:1", "Milch:5", "Kohl:1"), liste(db.sortNone(), null));
	}

	@Test
	public void syncOhneVerbindungBehaeltQueue() throws Exception {
		try (Connection con = server()) {
			user(con);
		}
		db.addArtikel(artikel("Reis", 0, 1, 0, standard()));
		String url = System.getProperty("tiko.sync.url");
		// H2 with IFEXISTS=TRUE does not create a database, so a URL under a missing directory
		// cannot open.
		System.setProperty("tiko.sync.url", "jdbc:h2:/nonexistent-tiko-dir/x;IFEXISTS=TRUE");
		try {
			assertFalse(db.Sync());
		} finally {
			// The previous value, or its absence, is restored so later tests see the property
			// unchanged.
			if (url == null)
				System.clearProperty("tiko.sync.url");
			else
				System.setProperty("tiko.sync.url", url);
		}
		// The failed sync leaves the queued add in place.
		assertEquals(Arrays.asList(1), queue());
	}

	@Test
	public void preferencesVorUndNachGlobal() {
		Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// lokal is the Activity's own preferences, and global is the shared file PrefShared.
		SharedPreferences lokal = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences global = activity.getSharedPreferences("PrefShared", 0);
		// as an older version left them: all local
		lokal.edit().putString("registrierung", "a@b.de").putString("reg_code", "C1").putInt("sort_order", 2)
				.putInt("rating_v2", 5).putInt("sync_db_init_v3", 1).commit();
		TikoPreferences pref = new TikoPreferences(activity);
		assertEquals("a@b.de C1 2 5 1", pref.getRegistrierung() + " " + pref.getRegCode() + " "
				+ pref.getSortOrder() + " " + pref.getRatingV2() + " " + pref.getSyncDbInitV3());
		pref.convertToGlobal();
		// convertToGlobal marks itself done with switch_global_v1 = 1.
		assertEquals(1, global.getInt("switch_global_v1", 0));
		// every value moved along
		assertEquals("a@b.de C1 2 5 1", pref.getRegistrierung() + " " + pref.getRegCode() + " "
				+ pref.getSortOrder() + " " + pref.getRatingV2() + " " + pref.getSyncDbInitV3());
		pref.putSortOrder(3);
		pref.putRatingV2(6);
		pref.putSyncDbInitV3(0);
		pref.putRatingV1(4);
		pref.putRegistrierung("c@d.de");
		// After the conversion, writes land in the global file, while the local file keeps the old
		// 2, 5 and 1.
		assertArrayEquals(new int[]{3, 6, 0, 2, 5, 1}, new int[]{global.getInt("sort_order", -1),
				global.getInt("rating_v2", -1), global.getInt("sync_db_init_v3", -1), lokal.getInt("sort_order", -1),
				lokal.getInt("rating_v2", -1), lokal.getInt("sync_db_init_v3", -1)});
		// each getter reads the store its setter wrote
		assertEquals("c@d.de 3 6 0 4 4", pref.getRegistrierung() + " " + pref.getSortOrder() + " "
				+ pref.getRatingV2() + " " + pref.getSyncDbInitV3() + " " + pref.getRatingV1() + " " + pref.getInt("rating_v1", 0));
		// a second convert changes nothing
		pref.convertToGlobal();
		assertEquals("c@d.de", pref.getRegistrierung());
	}
}
