/*
 * Keeps an inventory of articles (Artikel) in SQLite, each with a name, type, count, entry date,
 * mhd date, note, optional photo, a Fach and a Kategorie, and also maintains the Fach and
 * Kategorie tables and two sync tables. onCreate builds every table in its latest shape, and
 * onUpgrade replays the missing schema steps for older databases. Article writes take the photo
 * from the static thumbnail fields, so setThumbnail or setThumbnailBase64 must come first. List
 * reads merge rows of the same name, resolve Fach and Kategorie against freshly loaded lists, and
 * then sort. Most SQL failures are stored in the static last_error instead of being thrown.
 */
package net.pelvorio.tiko;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Each method gets its connection from getWritableDatabase or getReadableDatabase. getFaecher and
 * getKategorien close the database they used, so the readers that need those lists load them
 * before opening their own database and running their query.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /* SQL Definitions */
    // Database Version
    private static final int DATABASE_VERSION = 7;
    // Database Name
    public static final String DATABASE_NAME = "TIKODBREL";

    // Artikel table name
    protected static final String DICTIONARY_TABLE_NAME = "ARTIKEL";

    protected static final String DICTIONARY_USER_TABLE = "TIKO_USER";
    /**
     * The column order is fixed: 0 ID, 1 local_id, 2 uuid, 3 change_type, then the article fields.
     * fach_uuid is part of the table onCreate builds, but an upgraded table gets it only in the
     * version-7 step.
     */
    protected static final String DictionarySyncSelectQuery = "SELECT ID, local_id, uuid, change_type, typ, name, datum, anzahl, notiz, mhd, fach, fach_uuid, kategorie, foto  FROM "
            + DICTIONARY_TABLE_NAME + "_SYNC";
    // Artikle Table create statement
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE " + DICTIONARY_TABLE_NAME + " ("
                                + "id INTEGER PRIMARY KEY ASC, "
                                + "name TEXT, "
                                + "typ INTEGER, "
                                + "datum INTEGER, "
                                + "anzahl INTEGER, "
                                + "notiz TEXT, "
                                + "mhd INTEGER, "
                                + "fach INTEGER, "
                                + "kategorie INTEGER, "
                                + "foto BLOB, "
                                + "uuid TEXT, "
                                + "fach_uuid TEXT)";
    /**
     * These ALTER statements bring an older ARTIKEL table up to the current column set. Each one
     * runs in a single version step of onUpgrade, and fach and mhd are tried once more inside the
     * version-4 step.
     */
    private static final String DICTIONARY_TABLE_ADD_MHD ="ALTER TABLE " + DICTIONARY_TABLE_NAME + " ADD COLUMN mhd TEXT";
    private static final String DICTIONARY_TABLE_ADD_FACH ="ALTER TABLE " + DICTIONARY_TABLE_NAME + " ADD COLUMN fach INTEGER";
    private static final String DICTIONARY_TABLE_ADD_KATEGORIE ="ALTER TABLE " + DICTIONARY_TABLE_NAME + " ADD COLUMN kategorie INTEGER";
    private static final String DICTIONARY_TABLE_ADD_FOTO ="ALTER TABLE " + DICTIONARY_TABLE_NAME + " ADD COLUMN foto BLOB";
    private static final String DICTIONARY_TABLE_ADD_FACH_UUID ="ALTER TABLE " + DICTIONARY_TABLE_NAME + " ADD COLUMN fach_uuid TEXT";
    private static final String DICTIONARY_TABLE_ADD_UUID ="ALTER TABLE " + DICTIONARY_TABLE_NAME + " ADD COLUMN uuid TEXT";

    //Fächer Kategorien
    private static final String FAECHER_TABLE_NAME = "FAECHER";
    private static final String KATEGORIEN_TABLE_NAME = "KATEGORIEN";

    /**
     * Already includes the uuid column, so the same statement serves both onCreate and the
     * version-3 upgrade step.
     */
    private static final String FAECHER_TABLE_CREATE =
            "CREATE TABLE " + FAECHER_TABLE_NAME + " (" + "id INTEGER PRIMARY KEY ASC, "
                                                         + "name TEXT, " + "uuid TEXT)";
    private static final String FAECHER_TABLE_ADD_UUID = "ALTER TABLE " + FAECHER_TABLE_NAME + " ADD COLUMN uuid TEXT";
    private static final String KATEGORIEN_TABLE_CREATE =
            "CREATE TABLE " + KATEGORIEN_TABLE_NAME + " (" + "id INTEGER PRIMARY KEY ASC, "
                                                           + "name TEXT)";

    //Artikel queries
    private static final String compressedSelectQuery =
            "SELECT ID, uuid, typ, name, datum, mhd, anzahl, kategorie, fach, fach_uuid, foto  FROM " + DICTIONARY_TABLE_NAME;
    /**
     * Index order: 0 ID, 1 uuid, 2 typ, 3 name, 4 datum, 5 anzahl, 6 notiz, 7 mhd, 8 fach, 9
     * fach_uuid, 10 kategorie, 11 foto. getArtikel and getDetailArtikel read by position, so a new
     * column belongs at the end or every index in those methods must move.
     */
    private static final String detailSelectQuery =
            "SELECT ID, uuid, typ, name, datum, anzahl, notiz, mhd, fach, fach_uuid, kategorie, foto  FROM " + DICTIONARY_TABLE_NAME;
    private static final String updateQuery =
            "UPDATE (typ, name, datum, anzahl, notiz, mhd, fach, fach_uuid, kategorie, foto  FROM " + DICTIONARY_TABLE_NAME;

    //Faecher queries
    private static final String faecherSelectQuery =
            "SELECT ID, name, uuid  FROM " + FAECHER_TABLE_NAME;
    /**
     * Ends right after SET. The caller appends "column = value WHERE ..." itself, as setFaecher
     * does for the name and for the uuid.
     */
    private static final String faecherUpdateCmd =
            "UPDATE " + FAECHER_TABLE_NAME + " SET ";
    /**
     * Removes every Fach row that carries the bound UUID, so two rows sharing one UUID are both
     * deleted.
     */
    private static final String faecherDeleteCmd =
            "DELETE FROM " + FAECHER_TABLE_NAME + " WHERE UUID = ?";

    //Kategorien queries
    private static final String kategorienSelectQuery =
            "SELECT ID, name  FROM " + KATEGORIEN_TABLE_NAME;
    private static final String kategorienUpdateCmd =
            "UPDATE " + KATEGORIEN_TABLE_NAME + " SET ";
    /**
     * The caller appends the removed Kategorie ID. Matching articles then get the smallest
     * Kategorie ID left in the table, or NULL if the table is empty, because MIN over no rows
     * yields NULL.
     */
    private static final String kategorienUpdateObseleteCmd =
            "UPDATE " + DICTIONARY_TABLE_NAME + " SET kategorie = (SELECT MIN(ID) FROM " + KATEGORIEN_TABLE_NAME +") WHERE kategorie = ";
    /**
     * The caller appends the numeric ID directly to the text; no argument is bound.
     */
    private static final String kategorienDeleteCmd =
            "DELETE FROM " + KATEGORIEN_TABLE_NAME + " WHERE ID = ";

    //Standart Füllungen fuer Faecher und Kategorien
    private static final String FAECHER_STANDART_CREATE =
            "INSERT INTO " + FAECHER_TABLE_NAME + " (name, uuid)  VALUES ('";
    /**
     * Both insert prefixes stop inside an open quote. onCreate and onUpgrade append the resource
     * name, close the quote, add the uuid for Faecher, and close the parenthesis.
     */
    private static final String KATEGORIEN_STANDART_CREATE =
            "INSERT INTO " + KATEGORIEN_TABLE_NAME + " (name)  VALUES ('";
    /**
     * Has no WHERE clause, so it rewrites every article. It runs right after the default Fach is
     * inserted into a newly created table, where MIN(ID) is that single default row.
     */
    private static final String FAECHER_UPDATE_TO_STANDART = "UPDATE "
            + DICTIONARY_TABLE_NAME + " SET fach = (SELECT MIN(ID) FROM " + FAECHER_TABLE_NAME +") ";
    /**
     * Like FAECHER_UPDATE_TO_STANDART: every article is pointed at the lowest Kategorie ID, which
     * right after creation is the default Kategorie.
     */
    private static final String KATEGORIEN_UPDATE_TO_STANDART = "UPDATE "
            + DICTIONARY_TABLE_NAME + " SET kategorie = (SELECT MIN(ID) FROM " + KATEGORIEN_TABLE_NAME +") ";

    // Synch table name
    protected static final String DICTIONARY_SYNC_TABLE_NAME = DICTIONARY_TABLE_NAME+"_SYNC";

    /**
     * These column prefixes end in ", " so that the table-specific columns can be concatenated
     * right after them inside the CREATE TABLE parentheses.
     */
    protected static final String DEF_LOKAL_SNYC_CREATE_SPALTEN = "id INTEGER PRIMARY KEY ASC, "
                                                               + "uuid TEXT, ";
    protected static final String DEF_DICTONARY_SNYC_CREATE_SPALTEN = "id INTEGER PRIMARY KEY ASC, "
                                                                   + "local_id INTEGER, "
                                                                   + "uuid TEXT, "
                                                                   + "change_type INTEGER, ";
    /**
     * Select prefixes that match the create prefixes above, again ending in ", " so more columns
     * can follow.
     */
    protected static final String DEF_LOKAL_SNYC_SELECT_SPALTEN = "ID, ";
    protected static final String DEF_DICTONARY_SNYC_SELECT_SPALTEN = "ID, "
                                                                   + "local_id, "
                                                                   + "uuid, "
                                                                   + "change_type, ";
    private static final String DEF_SPALTEN = "id INTEGER PRIMARY KEY ASC, ";
    // Sync Table create statement
    private static final String DICTIONARY_SYNC_TABLE_CREATE = "CREATE TABLE " + DICTIONARY_SYNC_TABLE_NAME + " ("
            + DEF_DICTONARY_SNYC_CREATE_SPALTEN
            + "name TEXT, "
            + "typ INTEGER, "
            + "datum INTEGER, "
            + "anzahl INTEGER, "
            + "notiz TEXT, "
            + "mhd INTEGER, "
            + "fach INTEGER, "
            + "fach_uuid TEXT, "
            + "kategorie INTEGER, "
            + "foto BLOB)";

    /**
     * Lacks fach_uuid so that the version-5 upgrade step builds the table in its older shape. The
     * version-7 step then adds fach_uuid with an ALTER, which would fail with a duplicate column
     * if the full current definition had been used here.
     */
    private static final String DICTIONARY_SYNC_TABLE_CREATE_ON_UPDATE = "CREATE TABLE " + DICTIONARY_SYNC_TABLE_NAME + " ("
            + DEF_DICTONARY_SNYC_CREATE_SPALTEN
            + "name TEXT, "
            + "typ INTEGER, "
            + "datum INTEGER, "
            + "anzahl INTEGER, "
            + "notiz TEXT, "
            + "mhd INTEGER, "
            + "fach INTEGER, "
            + "kategorie INTEGER, "
            + "foto BLOB)";

    private static final String DICTIONARY_SYNC_TABLE_ADD_UUID ="ALTER TABLE " + DICTIONARY_SYNC_TABLE_NAME  + " ADD COLUMN uuid TEXT";
    private static final String DICTIONARY_SYNC_TABLE_ADD_FACH_UUID ="ALTER TABLE " + DICTIONARY_SYNC_TABLE_NAME  + " ADD COLUMN fach_uuid TEXT";


    // Lokal Snyc End Table name
    protected static final String LOKAL_SYNC_TABLE_NAME = "IDS_SYNC";

    // Synch table create statement
    protected static final String LOKAL_SNYC_TABLE_CREATE = "CREATE TABLE " + LOKAL_SYNC_TABLE_NAME + " ("
                                                                + DEF_LOKAL_SNYC_CREATE_SPALTEN
                                                                + "last_sync INTEGER, "
                                                                + DICTIONARY_TABLE_NAME + "_global_id INTEGER)";

    /**
     * Lacks last_sync for the same reason: the version-5 step creates this shape and the version-6
     * step adds last_sync afterwards.
     */
    protected static final String LOKAL_SNYC_TABLE_CREATE_ON_UPDATE = "CREATE TABLE " + LOKAL_SYNC_TABLE_NAME + " ("
            + DEF_LOKAL_SNYC_CREATE_SPALTEN
            + DICTIONARY_TABLE_NAME + "_global_id INTEGER)";

    /**
     * Run only by the version-6 step of onUpgrade.
     */
    private static final String LOKAL_SNYC_TABLE_ADD_LAST_SYNC ="ALTER TABLE " + LOKAL_SYNC_TABLE_NAME  + " ADD COLUMN last_sync INTEGER";

    // Artikle Table Column names
    protected static final String KEY_NAME = "name";
    protected static final String KEY_TYP  = "typ";
    protected static final String KEY_DATUM  = "datum";
    protected static final String KEY_ANZAHL = "anzahl";
    protected static final String KEY_NOTIZ = "notiz";
    protected static final String KEY_MHD = "mhd";
    protected static final String KEY_FACH = "fach";
    protected static final String KEY_KATEGORIE = "kategorie";
    protected static final String KEY_FOTO = "foto";

    // Synch Table Column names
    protected static final String KEY_GLOBAL_ID = "global_id";
    protected static final String KEY_LOKAL_ID = "local_id";
    protected static final String KEY_LAST_SYNC = "last_sync";
    protected static final String KEY_CHANGE_TYPE  = "change_type";

    private static final String KEY_FAECHER_NAME = "name";
    private static final String KEY_FAECHER_UUID = "uuid";
    private static final String KEY_KATEGORIEN_NAME = "name";

    /**
     * CT_ADD and CT_DELETE are the ChangeType(int) values of an added and a deleted article. The
     * others are the bits passed to ChangeType.get to test which article fields changed.
     */
    public final int CT_ADD  = 1;
    public final int CT_DELETE  = 2;
    public final int CT_NAME  = 3;
    public final int CT_TYP  = 4;
    public final int CT_DATUM  = 5;
    public final int CT_ANZAHL = 6;
    public final int CT_MHD = 7;
    public final int CT_NOTIZ = 8;
    public final int CT_FACH= 9;
    public final int CT_KATEGORIE = 10;
    public final int CT_FOTO = 11;

    // Synch Table Column names
    protected static final String SYNC_NAME = "_SYNC";
    protected static final String KEY_UUID = "uuid";
    protected static final String KEY_FACH_UUID = "fach_uuid";
    /**
     * Evaluates to "ARTIKEL_global_id", the column name IDS_SYNC is created with in both of its
     * create statements.
     */
    protected static final String KEY_GLOBAL_ID_DICTIONARY_SYNC = DICTIONARY_TABLE_NAME + "_" +KEY_GLOBAL_ID;
    protected static final String KEY_EMAIL = "email";
    //Define mit default parameters
    private static final String DEF_KATEGORIEN_SPALTEN = "id INTEGER PRIMARY KEY ASC, ";
    private static final String DEF_FAECHER_SPALTEN = "id INTEGER PRIMARY KEY ASC, ";
    /**
     * Static, so every DatabaseHelper instance shares one pending photo. addArtikel, editArtikel
     * and updateArtikel read it through getThumbnailString. It stays set after a write until it is
     * replaced, so a later write without a new photo reuses it.
     */
    private static Bitmap thumb; //TODO Handling ueber ein wirkliches object
    /**
     * Base64 text bytes of a photo. getThumbnailString prefers this over thumb when both are set.
     */
    private static byte[] thumbBase64;
    /**
     * Public and static, so all instances and callers share one lock. In this class only
     * getAllArtikel and getArtikelCount hold it, for their whole query and merge.
     */
    public static final Object sDataLock = new Object();

    /**
     * Column 0 is ID and column 1 is ARTIKEL_global_id.
     */
    protected static final String LokalSyncTableSelectQuery =
            "SELECT ID, "+KEY_GLOBAL_ID_DICTIONARY_SYNC+"  FROM " + LOKAL_SYNC_TABLE_NAME;
    /**
     * Ends after "= ", so the caller appends the new global id value and any WHERE clause.
     */
    protected static final String LokalSyncTableUpdateCmd = "UPDATE " + LOKAL_SYNC_TABLE_NAME + " SET " + KEY_GLOBAL_ID_DICTIONARY_SYNC+" = ";
    /**
     * Seeds the row with ID 0 and global id 0. onCreate and the version-5 upgrade step each run it
     * once, right after creating IDS_SYNC, so the table starts with exactly this one row.
     */
    protected static final String LokalSyncTableInsertCmd = "INSERT INTO " + LOKAL_SYNC_TABLE_NAME + " (ID, "+KEY_GLOBAL_ID_DICTIONARY_SYNC+") VALUES (0,0)";

    /**
     * Shared by all instances and overwritten by each caught failure. No method here clears it, so
     * it holds the most recent error even after later calls succeed.
     */
    protected static String last_error;
    private Context context = null;

    /**
     * The context is kept for the default Fach and Kategorie names used in onCreate and onUpgrade,
     * and for the date format in getExportText.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
    }

    public static String getLastError() {
        return last_error;
    }

    public Context getContext() {
        return this.context;
    }

    public SQLiteDatabase getSuperWriteableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Removes the hyphens from a random UUID and upper-cases it, giving 32 hex characters; the
     * 8-4-4-4-12 groups of 36 characters lose their 4 hyphens.
     */
    public String getUUID() {
        return UUID.randomUUID().toString().replaceAll("-","").toUpperCase();
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        try {

            // Runs only when the database file does not exist yet, so all tables get their latest
            // columns here. A failing statement skips the remaining ones; the error goes to
            // last_error and is not rethrown.
            db.execSQL(DICTIONARY_TABLE_CREATE);

            db.execSQL(FAECHER_TABLE_CREATE);
            // The default Fach gets its name from the resources and a new UUID, and it is the only
            // Fach a new database starts with.
            db.execSQL(FAECHER_STANDART_CREATE + context.getString(R.string.s_standard_fach_name) + "','" + getUUID() +"')");

            db.execSQL(KATEGORIEN_TABLE_CREATE);
            // The default Kategorie likewise takes its name from the resources and becomes the
            // only row, with the lowest ID.
            db.execSQL(KATEGORIEN_STANDART_CREATE + context.getString(R.string.s_standard_kategorie_name)+ "' )");

            db.execSQL(LOKAL_SNYC_TABLE_CREATE);
            // IDS_SYNC is given its seed row before the ARTIKEL_SYNC table is created.
            db.execSQL(LokalSyncTableInsertCmd);
            db.execSQL(DICTIONARY_SYNC_TABLE_CREATE);
        }
        catch (SQLException e){
            last_error = e.getMessage();
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set once the version-4 step has added the foto column. From then on the outer catch no
        // longer records errors.
        Boolean good = false;
        // The version blocks add up. From version 4 only the <5, <6 and <7 blocks run; from
        // version 1 all of them run in order. Any SQLException leaves the try, so every block
        // after the failing statement is skipped for this upgrade.
        try
        {
            //Alle alten DB Änderungen integrieren
            if (oldVersion < 2) {
                // Existing rows get NULL in every column added by ALTER TABLE.
                db.execSQL(DICTIONARY_TABLE_ADD_MHD);
            }

            if (oldVersion < 3) {
                db.execSQL(DICTIONARY_TABLE_ADD_FACH);
                db.execSQL(FAECHER_TABLE_CREATE);
                db.execSQL(FAECHER_STANDART_CREATE + context.getString(R.string.s_standard_fach_name) + "','" + getUUID() +"')");
                // Points every existing article at the Fach just inserted, which is the only and
                // therefore lowest row of the new table.
                db.execSQL(FAECHER_UPDATE_TO_STANDART);
            }

            if (oldVersion < 4) {
                db.execSQL(DICTIONARY_TABLE_ADD_KATEGORIE);
                db.execSQL(KATEGORIEN_TABLE_CREATE);
                db.execSQL(KATEGORIEN_STANDART_CREATE + context.getString(R.string.s_standard_kategorie_name)+ "' )");
                // Points every existing article at the newly inserted default Kategorie.
                db.execSQL(KATEGORIEN_UPDATE_TO_STANDART);

                db.execSQL(DICTIONARY_TABLE_ADD_FOTO);
                // From here on, errors in this block and in all later blocks are left out of
                // last_error.
                good = true;
                // Fach and MHD came with the steps before: a failing repeat must not skip the
                // later steps.
                try {
                    // On an upgrade that already passed the version-3 step, the fach column
                    // exists, so this statement fails. The rest of this inner block is then
                    // skipped, and the exception is swallowed here so the version-5 and later
                    // steps still run.
                    db.execSQL(DICTIONARY_TABLE_ADD_FACH);
                    db.execSQL(FAECHER_TABLE_CREATE);
                    db.execSQL(FAECHER_STANDART_CREATE + context.getString(R.string.s_standard_fach_name) + "','" + getUUID() +"')");
                    db.execSQL(FAECHER_UPDATE_TO_STANDART);

                    db.execSQL(DICTIONARY_TABLE_ADD_MHD);
                } catch (SQLException e) {
                }
            }

            if (oldVersion < 5) {
                // Articles stored before this step keep a NULL uuid, so the methods that look rows
                // up with "WHERE UUID = ?" do not match them.
                db.execSQL(DICTIONARY_TABLE_ADD_UUID);

                // Uses the older IDS_SYNC and ARTIKEL_SYNC shapes so that the version-6 and
                // version-7 ALTER statements can add last_sync and fach_uuid afterwards.
                db.execSQL(LOKAL_SNYC_TABLE_CREATE_ON_UPDATE);
                db.execSQL(LokalSyncTableInsertCmd);
                db.execSQL(DICTIONARY_SYNC_TABLE_CREATE_ON_UPDATE);
            }

            if (oldVersion < 6) {
                db.execSQL(LOKAL_SNYC_TABLE_ADD_LAST_SYNC);
            }

            if (oldVersion <7) {
                // Adds fach_uuid to both ARTIKEL and ARTIKEL_SYNC, so both tables can refer to a
                // Fach by UUID.
                db.execSQL(DICTIONARY_TABLE_ADD_FACH_UUID);
                db.execSQL(DICTIONARY_SYNC_TABLE_ADD_FACH_UUID);
                db.execSQL(FAECHER_TABLE_ADD_UUID);
            }
        }
        catch ( SQLException e){
            // Only errors raised before the foto column was added reach last_error.
            if (!good){ //Fehler nach dem Foto-Schritt werden ignoriert
                last_error = e.getMessage();
            }
        }
    }

    //add to artikle table
    public void addArtikel(Artikel artikel) {
        // Requires non-null Fach, Datum and MHD on the artikel, because their getters are
        // dereferenced. The uuid is taken from the artikel as it is; none is generated here.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_UUID, artikel.getUUID());
            values.put(KEY_TYP, artikel.getTyp());
            values.put(KEY_NAME, artikel.getName()); // Artikel Name
            values.put(KEY_DATUM, artikel.getDatum().getTime()); // Zugang Date
            values.put(KEY_ANZAHL, artikel.getAnzahl());
            values.put(KEY_NOTIZ,artikel.getNotiz());
            values.put(KEY_MHD,artikel.getMHD().getTime());
            values.put(KEY_FACH,artikel.getFach().getID());
            values.put(KEY_FACH_UUID,artikel.getFach().getUUID());
            // Without a Kategorie the column is left out of the insert and stays NULL.
            if (null != artikel.getKategorie()) {
                values.put(KEY_KATEGORIE, artikel.getKategorie().getID());
            }
            // getThumbnailString returns an empty string rather than null when no photo is
            // pending, so a photo-less article stores an empty foto. Readers decode that to an
            // empty byte array, from which BitmapFactory builds no bitmap.
            if (null != getThumbnailString()) {
                values.put(KEY_FOTO, getThumbnailString());
            } else {
                values.putNull(KEY_FOTO);
            }
            // Inserting Row
            db.insert(DICTIONARY_TABLE_NAME, null, values);
        }

        catch (SQLException e){
            last_error = e.getMessage();
        }
        // Runs after a caught failure as well as after a successful insert.
        db.close(); // Closing database connection
    }

    /**
     * Rewrites the whole row found by UUID through one of three UPDATE strings. With the CT_DATUM
     * bit, datum is written but foto is left alone; without it, datum is left alone and foto is
     * either the pending photo or NULL. Other ChangeType bits are not consulted. Fach and
     * Kategorie must both be non-null.
     */
    public void editArtikel(Artikel artikel, ChangeType changeType) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = new String();

        //Hochkommas maskieren
        String name = artikel.getName().replace("'", "''");
        // Doubling single quotes keeps a name like O'Neil from ending the SQL literal early. foto
        // is computed in every branch but only used in one of them.
        String foto = getThumbnailString().replace("'", "''");
        // A missing note becomes the SQL keyword null rather than the text 'null'; any other note
        // is quoted and escaped.
        String notiz = artikel.getNotiz() == null ? "null" : "'" + artikel.getNotiz().replace("'", "''") + "'";
        // Bound in placeholder order: the first ? is fach_uuid and the second is the article UUID
        // in the WHERE clause. String.valueOf turns a null UUID into the text "null".
        Object[] bindArgs = {String.valueOf(artikel.getFach().getUUID()), String.valueOf(artikel.getUUID())};

        // Fach and Kategorie IDs are written inside quotes; SQLite's INTEGER affinity stores the
        // text of a whole number as an integer.
        if (changeType.get(CT_DATUM)) {
            selectQuery = "update " + DICTIONARY_TABLE_NAME + " set " +
                    "name = '"+ name+"',"  +
                    "typ = "+ artikel.getTyp()+",anzahl = "+artikel.getAnzahl()+","  +
                    "datum = " + artikel.getDatum().getTime() + ","  +
                    "mhd = " +artikel.getMHD().getTime()+","  +
                    "fach = '" +artikel.getFach().getID()+"'," +
                    "fach_uuid = ?," +
                    "kategorie = '" +artikel.getKategorie().getID()+"'," +
                    "notiz = " +notiz+
                    " WHERE UUID = ?";
        }
        else{
            // The branch depends on the Bitmap field only. When only thumbBase64 is set and thumb
            // is null, the last branch runs and foto is set to null.
            if (null != getThumbnail()){
                selectQuery = "update " + DICTIONARY_TABLE_NAME + " set " +
                        "name = '"+ name+"',"  +
                        "typ = "+ artikel.getTyp()+",anzahl = "+artikel.getAnzahl()+","  +
                        "mhd = " +artikel.getMHD().getTime()+","  +
                        "fach = '" +artikel.getFach().getID()+"'," +
                        "fach_uuid = ?," +
                        "kategorie = '" +artikel.getKategorie().getID()+"'," +
                        "foto = '" +foto +
                        "',notiz = " +notiz+
                        " WHERE UUID = ?";
            }
            else
            {
                selectQuery = "update " + DICTIONARY_TABLE_NAME + " set " +
                        "name = '"+ name +"',"  +
                        "typ = "+ artikel.getTyp()+",anzahl = "+artikel.getAnzahl()+","  +
                        "mhd = " +artikel.getMHD().getTime()+","  +
                        "fach = '" +artikel.getFach().getID()+"'," +
                        "fach_uuid = ?," +
                        "kategorie = '" +artikel.getKategorie().getID()+"'," +
                        "foto = null" +
                        ",notiz = " +notiz+
                        " WHERE UUID = ?";
            }
        }
        try{
            db.execSQL(selectQuery, bindArgs);
        } catch (SQLException e){
            last_error = e.getMessage();
        }
    }

    //Aktualisiere die geaenderten Felder, Anzahl 0 entfernt den Artikel
    public void updateArtikel(Artikel artikel, ChangeType changeType) {
        // No bit set means nothing to write, and the method returns before opening the database.
        if (0 == changeType.getInt()) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Verändere Eintrag nach selektion
        //Name

        if (changeType.get(CT_NAME)) {
            values.put(KEY_NAME, artikel.getName()); // Artikel Name
        }

        if (changeType.get(CT_TYP)) {
            values.put(KEY_TYP, artikel.getTyp()); // Artikel Typ
        }

        //Zugang Date
        if (changeType.get(CT_DATUM)) {
            values.put(KEY_DATUM, artikel.getDatum().getTime()); // Zugang Date
        }

        //reduce quantity of artikle else delet it
        if (changeType.get(CT_ANZAHL)) {
            // A count of 0 does not write anything. removeOldestArtikel lowers the stored count by
            // one, or deletes the row when it is 1 or less, and every other field change in this
            // call is dropped. Example: stored anzahl 3 and artikel anzahl 0 leaves the row with
            // anzahl 2.
            if (0 == artikel.getAnzahl()) {
                removeOldestArtikel(artikel);
                db.close();
                return;
            }
            values.put(KEY_ANZAHL, artikel.getAnzahl());
        }

        //Fach
        if (changeType.get(CT_FACH)) {
            values.put(KEY_FACH, artikel.getFach().getID());
            // Both the Fach ID and its UUID are written, so readers that match by UUID and those
            // that fall back to the ID stay in agreement.
            values.put(KEY_FACH_UUID, artikel.getFach().getUUID());
        }

        //Kategorie
        if (changeType.get(CT_KATEGORIE)) {
            // When this bit is set, the Kategorie must be non-null.
            values.put(KEY_KATEGORIE, artikel.getKategorie().getID());
        }



        if (changeType.get(CT_NOTIZ)) {
            values.put(KEY_NOTIZ, artikel.getNotiz());
        }

        if (changeType.get(CT_MHD)) {
            values.put(KEY_MHD, artikel.getMHD().getTime());
        }

        if (changeType.get(CT_FOTO)) {
            // Writes the pending photo, or an empty string when none is pending; the artikel's own
            // foto field is not used.
            values.put(KEY_FOTO, getThumbnailString());
        }

        // Rows are found by UUID, so a row whose uuid is NULL is never updated here.
        String selectQuery =  " " + KEY_UUID + " = ?";
        String[] selectionArgsOne = {String.valueOf(artikel.getUUID())};
        //Start Query
        try {
            db.update(DICTIONARY_TABLE_NAME, values, selectQuery, selectionArgsOne);
        } catch (SQLException e) {
            last_error = e.getMessage();
        }
        db.close(); // Closing database connection
    }

    // Single Artikle
    public Artikel getArtikel(String UUID) {
        //Lese vorhandende Faecher und Kategorien ein
        ArrayList<Kategorie> kategorien = getKategorien();
        // Both lists are loaded before this method opens its database, because their getters close
        // the database they used.
        ArrayList<Fach> faecher = getFaecher();

        SQLiteDatabase db = this.getReadableDatabase();

        // The UUID is bound as an argument, so quotes in it need no escaping.
        String selectQuery =  detailSelectQuery + " WHERE UUID = ?";

        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(UUID)});
        }
        catch (SQLException e){
            last_error = e.getMessage();
            return null;
        }

        if (cursor == null)
            return null;

        // read the first matching row
        if (cursor.moveToFirst()) {
            Artikel artikle = new Artikel();

            // typ and anzahl are read with Integer.parseInt, so this row must hold numbers in both
            // columns.
            artikle.setID(Integer.parseInt(cursor.getString(0)));       //ID
            artikle.setUUID(cursor.getString(1));                       //UUID
            artikle.setTyp(Integer.parseInt(cursor.getString(2)));      //TYP
            artikle.setName(cursor.getString(3));                       //NAME
            // datum and mhd are stored as epoch milliseconds, as written by getTime() in the
            // insert and update methods.
            artikle.setDatum(cursor.getLong(4));
            artikle.setAnzahl(Integer.parseInt(cursor.getString(5)));   //ANZAHL
            artikle.setNotiz(cursor.getString(6));                      //NOTIZ
            artikle.setMHD(cursor.getLong(7));                          //MHD
            // Fach per UUID
            if (null != cursor.getString(9)) {                          //FACH_UUID
                // The Fach stays unset when the row has no fach_uuid or when no Fach carries that
                // UUID; the fach ID column is not used here.
                for (int fach_count = 0; fach_count < faecher.size(); fach_count++) {
                    // Matches by fach_uuid only, and the last matching entry wins. A fach without
                    // a uuid matches nothing.
                    if (cursor.getString(9).equals(faecher.get(fach_count).getUUID()))
                        artikle.setFach(faecher.get(fach_count));
                }
            }
            // verwende Kategorie ID
            if (null != cursor.getString(10)) {                         //KATEGORIE ID
                for (int kategorie_count = 0; kategorie_count < kategorien.size(); kategorie_count++) {
                    // Only a Kategorie whose ID equals the stored value is assigned; with no match
                    // the article keeps no Kategorie.
                    if (kategorien.get(kategorie_count).getID() == Integer.parseInt(cursor.getString(10)))
                        artikle.setKategorie(kategorien.get(kategorie_count));
                }
            }
            if (null != (cursor.getBlob(11))) {                         //FOTO
                // foto holds Base64 text, so it is decoded to JPEG bytes first and then to a
                // Bitmap.
                byte[] decodedString = Base64.decode(cursor.getBlob(11), Base64.DEFAULT);
                artikle.setFoto(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
            }
            // Only the first matching row is read. When no row matches, the method returns null.
            cursor.close();
            return artikle;
        }
        cursor.close();
        return null;
    }

    // get all Artikle from Inventar
    public List<Artikel> getAllArtikel(boolean NoneZeroed, int sort, Fach fach, boolean allUnsorted) {
        // Builds one entry per run of equally named rows, with the counts summed (unless
        // allUnsorted is set), then sorts by the sort code. The first row of each run supplies
        // every other field; given the ORDER BY, that is the row with the earliest mhd. NoneZeroed
        // is not read.
        List<Artikel> artikleList = new ArrayList<>();

        //Sperre kompletten DB Zugriff
        synchronized ( sDataLock )
        {
            //Lese vorhandende Faecher und Kategorien ein
            ArrayList<Kategorie> kategorien = getKategorien();
            ArrayList<Fach> faecher = getFaecher();

            // Select All Query
            SQLiteDatabase db = this.getWritableDatabase();

            // The optional filter uses fach_uuid, so articles that have only a fach ID never
            // appear in a per-Fach list.
            String selectQuery = compressedSelectQuery;
            String[] selectionArgs = null;

            if (fach != null) {
                selectQuery += " where fach_uuid = ? ";
                selectionArgs = new String[]{String.valueOf(fach.getUUID())};
            }

            // Sorting by name places rows with equal names next to each other, which the merging
            // below needs. Within a name, the earliest mhd comes first and becomes the visible
            // entry.
            selectQuery += " order by name desc, mhd asc";

            Cursor cursor;
            try {
                cursor = db.rawQuery(selectQuery, selectionArgs);
            } catch (SQLException e) {
                last_error = e.getMessage();
                return artikleList;
            }

            if (cursor == null)
                return artikleList;

            try {
                // Starts as a placeholder, so the first row opens a new group unless its name
                // happens to equal this text.
                String last_name = new String("X \u00c6 A-CII Musk");
                // Holds list positions whose anzahl must be rewritten as the current group grows.
                // It is cleared whenever a new name starts.
                List<Integer> anzahl_history_index = new ArrayList<Integer>();
                Integer current_anzahl = 0;
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        Artikel artikle = new Artikel();
                        artikle.setID(Integer.parseInt(cursor.getString(0)));       //ID
                        artikle.setUUID(cursor.getString(1));                       //UUID
                        artikle.setTyp(Integer.parseInt(cursor.getString(2)));      //TYP
                        //Name darf null sein
                        if (null != (cursor.getString(3))) {                        //NAME
                            artikle.setName(cursor.getString(3));
                        } else {
                            artikle.setName(new String());
                        }
                        //Aufeinanderfolgende Artikel gleichen Namens werden zusammengefasst, die Anzahl summiert
                        if (!((artikle.getName().compareTo(last_name) == 0) && (allUnsorted == false))) {
                            // Reached for a new name, and for every row when allUnsorted is true,
                            // since the merge condition then can never hold.
                            current_anzahl = 0;
                            anzahl_history_index.clear(); //Name stimmt nicht ueberein --> runde abgeschlossen --> neue runde
                            last_name = artikle.getName();
                            if (null != (cursor.getString(4))) {
                                artikle.setDatum(cursor.getLong(4));
                            }
                            if (null != (cursor.getString(5))) {
                                artikle.setMHD(cursor.getLong(5));
                            }
                            // zum Anzahl rechen
                            if (null != (cursor.getString(6))) {
                                artikle.setAnzahl(Integer.parseInt(cursor.getString(6)));   //ANZAHL
                            } else {
                                // A row with no anzahl counts as one piece.
                                artikle.setAnzahl(1);
                            }
                            // verwende Kategorie ID
                            if (null != cursor.getString(7)) {                         //KATEGORIE ID
                                for (int kategorie_count = 0; kategorie_count < kategorien.size(); kategorie_count++) {
                                    if (kategorien.get(kategorie_count).getID() == Integer.parseInt(cursor.getString(7)))
                                        artikle.setKategorie(kategorien.get(kategorie_count));
                                }
                            }
                            // Falls Fach_UUID existiert --> nimm diese sonst Fach_ID
                            if (null != cursor.getString(9)) {                          //FACH_UUID
                                // A Fach without a UUID is skipped so that equals is never called
                                // on null. When several match, the last matching Fach wins.
                                for (int fach_count = 0; fach_count < faecher.size(); fach_count++) {
                                    if ((faecher.get(fach_count).getUUID() == null))
                                        continue;
                                    if (faecher.get(fach_count).getUUID().equals(cursor.getString(9)))
                                        artikle.setFach(faecher.get(fach_count));
                                }
                            } else {
                                // Rows with no fach_uuid fall back to matching by Fach ID.
                                if (null != cursor.getString(8)) {                          //FACH_ID
                                    for (int fach_count = 0; fach_count < faecher.size(); fach_count++) {
                                        if (faecher.get(fach_count).getID() == Integer.parseInt(cursor.getString(8)))
                                            artikle.setFach(faecher.get(fach_count));
                                    }
                                }
                            }
                            if (null != (cursor.getBlob(10))) {                         //FOTO
                                byte[] decodedString = Base64.decode(cursor.getBlob(10), Base64.DEFAULT);
                                artikle.setFoto(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                            }
                            // Only the first row of each run is added. Later rows of the run only
                            // change this entry's anzahl.
                            artikleList.add(artikle);
                        } else {
                            //anzahl rechen
                            if (null != (cursor.getString(6))) {
                                // Example run with counts 2, 3, 1: the first row is added with 2.
                                // The second row gives current 3, plus 2 from the entry because
                                // the history is empty, so 5. The third row gives 6 while the
                                // history already holds the index. A merged row with NULL anzahl
                                // adds nothing, unlike the 1 given to a first row.
                                current_anzahl += Integer.parseInt(cursor.getString(6));   //ANZAHL
                                if (anzahl_history_index.size() == 0)
                                    if (artikleList.size() > 0)
                                        current_anzahl += artikleList.get(artikleList.size() - 1).getAnzahl();
                                //Merke Stelle in der Liste zum Update
                                if (artikleList.size() > 0)
                                    anzahl_history_index.add(artikleList.size() - 1);
                                //update gemerkte Eintraege
                                for (int a = 0; a < anzahl_history_index.size(); a++)
                                    artikleList.get(anzahl_history_index.get(a)).setAnzahl(current_anzahl);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Any exception, such as a non-numeric anzahl, returns the rows built so far
                // without sorting them. The finally block still closes the cursor.
                last_error = e.getMessage();
                return artikleList;
            } finally {
                cursor.close();
            }

            // Sort by Name or Datum or Zugang Date
            switch(sort) {
                // Collections.sort is stable, so entries that compare equal keep the
                // name-descending order of the query. SORT_NONE and unknown codes keep that order
                // too.
                case SORT_NAME:
                    Collections.sort(artikleList, new Comparator<Artikel>() {
                        @Override
                        public int compare(Artikel artikel1, Artikel artikel2) {
                            return artikel1.getName().compareToIgnoreCase(artikel2.getName());
                        }
                    });
                    break;

                case SORT_DATUM:
                    Collections.sort(artikleList, new Comparator<Artikel>() {
                        @Override
                        public int compare(Artikel artikel1, Artikel artikel2) {
                            // Compares the entry dates, so every entry here must have a Datum.
                            return artikel1.getDatum().compareTo(artikel2.getDatum());
                        }
                    });
                    break;

                case SORT_ABLAUF:
                    Collections.sort(artikleList, new Comparator<Artikel>() {
                        @Override
                        public int compare(Artikel artikel1, Artikel artikel2) {
                            // artikel2 minus artikel1 puts larger getVerfall values first.
                            return artikel2.getVerfall()- artikel1.getVerfall();
                        }
                    });
                    break;

                case SORT_TYP:
                    Collections.sort(artikleList, new Comparator<Artikel>() {
                        @Override
                        public int compare(Artikel artikel1, Artikel artikel2) {
                            // Ascending by typ: for example, typ 1 comes before typ 4.
                            return artikel1.getTyp() - artikel2.getTyp();
                        }
                    });
                    break;
            }
        }
        // return Artikle list
        return artikleList;
    }

    // get details of Artikle from Inventar by name and fach
    public List<Artikel> getDetailArtikel(String selected_artikel_name, Fach selected_fach) {
        // Returns every stored row with this name, one entry each without merging, optionally
        // limited to a Fach by UUID. A null name is treated as empty, and an empty name matches
        // both '' and NULL. Unlike getAllArtikel, the name is kept as stored, so it may be null.
        List<Artikel> artikle_list = new ArrayList<>();

        //Lese vorhandende Faecher und Kategorien ein
        ArrayList<Fach> faecher = getFaecher();
        ArrayList<Kategorie> kategorien = getKategorien();

        // Select Artikel Details
        SQLiteDatabase db = this.getWritableDatabase();

        if (selected_artikel_name == null) {
            selected_artikel_name = new String();
        }

        //Hochkommas maskieren
        selected_artikel_name = selected_artikel_name.replace("'", "''");

        String selectQuery = new String();

        if (selected_artikel_name.isEmpty()) {
            selectQuery =  detailSelectQuery + " WHERE (name = '' or name is null)";
        } else {
            selectQuery =  detailSelectQuery + " WHERE name = '" + selected_artikel_name + "'";
        }

        String[] selectionArgs = null;
        // A null fach (the overview) or an empty uuid drops the fach filter.
        if (selected_fach != null && !selected_fach.getUUID().isEmpty()){
            // getUUID() of a non-null Fach is dereferenced here, so a Fach passed in must carry a
            // UUID.
            selectQuery += " and fach_uuid = ?";
            selectionArgs = new String[]{selected_fach.getUUID()};
        }

        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, selectionArgs);
        }
        catch (SQLException e){
            last_error = e.getMessage();
            return artikle_list;
        }

        if (cursor == null)
            return artikle_list;

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Artikel artikle = new Artikel();
                artikle.setID(Integer.parseInt(cursor.getString(0)));       //ID
                artikle.setUUID(cursor.getString(1));                       //UUID
                artikle.setTyp(Integer.parseInt(cursor.getString(2)));      //TYP
                //Name darf null sein
                artikle.setName(cursor.getString(3));                       //NAME
                // Checking through getString first means a NULL datum leaves the article's default
                // in place instead of reading 0.
                if (null != (cursor.getString(4))){
                    artikle.setDatum(cursor.getLong(4));
                }
                if (null != (cursor.getString(5))) {                        //ANZAHL
                    artikle.setAnzahl(Integer.parseInt(cursor.getString(5)));
                } else {
                    // As in getAllArtikel, a missing count is shown as one piece.
                    artikle.setAnzahl(1);
                }
                artikle.setNotiz(cursor.getString(6));                      //NOTIZ
                if (null != (cursor.getString(7))) {                        //MHD
                    artikle.setMHD(cursor.getLong(7));
                }
                // Fach per UUID
                if (null != cursor.getString(9)) {                          //FACH_UUID
                    for(int fach_count = 0; fach_count< faecher.size(); fach_count++){
                        if (cursor.getString(9).equals(faecher.get(fach_count).getUUID())){
                            artikle.setFach(faecher.get(fach_count));
                        }
                    }
                }
                // Kategorie is read as a long and compared with the int ID after widening.
                if (cursor.getLong(10)!=-1) {                               //KATEGORIE_ID
                    for (int kategorie_count = 0; kategorie_count< kategorien.size(); kategorie_count++){
                        if (kategorien.get(kategorie_count).getID() ==cursor.getLong(10)){
                            artikle.setKategorie(kategorien.get(kategorie_count));
                        }
                    }
                }
                if (null != (cursor.getBlob(11))) {                         //FOTO
                    byte[] decodedString = Base64.decode(cursor.getBlob(11), Base64.DEFAULT);
                    artikle.setFoto(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                }
                // Adds Artikle to list
                artikle_list.add(artikle);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return Artikle list
        return artikle_list;
    }

    /**
     * Counts distinct names, optionally within one Fach. Because it groups by name, all NULL names
     * count as a single group.
     */
    public int getArtikelCount(Fach fach) {
        //Sperre kompletten DB Zugriff
        synchronized ( sDataLock ) {
            // Select All Query
            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = compressedSelectQuery;

            if (fach != null) {
                // Filters by the numeric fach ID, while getAllArtikel filters by fach_uuid, so the
                // two can disagree for rows whose ID and UUID point at different Faecher.
                selectQuery += " where fach = "+ fach.getID()+" ";
            }

            // GROUP BY returns one row per name, so for rows named Milch, Milch and Brot the
            // cursor count is 2.
            selectQuery += " group by name";

            Cursor cursor;
            try {
                cursor = db.rawQuery(selectQuery, null);
            } catch (SQLException e) {
                last_error = e.getMessage();
                return 0;
            }

            if (cursor == null)
                return 0;

            int count = cursor.getCount();
            cursor.close();
            // return count
            return count;
        }
    }

    //remove from artikle table
    public int removeOldestArtikel(Artikel ArtikelOld) {
        // Takes one piece away from the row with this UUID. It returns the count left (for
        // example, stored 3 gives 2), 0 when the row was deleted or none was found, and -1 when a
        // statement failed.
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteDatabase dbs = this.getReadableDatabase();

        String selectQuery = "select anzahl from " + DICTIONARY_TABLE_NAME + " WHERE UUID = ?";
        String updateQuery = "update " + DICTIONARY_TABLE_NAME + " set anzahl = anzahl-1 " + " WHERE UUID = ?";
        String deleteQuery = "delete from " + DICTIONARY_TABLE_NAME + " WHERE UUID = ?";
        String[] uuidArgs = {String.valueOf(ArtikelOld.getUUID())};

        Cursor cursor;
        try {
            // Reads the count first, because the choice between decrementing and deleting depends
            // on it.
            cursor = dbs.rawQuery(selectQuery, uuidArgs);
        } catch (SQLException e) {
            last_error = e.getMessage();
            return -1;
        }

        if (cursor == null)
            return -1;

        if (cursor.moveToFirst()) {
            int anzahl = Integer.parseInt(cursor.getString(0));
            cursor.close();
            // A count above one is decremented in SQL (anzahl-1), so the stored value itself
            // drives the new count.
            if (anzahl > 1) {
                try {
                    db.execSQL(updateQuery, uuidArgs);
                } catch (SQLException e) {
                    last_error = e.getMessage();
                    return -1;
                }
                dbs.close(); // Closing database connection
                return anzahl - 1;
            }
            try {
                // A count of 1 or less removes the row entirely instead of storing 0.
                db.execSQL(deleteQuery, uuidArgs);
            } catch (SQLException e) {
                last_error = e.getMessage();
                return -1;
            }
            dbs.close(); // Closing database connection
            return 0;
        }
        cursor.close();
        dbs.close(); // Closing database connection
        db.close(); // Closing database connection
        return 0;
    }

    //remove from artikle table
    public void deleteArtikel(Artikel artikel) {
        // Deletes every row with this name in the article's Fach, which covers all rows that
        // getAllArtikel merged into one entry. The parentheses keep the fach_uuid condition
        // applied to both name alternatives.
        SQLiteDatabase db = this.getWritableDatabase();
        //Hochkommas maskieren
        String name = artikel.getName().replace("'", "''");
        String Query = "delete from " + DICTIONARY_TABLE_NAME + " WHERE (name = '" + name + "'";

        // Bug .. Namen sind null --> lösche auch alte null namen
        if (name.isEmpty()) {
            Query += " or name is null";
        }
        // The Fach is matched by UUID only, so rows that have just a Fach ID are not deleted.
        Query += ") and fach_uuid=?";

        try {
            db.execSQL(Query, new Object[]{String.valueOf(artikel.getFach().getUUID())});
        } catch (SQLException e) {
            last_error = e.getMessage();
        }
    }

    /*
       ################################################
       #    Faecher
       ################################################
    */
    public ArrayList<Fach> getFaecher() {
        ArrayList<Fach> faecher = new ArrayList<>();

        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();

        // Sorted by name so that lists built from it appear alphabetically. Callers match by ID or
        // UUID, not by position.
        String selectQuery = faecherSelectQuery +" order by "+ KEY_FAECHER_NAME + " asc";

        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (SQLException e) {
            last_error = e.getMessage();
            return faecher;
        }

        if (cursor == null)
            return faecher;

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Fach fach = new Fach();
                fach.setID(Integer.parseInt(cursor.getString(0)));
                fach.setName(cursor.getString(1));
                fach.setUUID(cursor.getString(2));

                // Adding fach to list
                faecher.add(fach);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Closing here is why callers load this list before opening their own database.
        db.close(); // Closing database connection

        // returning faecher
        return faecher;
    }

    /**
     * Matches stored faecher to the list by ID. A changed name is written by UUID. An equal name
     * with a different UUID takes the new UUID. Unmatched list entries are inserted with their own
     * name and UUID, and stored IDs missing from the list are deleted by UUID. Returns the deleted
     * faecher; articles pointing at them are not changed here, unlike in setKategorien. On any
     * exception it returns an empty list and keeps the statements already run. The articles of a
     * Fach that takes a new UUID move along with it.
     */
    public ArrayList<Fach> setFaecher(ArrayList<Fach> faecher_neu) {
        ArrayList<Fach> faecher = new ArrayList<>();

        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();

        // Stored rows are loaded in ID order and compared with the new list by ID.
        String selectQuery = faecherSelectQuery +" order by id asc";

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Fach fach = new Fach();
                    fach.setID(Integer.parseInt(cursor.getString(0)));
                    fach.setName(cursor.getString(1));
                    fach.setUUID(cursor.getString(2));

                    // Adding fach to list
                    faecher.add(fach);
                } while (cursor.moveToNext());
            }
            cursor.close();

            //Aktualisierte Fächer (bearbeitete/Neue)
            ArrayList<Fach> tmp_faecher_neu = new ArrayList<Fach>();
            //Fächer die gelöscht werden müssen
            ArrayList<Fach> tmp_faecher_del = new ArrayList<Fach>();

            // Vergleiche die ID
            for(int fach_count = 0; fach_count < faecher.size(); ++fach_count )
            {
                boolean has_id = false;

                for(int fach_new_count = 0; fach_new_count < faecher_neu.size(); fach_new_count++ )
                {
                    // An ID can match several entries in faecher_neu; each match is recorded and
                    // its updates run.
                    if (faecher_neu.get(fach_new_count).getID() == faecher.get(fach_count).getID()) {

                        if (!faecher_neu.get(fach_new_count).getName().equals(faecher.get(fach_count).getName())) {
                            //Namen vergleichen --> falls nicht gleich --> overwrite
                            db.execSQL(faecherUpdateCmd+ KEY_FAECHER_NAME+" = '" + faecher_neu.get(fach_new_count).getName().replace("'", "''")+"' WHERE UUID = ?",
                                    new Object[]{String.valueOf(faecher.get(fach_count).getUUID())});
                        } else {
                            if (faecher_neu.get(fach_new_count).getName().equals(faecher.get(fach_count).getName())) {
                                //Vergleiche evtl UUID --> mit namen --> falls Name gleich und uuid nicht gleich
                                if (!faecher_neu.get(fach_new_count).getUUID().equals(faecher.get(fach_count).getUUID())) {
                                    // The new UUID is written to the Fach row first, and then
                                    // every article that pointed at the old UUID is moved to the
                                    // new one.
                                    db.execSQL(faecherUpdateCmd + " " + KEY_FAECHER_UUID + " = ? WHERE ID = '" + faecher.get(fach_count).getID() + "'",
                                            new Object[]{faecher_neu.get(fach_new_count).getUUID()});
                                    db.execSQL("UPDATE " + DICTIONARY_TABLE_NAME + " SET " + KEY_FACH_UUID + " = ? WHERE " + KEY_FACH_UUID + " = ?",
                                            new Object[]{faecher_neu.get(fach_new_count).getUUID(), faecher.get(fach_count).getUUID()});
                                }
                            }
                        }

                        has_id = true;
                        // Remembers the caller's object so the insert loop below treats it as
                        // existing.
                        tmp_faecher_neu.add(faecher_neu.get(fach_new_count));
                    }
                }

                //ID Nicht vorhanden --> lösche fach
                if (!has_id){
                    // A stored Fach whose ID is missing from the new list is marked for deletion,
                    // together with the object read from the database.
                    tmp_faecher_del.add(faecher.get(fach_count));
                }
            }

            //UMGEKEHRT
            // Forch schleife für evtl neue Fächer
            for(int fach_new_count = 0; fach_new_count < faecher_neu.size(); fach_new_count++ )
            {
                // --> da i.d. tmp_faecher_neu nur die bereits vorhandenen enthalten sind --> suche diese heraus
                if (!tmp_faecher_neu.contains(faecher_neu.get(fach_new_count))){
                    // --> nicht vorhanden --> füge hinzu
                    ContentValues values = new ContentValues();
                    // contains finds the very objects added to tmp_faecher_neu above, so only
                    // entries whose ID matched no stored row reach this insert.
                    values.put(KEY_FAECHER_NAME, faecher_neu.get(fach_new_count).getName());
                    values.put(KEY_FAECHER_UUID, faecher_neu.get(fach_new_count).getUUID());

                    // Writes the new row ID back into the caller's Fach object. It becomes -1 if
                    // the insert fails.
                    faecher_neu.get(fach_new_count).setID((int) db.insert(FAECHER_TABLE_NAME, null, values));
                }
            }

            // umgekehrte Schleife zum Löschen
            for(int fach_del_count = 0; fach_del_count < tmp_faecher_del.size(); fach_del_count++ )
            {
                // Deletions run after updates and inserts. Because they go by UUID, a deleted
                // Fach's articles keep a fach_uuid that no longer resolves.
                db.execSQL(faecherDeleteCmd, new Object[]{String.valueOf(tmp_faecher_del.get(fach_del_count).getUUID())});
            }

            db.close(); // Closing database connection

            return tmp_faecher_del;
        }
        catch(Exception e)
        {
            // The statements already run stay applied; the caller only sees an empty list and
            // last_error.
            last_error = e.getMessage();
            db.close();
            return new ArrayList<Fach>();
        }
    }

    /*
       ################################################
       #    Kategorien
       ################################################
    */
    public ArrayList<Kategorie> getKategorien() {
        // Ordered by ID, so the default Kategorie created first comes first.
        ArrayList<Kategorie> kategorien = new ArrayList<>();

        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = kategorienSelectQuery + " order by id asc";

        Cursor cursor;
        try {
             // The SQL error is caught, but the cursor is not checked for null afterwards.
             cursor = db.rawQuery(selectQuery, null);
        } catch (SQLException e) {
            last_error = e.getMessage();
            return kategorien;
        }

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Kategorie kategorie = new Kategorie();
                kategorie.setID(Integer.parseInt(cursor.getString(0)));
                kategorie.setName(cursor.getString(1));

                // Adding kategorie to list
                kategorien.add(kategorie);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close(); // Closing database connection

        // returning kategorien
        return kategorien;
    }

    /**
     * Makes the Kategorie table match the given list by ID: it renames changed entries, inserts
     * entries with unknown IDs and deletes stored IDs that are missing, moving their articles to
     * the lowest remaining Kategorie. There is no try block here, so SQL errors reach the caller.
     */
    public void setKategorien(ArrayList<Kategorie> kategorien_neu) {
        ArrayList<Kategorie> kategorien = new ArrayList<>();

        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = kategorienSelectQuery +" order by id asc";

        // Reads the stored rows in ID order before any comparison with the new list.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Kategorie kategorie = new Kategorie();
                kategorie.setID(Integer.parseInt(cursor.getString(0)));
                kategorie.setName(cursor.getString(1));

                // Adding kategorie to list
                kategorien.add(kategorie);
            } while (cursor.moveToNext());
        }
        cursor.close();

        //Aktualisierte Kategorien (bearbeitete/Neue)
        ArrayList<Kategorie> tmp_kategorien_neu = new ArrayList<Kategorie>();
        //Kategorien die gelöscht werden müssen
        ArrayList<Kategorie> tmp_kategorien_del = new ArrayList<Kategorie>();

        // Vergleiche die ID
        for(int kategorie_count = 0; kategorie_count < kategorien.size(); ++kategorie_count )
        {
            boolean has_id = false;

            for(int kategorie_new_count = 0; kategorie_new_count < kategorien_neu.size(); kategorie_new_count++ )
            {
                if (kategorien_neu.get(kategorie_new_count).getID() == kategorien.get(kategorie_count).getID()) {
                    // Only the name can change, and the row is found by its numeric ID.
                    if (!kategorien_neu.get(kategorie_new_count).getName().equals(kategorien.get(kategorie_count).getName())) {
                        //Namen vergleichen --> falls nicht gleich --> overwrite
                        db.execSQL(kategorienUpdateCmd+ KEY_KATEGORIEN_NAME+" = '" + kategorien_neu.get(kategorie_new_count).getName().replace("'", "''")+"' WHERE ID = " +kategorien.get(kategorie_count).getID());
                    }
                    has_id = true;
                    tmp_kategorien_neu.add(kategorien_neu.get(kategorie_new_count));
                }
            }

            //ID Nicht vorhanden --> lösche Kategorie
            if (!has_id){
                tmp_kategorien_del.add(kategorien.get(kategorie_count));
            }
        }

        //UMGEKEHRT
        // Forch schleife für evtl neue Kategorien
        for(int kategorie_new_count = 0; kategorie_new_count < kategorien_neu.size(); kategorie_new_count++ )
        {
            // --> da i.d. tmp_kategorien_neu nur die bereits vorhandenen enthalten sind --> suche diese heraus
            if (!tmp_kategorien_neu.contains(kategorien_neu.get(kategorie_new_count))){
                // --> nicht vorhanden --> füge hinzu
                ContentValues values = new ContentValues();
                // New entries are inserted with their name only; SQLite assigns the ID, and it is
                // not written back to the caller's object, unlike in setFaecher.
                values.put(KEY_KATEGORIEN_NAME, kategorien_neu.get(kategorie_new_count).getName());

                db.insert(KATEGORIEN_TABLE_NAME, null, values);
            }
        }

        // umgekehrte Schleife zum Löschen
        for(int fach_del_count = 0; fach_del_count < tmp_kategorien_del.size(); fach_del_count++ )
        {
            //Kategorie löschen und Artikel auf Standard-Kategorie setzen
            db.execSQL(kategorienDeleteCmd + tmp_kategorien_del.get(fach_del_count).getID());
            // Runs after the delete, so MIN(ID) no longer sees the removed row. Example: deleting
            // Kategorie 1 out of 1, 2 and 3 moves its articles to 2. In the opposite order they
            // would be set back to 1.
            db.execSQL(kategorienUpdateObseleteCmd + tmp_kategorien_del.get(fach_del_count).getID());
        }
        db.close(); // Closing database connection
    }

    //Return String mit allen Artikeln
    public String getExportText() {
        // Builds the whole text in memory by repeated string concatenation, one line per merged
        // entry.
        String export_text = new String();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        // SORT_NAME: the export uses the merged counts in case-insensitive name
        // order. Each line holds anzahl, name and the mhd in the device date format, separated by
        // tabs and ended by CRLF.
        List<Artikel> export_list = getAllArtikel(false, SORT_NAME, null, false);
        for(int i = 0; i < export_list.size(); i++) {
            // Each entry needs an MHD, since the date formatter is given getMHD() directly.
            export_text += export_list.get(i).getAnzahl() +"\t"+
                    export_list.get(i).getName()+"\t"+
                    dateFormat.format(export_list.get(i).getMHD())+"\r\n";
        }

        return export_text;
    }

    /**
     * Replaces the shared pending Bitmap and always returns 0. It does not clear thumbBase64,
     * which keeps priority in getThumbnailString.
     */
    public int setThumbnail(Bitmap pic) {
        thumb = pic;
        return 0;
    }

    public Bitmap getThumbnail() {
        return thumb;
    }

    /**
     * Expects Base64 text as bytes, since getThumbnailString turns it straight into the string
     * stored in foto.
     */
    public void setThumbnailBase64(byte[] pic) {
        thumbBase64 = pic;
    }

    public byte[] getThumbnailBase64() {
        return thumbBase64;
    }

    /**
     * Returns the pending photo as Base64 text: thumbBase64 as it is when set, otherwise thumb
     * encoded below, and an empty string when neither is set.
     */
    public String getThumbnailString() {
        if (( null == thumb ) && ( null == thumbBase64 )) {
            return new String();
        } else {
            if (null != thumbBase64 ) {
                // The bytes become a string with the platform's default charset, which maps plain
                // Base64 ASCII unchanged.
                return new String(thumbBase64);
            }
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 90 keeps the stored text much smaller than lossless formats would.
        thumb.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        byte[] imageViewByte = byteArrayOutputStream.toByteArray();

        // Base64.DEFAULT wraps lines; the readers decode with the same flag, which accepts the
        // line breaks.
        return Base64.encodeToString(imageViewByte, Base64.DEFAULT);
    }

    /**
     * These getters give callers the sort codes that getAllArtikel switches on.
     */
    public int sortNone()
    {
        return SORT_NONE;
    }

    public int sortName()
    {
        return SORT_NAME;
    }

    public int sortDatum()
    {
        return SORT_DATUM;
    }

    public int sortAblauf()
    {
        return SORT_ABLAUF;
    }

    public int sortTyp()
    {
        return SORT_TYP;
    }

    // Sort Options
    public final int SORT_NONE = 0;
    /**
     * Instance constants, but constant expressions, so getAllArtikel can use them as case labels.
     * getExportText passes SORT_NAME.
     */
    public final int SORT_NAME = 1;
    public final int SORT_DATUM = 2;
    public final int SORT_ABLAUF = 3;
    public final int SORT_TYP = 4;

}
