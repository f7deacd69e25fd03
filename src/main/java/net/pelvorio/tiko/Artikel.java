/*
 * Models one stored item: its type, name, storage date (datum), mhd date, count, note, Fach,
 * Kategorie and thumbnail. The storage age is measured from datum in whole weeks. getVerfall turns
 * that age, or the mhd date for TYP_MHD, into one of three levels using thresholds that depend on
 * the type. getColor maps those levels to green, yellow and red, and getIcon maps the type to an
 * icon index. datum must be set before any age method is called, because the no-argument
 * constructor leaves it null.
 */
package net.pelvorio.tiko;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Calendar;
import java.util.Date;

public class Artikel {
	/**
	 * getIcon returns this index for TYP_MHD, while types 0 to 3 return their own number.
	 */
	public static final int ICON_FOTO_INDEX = 4;
	public static final int TYP_MHD = 4;

	private int ID;
	private String UUID;
	
	/**
	 * The three levels returned by getVerfall and matched in getColor, from youngest (0) to oldest
	 * (2).
	 */
	public final int drawColor = 0;
	public final int drawColorMittel = 1;
	public final int drawColorAlt = 2;

	private final boolean TEST = false;
	
	public Artikel() {
		ID = 0;
		typ = 0;
		UUID = null;
		anzahl = 0;
		datum = null;
		name = null;
		notiz = new String();
		fach = new Fach();
		kategorie = new Kategorie();
		foto = null;
	}
	
	/**
	 * datum is moved back from now by the given number of weeks, computed in long arithmetic; for
	 * example, wochen = 2 subtracts 1,209,600,000 ms. A count of 0 is stored as 1.
	 */
	public Artikel(String uuid, int typ, String name, int anzahl, long wochen, String notiz, Date mhd, Fach fach, Kategorie kat) {
		UUID=uuid;
		this.typ = typ;
		this.name = name;
		datum = new Date();
		if (wochen != 0 ) {
			datum.setTime(datum.getTime() - wochen * 1000 * 60 * 60 * 24 * 7);
		}
		if (anzahl == 0)
		{
			this.anzahl = 1;
		}
		else
		{
			this.anzahl = anzahl;
		}
		this.notiz = notiz;
		this.mhd = mhd;
		this.fach = fach;
		this.kategorie = kat;
	}
	
	public void setID(int id) {
		ID = id;
	}
	
	public int getID() {
		return ID;
	}

	public void setUUID(String id) {
		UUID = id;
	}
	
	public String getUUID() {
		return UUID;
	}
	
	public int getTyp () { return typ; }
	/**
	 * Any type outside 0 to 4 gets a fixed fallback text instead of a resource string.
	 */
	public String getTypString (Activity ctx) {
		switch (typ) {
			case 0:
				return ctx.getString(R.string.typ_haltbarkeit_1);
			case 1:
				return ctx.getString(R.string.typ_haltbarkeit_2);
			case 2:
				return ctx.getString(R.string.typ_haltbarkeit_3);
			case 3:
				return ctx.getString(R.string.typ_haltbarkeit_4);
			case TYP_MHD:
				return ctx.getString(R.string.typ_haltbarkeit_mhd);
		}
		return "unkonwn";
	}

	public void setTyp (int typ) { this.typ = typ; };
	
	public String getName () { return name; }
	/**
	 * A null name is stored as an empty string, so callers that compare against getName get a
	 * non-null value.
	 */
	public void setName (String name) { if (name == null) { this.name = new String(); } else { this.name = name; } };

