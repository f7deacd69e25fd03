/*
 * Extends the local SQLite helper so that adding, editing, deleting and count changes to an
 * Artikel, and Fach reassignment, also queue a row in a local ARTIKEL_SYNC table, and so that Sync
 * exchanges those rows with an Oracle ARTIKEL_SYNC table over JDBC. Sync first finds the user's
 * e-mail in TIKO_USER by the static code. It then pulls remote rows newer than the global id
 * stored in IDS_SYNC and applies them through the superclass. Last, it uploads each queued local
 * row and deletes it locally. Photos pass through the superclass thumbnail state, which is set
 * just before each write and cleared after.
 */
package net.pelvorio.tiko;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.BLOB;

public class DatabaseSyncHelper extends DatabaseHelper  {

    // Oracle Database connection settings
    String mDebugTag = "DatabaseSyncHelper";
    private static final String DATE_CNV1 = "to_date('";
    private static final String DATE_CNV2 = "','yyyy-mm-dd-HH24-MI-SS')";
    private static final String DATE_CNV_SDF = "yyyy-MM-dd-HH-mm-ss";
	private static final String DEFAULT_DRIVER = "oracle.jdbc.driver.OracleDriver";
	private static final String DEFAULT_DATABASE = "203.0.113.10:1521:xe";
    private static final String DEFAULT_URL_VODAFONE = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=203.0.113.10)(PORT=1521))(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=xe)))";
    private static final String DEFAULT_URL_TELEKOM = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=203.0.113.20)(PORT=1521))(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=xe)))";
    private static final String DEFAULT_DATABASE_USER = "<DB_USER>";
    private static final String DEFAULT_PASSWORD = "<DB_PASSWORD>";

    /**
     * Stream and buffer used while a remote photo BLOB is read in Sync; buf holds the current
     * row's photo bytes, or null when the row has none.
     */
    private InputStream in;
    private OutputStream out;
    private byte[] buf;

	// the Activity or Application that is creating an instance of this DatabaseHelper
	private Context context = null;

    /**
     * Static, so a value set through any instance is seen by every instance of this helper;
     * registration is the e-mail that filters ARTIKEL_SYNC rows in both directions.
     */
    private static String registration = null;
    private static String code = null;
    private static String order_id = null;

	DatabaseSyncHelper(Context context){
        super(context);

        this.context = context;

        // Allowing everything on the calling thread's policy lets the JDBC network calls in this
        // class run on whatever thread calls them without StrictMode objecting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        // Sets a JVM-wide system property for the Oracle JDBC driver, mapping the ru and RU locale
        // codes to the RUSSIA territory name; each construction sets it again.
        System.setProperty("oracle.jdbc.territoryMap", "ru=RUSSIA;RU=RUSSIA");
    }

    /**
     * Sync also calls this with the e-mail it reads from TIKO_USER, replacing any earlier value.
     */
    void setRegistration(String reg)
    {
        this.registration = reg;
    }

    public String getRegistration()
    {
        return this.registration;
    }

    /**
     * The code is matched against the uuid column of TIKO_USER; Sync refuses to run while it is
     * null or empty.
     */
    void setCode(String uuid)
    {
        this.code = uuid;
    }

    public String getCode()
    {
        return this.code;
    }

    /**
     * Sync writes this value into TIKO_USER when the user's ORDER_ID is still null, and
     * createTikoUser inserts it with a new user.
     */
    void setOrderID(String id)
    {
        this.order_id = id;
    }

    public String getOrderID()
    {
        return this.order_id;
    }

    /**
     * The local write happens first, so the queued row records the Artikel as it stands after it.
     */
    @Override
    public void addArtikel(Artikel artikel)
    {
        super.addArtikel(artikel);

        ChangeType type = new ChangeType(CT_ADD);

        syncArtikel(artikel, type);
    }

    /**
     * The caller's change type is queued unchanged, so the flags it sets decide how other devices
     * apply the edit.
     */
    @Override
    public void editArtikel(Artikel artikel, ChangeType change_type)
    {
        super.editArtikel(artikel, change_type);

        syncArtikel(artikel, change_type);
    }

    @Override
    public void deleteArtikel(Artikel artikel)
    {
        super.deleteArtikel(artikel);

        ChangeType type = new ChangeType(CT_DELETE);

        syncArtikel(artikel, type);
    }

    //Lebensmittel entfernen
    public int RemoveOldestArtikel(Artikel artikel_in)
    {
        // The remaining count returned by the superclass is written back into the Artikel so the
        // queued row carries the new anzahl.
        int ret = super.removeOldestArtikel(artikel_in);

        artikel_in.setAnzahl(ret);

        // Starts from ChangeType(0) and sets only CT_ANZAHL on it before queuing.
        ChangeType type = new ChangeType(0);
        type.set(CT_ANZAHL);

        syncArtikel(artikel_in, type);

        return(ret);
    }

    /**
     * Only inserts a row into the local ARTIKEL_SYNC queue; nothing reaches the server until Sync
     * uploads it. The photo comes from the superclass thumbnail state, not from the Artikel, so
     * callers such as initDbSynchronisation and setFaecher set the thumbnail first. An
     * SQLException is kept in last_error, and the database is closed in both cases.
     */
    public void syncArtikel(Artikel artikel, ChangeType change)
    {
        SQLiteDatabase db = getWritableDatabase();

        String foto_str = getThumbnailString();
        String foto_str_prep = foto_str.replace( "'", "''" );

        try {
            ContentValues values = new ContentValues();

            values.put("local_id", artikel.getID());
            values.put("uuid", artikel.getUUID());
            values.put("change_type", change.getInt());
            values.put("name", artikel.getName());
            // Stored as epoch milliseconds; the upload in Sync reads it back with getLong and
            // turns it into a java.sql.Date.
            values.put("datum", artikel.getDatum().getTime());
            values.put("typ", artikel.getTyp());
            values.put("anzahl", artikel.getAnzahl());
            // Both the Fach name and its uuid are queued so a receiving device can match the Fach
            // by uuid and still pick up a rename.
            values.put("fach", artikel.getFach().getName());
            values.put("fach_uuid", artikel.getFach().getUUID());

            if(artikel.getMHD() != null)
                values.put("mhd", artikel.getMHD().getTime());
            else
                values.putNull("mhd");

            if(getThumbnail() != null)
                values.put("foto", foto_str_prep);
            else
                values.putNull("foto");


            if(artikel.getNotiz() != null)
                values.put("notiz", artikel.getNotiz());
            else
                values.putNull("notiz");



            db.insert("ARTIKEL_SYNC", null, values);

        } catch (SQLException se) {
            last_error = se.getMessage();
        }

        db.close();
    }

	/**
	 * Runs a pull phase and then a push phase. It returns false when the code is missing, no
	 * connection is made, no e-mail is found or any step throws. It returns true only after every
	 * queued local row has been uploaded and deleted, or when there were none.
	 */
	public boolean Sync() {
        last_error=null;
        Log.e(mDebugTag, "Sync started");

        try {
            // Checked before any connection is opened, so a missing code costs no network call.
            if (code == null || code.isEmpty())
            {
                Log.e(mDebugTag, "Code is empty");

                return false;
            }
        }
        catch(Exception e){
            Log.e(mDebugTag, e.getMessage());
            return false;
        }

		String sqlString = null;
        OracleConnection con = null;
		PreparedStatement stmt = null;

        SQLiteDatabase db = getSuperWriteableDatabase();

		try {
			// createConnection returns null after putting the driver's message in last_error.
			con = createConnection();

            if(con == null)
                return false;

            //E-MAIL Prüfen
            sqlString = "SELECT email,ORDER_ID FROM TIKO_USER WHERE uuid = ?";

            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, code);

            ResultSet rs;
            String email = new String();
            String order_id_int = new String();
            rs = stmt.executeQuery();
            // If several TIKO_USER rows share the uuid, the last one read decides the e-mail and
            // order id.
            while (rs.next()) {
                email = rs.getString(1);
                order_id_int = rs.getString(2);
                setRegistration(email);
            }
            stmt.close();

            // No matching row leaves email as the empty string it started with; the MainActivity
            // flag records that no user is active.
            if(email == null || email.isEmpty()) {
                Log.e(mDebugTag, "Email not set");
                MainActivity.mNoActiveUser=true;
                return false;
            }

            // The order id is written only when the user row has none yet; a failure here is only
            // logged, and the sync goes on.
            if(email != null && !email.isEmpty() && order_id_int == null)
            {
                //OrderID setzen
                String sqlStr = "UPDATE TIKO_USER SET ORDER_ID = ? WHERE EMAIL = ?";

                PreparedStatement pstmt = null;

                try
                {
                    pstmt = con.prepareStatement(sqlStr);
                    pstmt.setString(1, order_id);
                    pstmt.setString(2, email);
                    pstmt.executeUpdate();
                    pstmt.close();
                }
                catch (java.sql.SQLException sqe)
                {
                    // handle any errors
                    Log.e(mDebugTag, "Exception bei Update Order_ID: "+sqe.getMessage());
                }
            }

            PreparedStatement pstmt;

            // Only this user's rows above the last applied id are fetched, in ascending order. For
            // example, with 40 stored and server rows 41 and 42, both are applied in turn and the
            // stored id ends at 42.
            sqlString = "SELECT ID, local_id, uuid, change_type, name, typ, datum, anzahl, mhd, kategorie, fach, fach_uuid, notiz, foto  FROM ARTIKEL_SYNC WHERE email = ? AND  ID > ? ORDER BY ID ASC";

            // Besides reading the stored id, getMaxGlobalID stamps IDS_SYNC.last_sync with the
            // current time.
            int global_id = getMaxGlobalID();

            ArrayList<Kategorie> kategorien;
            ArrayList<Fach> faecher;
            // Loaded once for the whole pull and kept in step whenever a new Kategorie or Fach is
            // saved below.
            kategorien = super.getKategorien();
            faecher = super.getFaecher();

            //Master abholen
            pstmt = con.prepareStatement(sqlString);
            pstmt.setString(1, registration);
            pstmt.setInt(2, global_id);
            rs = pstmt.executeQuery();


            while(rs.next()) {

                int id = 0;
                int id_local = 0;
                String uuid = new String();
                ChangeType change_type = null;
                String name = new String();
                int typ = 0;
                Date datum = new Date();
                int anzahl = 0;
                Timestamp mhd_date = null;
                String kategorie = null;
                String fach_name = null;
                String fach_uuid = null;
                String notiz = null;

                id = rs.getInt(1);
                id_local = rs.getInt(2);
                uuid = rs.getString(3);
                change_type = new ChangeType(rs.getInt(4));
                name = rs.getString(5);
                typ = rs.getInt(6);
                datum = rs.getTimestamp(7);
                anzahl = rs.getInt(8);
                mhd_date = rs.getTimestamp(9);
                kategorie = rs.getString(10);
                fach_name = rs.getString(11);
                fach_uuid = rs.getString(12);

                notiz = rs.getString(13);

                // The id is saved only after this row has been applied, so an exception midway
                // leaves the previous row's id stored and the row is fetched again next time.
                global_id = id;

                if(notiz == null)
                    notiz = new String();


                // Cleared per row so a previous row's photo is never attached to this one.
                setThumbnail(null);

                setThumbnailBase64(null);


                Blob blob = rs.getBlob(14);

                buf = null;

                if(blob != null)
                {
                    in = blob.getBinaryStream();
                    // discards the data, the photo is kept in buf
                    out = new OutputStream()
                    {
                        @Override
                        public void write(int oneByte) throws IOException {

                        }
                    };

                    // The buffer is sized to the BLOB length, and reads continue until it is full
                    // or the stream ends. A 5000-byte photo read as 4096 and then 904 bytes moves
                    // off from 0 to 4096 to 5000.
                    buf = new byte[(int)blob.length()];
                    int len = 0;
                    int off = 0;
                    while (off < buf.length && (len = in.read(buf, off, buf.length - off)) != -1) {
                        out.write(buf, off, len);
                        off += len;
                    }


                    in.close();
                }

                Kategorie kategorie_o = null;

                // Matches a Kategorie by name, with the last match winning. An unknown name is
                // added with id 0, the whole list is saved, and the list is reloaded and searched
                // again so the object as stored by the superclass is used.
                if(kategorie != null)
                {
                    //Kategorien auslesen
                    for (int i = 0; i < kategorien.size(); i++) {
                        if(kategorien.get(i).getName().equals(kategorie))
                        {
                            kategorie_o = kategorien.get(i);
                        }
                    }

                    if (kategorie_o == null)
                    {
                        kategorie_o = new Kategorie(0, kategorie);

                        kategorien.add(kategorie_o);
                        super.setKategorien(kategorien);

                        kategorien = super.getKategorien();

                        for (int i = 0; i < kategorien.size(); i++) {
                            if(kategorien.get(i).getName().equals(kategorie_o.getName()))
                            {
                                kategorie_o = kategorien.get(i);
                            }
                        }
                    }
                }


                Fach fach = null;

                // A local Fach matches by uuid and takes the incoming name if it differs. If the
                // uuid does not match and both the incoming and the local name equal the standard
                // Fach string resource, the local standard Fach adopts the incoming uuid. Local
                // entries with a null uuid are never matched.
                if(fach_name != null) {
                    for (int i = 0; i < faecher.size(); i++) {
                        if (faecher.get(i) != null) {
                            if (faecher.get(i).getUUID() != null) {
                                if (faecher.get(i).getUUID().equals(fach_uuid)) {
                                    if(faecher.get(i).getName().equals(fach_name) == false)
                                    {
                                        faecher.get(i).setName(fach_name);
                                        super.setFaecher(faecher);
                                    }
                                    fach = faecher.get(i);
                                } else if(fach_uuid != null && fach_uuid.isEmpty() == false) {
                                    if (fach_name.equals(context.getString(R.string.s_standard_fach_name)) && faecher.get(i).getName().equals(context.getString(R.string.s_standard_fach_name))) {
                                        faecher.get(i).setUUID(fach_uuid);
                                        fach = faecher.get(i);
                                        super.setFaecher(faecher);
                                    }
                                }
                            }
                        }
                    }

                    // No match adds a new Fach, saves and reloads the list, and then looks it up
                    // by uuid; if fach_uuid is null that lookup cannot match and the unsaved
                    // object itself is used.
                    if (fach == null) {
                        fach = new Fach(0, fach_name, fach_uuid, 0);

                        faecher.add(fach);
                        super.setFaecher(faecher);

                        faecher = super.getFaecher();

                        for (int i = 0; i < faecher.size(); i++) {
                            if (faecher.get(i).getUUID() != null) {
                                if (faecher.get(i).getUUID().equals(fach.getUUID())) {
                                    fach = faecher.get(i);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Rows without a Fach name fall back to the first local Fach, or to null when
                    // there is none.
                    if(faecher.size() > 0)
                        fach = faecher.get(0);
                }

                // Flag 0 selects add and flag 1 selects delete, and any other value is treated as
                // an edit. An add with no uuid uses the sender's local id as text instead.
                if(change_type.get(0)) {
                    if(uuid == null) {
                        uuid = String.valueOf(id_local);
                    }

                    //Add

                    if (uuid != null) {
                        Artikel neuer_artikel = new Artikel(uuid, typ, name, anzahl, 0, notiz, mhd_date, fach, kategorie_o);

                        neuer_artikel.setDatum(datum.getTime());

                        // The photo bytes ride on the thumbnail state during the write. Calling
                        // super.addArtikel rather than this class's override keeps pulled changes
                        // out of the local queue, so they are not sent back to the server.
                        setThumbnailBase64(buf);

                        super.addArtikel(neuer_artikel);


                        setThumbnailBase64(null);
                    }
                }
                else if(change_type.get(1))
                {
                    //Delete
                    Artikel artikel = super.getArtikel(uuid);

                    if(artikel != null)
                    {
                        super.deleteArtikel(artikel);
                    }

                }
                else
                {
                    //EDIT
                    Artikel artikel = super.getArtikel(uuid);

                    Artikel neuer_artikel = null;

                    if(artikel != null) {
                        neuer_artikel = new Artikel(uuid, typ, name, anzahl, 0, notiz, mhd_date, fach, artikel.getKategorie());

                        neuer_artikel.setID(artikel.getID());
                        neuer_artikel.setDatum(datum.getTime());
                        neuer_artikel.setAnzahl(anzahl);

                        setThumbnailBase64(buf);

                        // Artikel bearbeiten
                        super.updateArtikel(neuer_artikel, change_type);

                        setThumbnailBase64(null);
                    }
                }

                setMaxGlobalID(global_id);
            }

            pstmt.close();
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            Log.e(mDebugTag, ex.getMessage());

            // Any failure in the pull skips the push phase entirely; queued local rows stay for
            // the next call.
            last_error = ex.getMessage();

            return false;
		}
		finally {
			// A return in finally replaces the try block's result, so a failure while closing also
			// makes Sync return false.
			try {
				if (stmt != null) stmt.close();
                if (con != null) con.close();
			}
			catch (Exception e) {
                Log.e(mDebugTag, e.getMessage());
                return false;
			}
		}

        //ARTIKEL_SYNC lokal abholen
        Cursor cursor = null;
        try {
            // The push phase opens a fresh connection because the first one was closed in the
            // finally block above.
            db = getReadableDatabase();

            con = createConnection();

            // Every queued row is read, oldest first, so changes reach the server in the order
            // they were made.
            sqlString = "SELECT ID, local_id, uuid, change_type, typ, name, datum, anzahl, notiz, mhd, fach, fach_uuid, kategorie, foto  FROM ARTIKEL_SYNC";

            sqlString += " order by ID asc";

            try {
                cursor = db.rawQuery(sqlString, null);
            }
            catch(SQLException se)
            {
                last_error = se.getMessage();
                return false;
            }

            if (cursor == null) {
                return false;
            }

            //Daten lesen
            if (cursor.moveToFirst()) {

                do {

                    sqlString = "INSERT INTO ARTIKEL_SYNC (ID, local_id, uuid, change_type, email, typ, name, datum, anzahl, notiz, mhd, fach, fach_uuid, kategorie, foto ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                    PreparedStatement pstmt = con.prepareStatement(sqlString);

                    // Each upload takes the current server maximum for this e-mail plus one; with
                    // a maximum of 42 the row is inserted as 43.
                    int id_ora = getOraMaxGlobalID(con) + 1;

                    pstmt.setInt(1, id_ora);

                    // The local queue id is kept separately so that only this row is deleted after
                    // it is uploaded.
                    int id = 0;

                    if (cursor.getString(0) != null)
                        id = Integer.parseInt(cursor.getString(0));

                    pstmt.setInt(2, (cursor.getString(1) != null) ? Integer.parseInt(cursor.getString(1)) : 0);

                    String uuid = new String();

                    if (cursor.getString(2) != null)
                        uuid = cursor.getString(2);

                    pstmt.setString(3, uuid);

                    pstmt.setInt(4, (cursor.getString(3) != null) ? Integer.parseInt(cursor.getString(3)) : 0);

                    // Uses the e-mail read during the pull, so remote rows are filed under that
                    // account.
                    String email = registration;

                    pstmt.setString(5, email);

                    pstmt.setInt(6, (cursor.getString(4) != null) ? Integer.parseInt(cursor.getString(4)) : 0);

                    // The name, notiz and fach text parameters are bound with FORM_NCHAR, so the
                    // driver sends them as national-character data.
                    String name = new String();

                    if (cursor.getString(5) != null)
                        name = cursor.getString(5);

                    ((OraclePreparedStatement) pstmt).setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
                    pstmt.setString(7, name);

                    // The epoch milliseconds stored by syncArtikel become a java.sql.Date for the
                    // remote datum column; mhd is converted the same way.
                    java.sql.Date datum_date = new java.sql.Date(cursor.getLong(6));
                    pstmt.setDate(8, datum_date);
                    pstmt.setInt(9, (cursor.getString(7) != null) ? Integer.parseInt(cursor.getString(7)) : 0);

                    String notiz_str = cursor.getString(8);

                    ((OraclePreparedStatement) pstmt).setFormOfUse(10, OraclePreparedStatement.FORM_NCHAR);
                    pstmt.setString(10, notiz_str);

                    java.sql.Date mhd_date = new java.sql.Date(cursor.getLong(9));
                    pstmt.setDate(11, mhd_date);

                    String fach_str = cursor.getString(10);

                    ((OraclePreparedStatement) pstmt).setFormOfUse(12, OraclePreparedStatement.FORM_NCHAR);
                    pstmt.setString(12, fach_str);

                    pstmt.setString(13, cursor.getString(11));

                    String kategorie = cursor.getString(12);

                    if (kategorie == null) {
                        pstmt.setNull(14, Types.VARCHAR);
                    }
                    else
                    {
                        pstmt.setString(14, kategorie);
                    }

                    byte[] foto_byte_array = null;

                    foto_byte_array = cursor.getBlob(13);

                    Blob blob = null;

                    // On an Oracle server the photo goes into a temporary session BLOB; any other
                    // driver gets a standard createBlob. Bytes are written from position 1 because
                    // BLOB positions start at 1, and a missing photo is bound as a BLOB NULL.
                    if (foto_byte_array != null) {
                        if(con.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle")) {
                            blob = BLOB.createTemporary(con, false, BLOB.DURATION_SESSION);
                        }
                        else{
                            blob = con.createBlob();
                        }

                        blob.setBytes(1, foto_byte_array);

                        pstmt.setBlob(15, blob);
                    } else {
                        pstmt.setNull(15, Types.BLOB);
                    }

                    // If the insert throws, the catch returns false before the local delete, so
                    // this row and the ones after it stay queued.
                    pstmt.executeUpdate();

                    pstmt.close();

                    // Storing the new id makes the next pull skip the row this device just
                    // uploaded.
                    setMaxGlobalID(id_ora);

                    db = getSuperWriteableDatabase();

                    //ARTIKEL_SYNC lokal löschen
                    try {

                        sqlString = "DELETE FROM ARTIKEL_SYNC WHERE ID = " + id;

                        db.execSQL(sqlString);
                    }
                    catch(SQLException se)
                    {
                        last_error = se.getMessage();
                        return false;
                    }

                    db.close();
                } while (cursor.moveToNext());

                cursor.close();
            }

            // Also reached when the queue is empty.
            return true;
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            Log.e(mDebugTag, ex.getMessage());

            return false;
        }
        finally {
            if (cursor != null) cursor.close();
            try {
                if (con != null) con.close();
            }
            catch (Exception e) {
                Log.e(mDebugTag, e.getMessage());
                return false;
            }
        }
	}

    /**
     * Returns the highest remote ARTIKEL_SYNC id for the current e-mail. MAX over no rows yields a
     * single NULL that getInt reads as 0, so a new account's first upload gets id 1. Any exception
     * is logged and also gives 0.
     */
    public int getOraMaxGlobalID(OracleConnection con) {

        int max_id = 0;

        String sqlString = null;

        PreparedStatement stmt = null;

        try {
            sqlString = "SELECT MAX(ID) AS ID FROM ARTIKEL_SYNC WHERE email = ?";

            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, String.valueOf(registration));

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                    max_id = rs.getInt(1);

                return max_id;
            } else {
                return 0;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            Log.e(mDebugTag, ex.getMessage());
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {
                Log.e(mDebugTag, e.getMessage());
                return 0;
            }
        }

        return 0;
    }

    /**
     * The UPDATE has no WHERE clause, so every IDS_SYNC row gets the new id; a failure sets
     * last_error and returns false.
     */
    Boolean setMaxGlobalID(int global_id) {

        SQLiteDatabase db = getSuperWriteableDatabase();

        String sqlString = "UPDATE IDS_SYNC SET ARTIKEL_global_id = "+global_id;

        try {
            db.execSQL(sqlString);
        }
        catch(SQLException se)
        {
            last_error = se.getMessage();
            return false;
        }

        db.close();

        return true;
    }

    /**
     * Reads ARTIKEL_global_id from IDS_SYNC. With several rows the last non-null one wins, and an
     * empty table gives 0. As a side effect it writes the current time in milliseconds to
     * last_sync, and it returns 0 if that write fails, even after an id was read.
     */
    public int getMaxGlobalID() {

        int max_id = 0;

        SQLiteDatabase db = this.getReadableDatabase();

        String sqlString = "SELECT ID, ARTIKEL_global_id  FROM IDS_SYNC";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sqlString, null);
        }
        catch(SQLException se)
        {
            last_error = se.getMessage();
            return 0;
        }

        if (cursor == null) {
            return 0;
        }

        if (cursor.moveToFirst()) {

            do {

                if (cursor.getString(1) != null)
                    max_id = Integer.parseInt(cursor.getString(1));

            } while (cursor.moveToNext());
        }

        cursor.close();

        Date aktuellesDatum = new Date();

        Long last_sync = aktuellesDatum.getTime();

        db = getSuperWriteableDatabase();

        sqlString = "UPDATE IDS_SYNC SET last_sync = "+last_sync;

        try {
            db.execSQL(sqlString);
        }
        catch(SQLException se)
        {
            last_error = se.getMessage();
            return 0;
        }

        db.close();

        return max_id;
    }

	/**
	 * Builds a new driver instance for each call and connects with the user and password constants
	 * as properties. On an SQLException the message goes to last_error and null is returned, so
	 * every caller must check the result or catch the failure.
	 */
	public OracleConnection createConnection() {
        OracleConnection connection = null;
        try {
            OracleDriver myDriver = new OracleDriver();

            Properties properties = new Properties();

            properties.put("user", DEFAULT_DATABASE_USER);
            properties.put("password", DEFAULT_PASSWORD);


            connection = (OracleConnection) myDriver.connect(DEFAULT_URL_TELEKOM, properties);
        }
        catch(java.sql.SQLException se)
        {
            last_error = se.getMessage();
            return null;
        }

        return connection;
	}

    /**
     * Prepares existing local data for a first sync. Every Fach lacking a uuid gets one from
     * getUUID and is saved through this class's setFaecher override. Each Artikel's fach_uuid
     * column is then set from the Fach with its id, and each Artikel without a uuid gets one and
     * is queued as an add with its own photo. Returns true after all Artikel are handled, or false
     * with last_error on any exception.
     */
    public boolean initDbSynchronisation()
    {
        ArrayList<Fach> faecher = getFaecher();

        if(faecher != null) {
            for (int i = 0; i < faecher.size(); i++) {
                if(faecher.get(i).getUUID() == null || faecher.get(i).getUUID().isEmpty()) {
                    faecher.get(i).setUUID(getUUID());
                }
            }

            setFaecher(faecher);
        }

        try {
            List<Artikel> artikel_ges = super.getAllArtikel(false, SORT_DATUM, null, true);

            for (int i = 0; i < artikel_ges.size(); i++) {

                for (int j = 0; j < faecher.size(); j++) {
                    if (faecher.get(j).getID() == artikel_ges.get(i).getFach().getID()) {
                        String sqlString = "update ARTIKEL set fach_uuid = '" + faecher.get(j).getUUID() + "'  WHERE ID = " + artikel_ges.get(i).getID();

                        SQLiteDatabase sqlLiteDatabase = getWritableDatabase();

                        sqlLiteDatabase.execSQL(sqlString);
                        sqlLiteDatabase.close();

                    }
                }

                if(artikel_ges.get(i).getUUID() == null || artikel_ges.get(i).getUUID().isEmpty())
                {
                    String uuid = getUUID();
                    String sqlString = "update ARTIKEL set uuid = '" + uuid + "'  WHERE ID = " + artikel_ges.get(i).getID();

                    SQLiteDatabase sqlLiteDatabase = getWritableDatabase();

                    sqlLiteDatabase.execSQL(sqlString);
                    sqlLiteDatabase.close();

                    artikel_ges.get(i).setUUID(uuid);

                    ChangeType type = new ChangeType(CT_ADD);

                    // syncArtikel reads the photo from the thumbnail state, so it is loaded from
                    // this Artikel just before queuing.
                    setThumbnail(artikel_ges.get(i).getFoto());

                    syncArtikel(artikel_ges.get(i), type);
                }

            }

            return true;

        } catch (Exception e) {
            Log.e(mDebugTag, "initDbSynchronisation", e);
            last_error = e.getMessage();
        }

        return false;
    }

    /**
     * Inserts a TIKO_USER row whose ID comes from the TIKO_USER_SEQ sequence, together with the
     * e-mail, the uuid and the current order id. If createConnection returns null, the
     * NullPointerException from the first call is caught and the method returns false.
     */
    public boolean createTikoUser(String email, String uuid) {

        String sqlString = null;
        OracleConnection con = null;
        PreparedStatement stmt = null;

        try {
            con = createConnection();

            sqlString = "INSERT INTO TIKO_USER (ID, email, uuid,  ORDER_ID)  VALUES  (TIKO_USER_SEQ.NextVal, ?, ?, ?)";

            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, String.valueOf(email));
            stmt.setString(2, String.valueOf(uuid));
            stmt.setString(3, getOrderID());

            stmt.executeUpdate();

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return false;
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (con != null) con.close();
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when a TIKO_USER row for the current code has a non-empty e-mail. Unlike Sync
     * it does not store that e-mail in registration. A query failure is swallowed, so the result
     * depends on what was read before it.
     */
    public Boolean CheckTikoUser() {

        String sqlString = null;
        OracleConnection con = null;
        PreparedStatement stmt = null;

        String email = new String();

        try {
            con = createConnection();

            if (con == null)
                return false;

            sqlString = "SELECT email FROM TIKO_USER WHERE uuid = ?";

            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, String.valueOf(code));

            ResultSet rs;

            rs = stmt.executeQuery();

            while (rs.next()) {
                email = rs.getString(1);
            }

            stmt.close();

        } catch (Exception ex) {
            // the e-mail read so far decides the result
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (con != null) con.close();
            } catch (Exception e) {
                return false;
            }
        }

        return !email.isEmpty();
    }

    /**
     * Returns the time written by getMaxGlobalID at the start of the last pull. A stored 0, an
     * empty table or any exception gives null, and an exception also sets last_error.
     */
    public Date getLastSync()
    {
        SQLiteDatabase db = getReadableDatabase();

        String sqlString = "SELECT last_sync FROM IDS_SYNC";

        Cursor cursor = null;

        Date last_sync = null;

        try {
            cursor = db.rawQuery(sqlString, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {

                Long tmp_sync = cursor.getLong(0);

                last_sync = new Date();

                if(tmp_sync != 0)
                    last_sync.setTime(tmp_sync);
                else
                    last_sync = null;
            }
            else
            {
                cursor.close();
                return null;
            }

            cursor.close();

            db.close();

            return last_sync;
        }
        catch(Exception se)
        {
            last_error = se.getMessage();
            return null;
        }
    }

    /**
     * After the superclass stores the list, every Artikel in each Fach of the returned list is
     * moved to the first Fach of the input list, updated locally with a CT_FACH change and queued
     * with its own photo. An empty input list skips this step.
     */
    @Override
    public ArrayList<Fach> setFaecher(ArrayList<Fach> faecher_in)
    {
        ArrayList<Fach> return_val = super.setFaecher(faecher_in);

        if(faecher_in.size() > 0) {
            Fach standard_fach = faecher_in.get(0);

            for (int i = 0; i < return_val.size(); i++) {

                ChangeType type = new ChangeType(0);
                type.set(CT_FACH);
                List<Artikel> artikel_ges = super.getAllArtikel(false, super.sortNone(), return_val.get(i), true);

                for (int j = 0; j < artikel_ges.size(); j++) {
                    artikel_ges.get(j).setFach(standard_fach);
                    super.updateArtikel(artikel_ges.get(j), type);

                    setThumbnail(artikel_ges.get(j).getFoto());

                    syncArtikel(artikel_ges.get(j), type);

                }
            }
        }

        return return_val;
    }
}