	public Date getDatum () { return datum; }
	public void setDatum (Date datum) { this.datum = datum; }
	public void setDatum (long time ) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		datum = cal.getTime();
	}
	
	public Date getMHD() { return mhd; }
	public void setMHD(Date mhd) { this.mhd = mhd; }

	public Fach getFach () { return fach; }
	public void setFach (Fach f) { this.fach = f; }
	public Kategorie getKategorie () { return kategorie; }
	public void setKategorie (Kategorie k) { this.kategorie = k; }
	public int getIcon () { 
		switch (typ) {
			case 0:
			case 1:
			case 2:
			case 3:
				return typ;
			case TYP_MHD:
				return Artikel.ICON_FOTO_INDEX;
		}
		return 0; 
	}
	
	public int getColor() {
		int color = Color.argb(255, 255,255,255);
		switch ( getVerfall() ) {
		case drawColor:
			color = Color.argb(255, 0,129,0);
			break;
		case drawColorMittel:
			color = Color.argb(255, 254,254,0);
			break;
		case drawColorAlt:
			color = Color.argb(255, 255,0,0);
			break;
		};
		return color;
	}
	
	public void setMHD (long mhd) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mhd);
		this.mhd = cal.getTime();
	};

	public int getAnzahl () { return anzahl; }
	public void setAnzahl ( int anzahl ) { this.anzahl = anzahl; }
	
	/**
	 * Ages are whole weeks, truncated by integer division, so 13 days counts as 1 week. For
	 * example, type 0 with datum 10 weeks ago is neither under 4 nor at least 12, so it returns
	 * the middle level. For TYP_MHD the age is negative while mhd is still ahead. With mhd 56 days
	 * ahead, alterMHD is -8.0, which gives the lowest level. With 55 days ahead it is about -7.86,
	 * which gives the middle level. Any date past mhd gives the oldest level.
	 */
	public int getVerfall () {
		Date now = new Date();
		long alterWochen = (now.getTime() - datum.getTime()) / 1000 / 60 / 60 / 24 / 7 ;

		double alterMHD=0.;
		if (mhd != null) { 
			// whole days, then converted to fractional weeks
			alterMHD = ( now.getTime() - mhd.getTime() ) / 1000 / 60 / 60 / 24 / 7.;
		}
		
		switch (typ) {
		case 0:
			if (alterWochen < 4) {
				return drawColor;
			}
			if (alterWochen >= 12) {
				return drawColorAlt;
			}
			return drawColorMittel;

		case 1:
			if (alterWochen < 8) {
				return drawColor;
			}
			if (alterWochen >= 24) {
				return drawColorAlt;
			}
			return drawColorMittel;
			
		case 2:
			if (alterWochen < 24) {
				return drawColor;
			}
			if (alterWochen >= 32) {
				return drawColorAlt;
			}
			return drawColorMittel;

		case 3:
			if (alterWochen < 24) {
				return drawColor;
			}
			if (alterWochen >= 48) {
				return drawColorAlt;
			}
			return drawColorMittel;

		case TYP_MHD:
			if (alterMHD <= -8) {
				return drawColor;
			}
			if (alterMHD > 0) {
				return drawColorAlt;
			}
			return drawColorMittel;
		}
		// A type outside 0 to 4 falls through to the lowest level.
		return drawColor;
	}
	
	/**
	 * Uses the same whole-week truncation as getVerfall; EditArtikel shows this value and compares
	 * against it.
	 */
	public long getWochen () { 
		Date now = new Date();
		return (now.getTime() - datum.getTime()) / 1000 / 60 / 60 / 24 / 7 ; 
	}
	public String getNotiz() { return notiz; }
	public void setNotiz(String text) { notiz = text; }

	public Bitmap getFoto () { return foto; }
	public void setFoto( Bitmap foto ) { this.foto = foto; }
	
	/**
	 * The age is truncated to whole hours and compared with 72, so the item counts as new for its
	 * first three days after datum.
	 */
	public boolean isNew () {
		Date now = new Date();
		return ((now.getTime() - datum.getTime()) / 1000 / 60 / 60 ) < 24 * 3;
	}
	
	private int typ;
	private String name;
	private Date datum;
	private Date mhd;
	private int anzahl;
	private String notiz;
	private Fach fach;
	private Kategorie kategorie;
	private Bitmap foto;
}
