package net.pelvorio.tiko;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Adds one article. Uses the same layout as EditArtikel; the article gets no Kategorie.
 */
public class NeuArtikel extends Activity {

	private final DatabaseSyncHelper db = new DatabaseSyncHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neu_artikel);

		// The thumbnail in DatabaseHelper is static: start without one, so an earlier article's
		// photo is not stored with this one.
		db.setThumbnail(null);
		db.setThumbnailBase64(null);

		// handle FACH information, the Fach shown in MainActivity comes first
		Spinner spinnerFaecher = (Spinner) findViewById(R.id.artikelFach);
		if (spinnerFaecher != null) {
			FachArrayAdapter adapter = new FachArrayAdapter(this, db.getFaecher());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerFaecher.setAdapter(adapter);
			final int i = adapter.getIndex(spinnerFaecher, MainActivity.sAktFach);
			if (i != -1)
				spinnerFaecher.setSelection(i);
		}
		// link to Photo...
		final ImageButton imgBtn = (ImageButton) findViewById(R.id.artikelImage);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// the gallery, as in EditArtikel
					Intent i = new Intent(Intent.ACTION_PICK);
					i.setType("image/*");
					startActivityForResult(i, EditArtikel.REQUEST_PICK);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			String name = ((EditText) findViewById(R.id.artikelName)).getText().toString();

			// An empty count is passed as 0, which Artikel stores as 1.
			int anzahl = 0;
			String strAnzahl = ((EditText) findViewById(R.id.artikelAnzahl)).getText().toString();
			if (strAnzahl.length() > 0)
				anzahl = Integer.parseInt(strAnzahl);

			// Storage time in weeks; Artikel back-dates datum by it.
			long wochen = 0;
			String lagerzeit = ((EditText) findViewById(R.id.artikelLagerzeit)).getText().toString();
			if (lagerzeit.length() > 0)
				wochen = Long.parseLong(lagerzeit);

			String notiz = ((EditText) findViewById(R.id.artikelNotiz)).getText().toString();

			// Radio buttons are in typ order 0 to 4, as in EditArtikel.
			int typ = 0;
			RadioGroup rb = (RadioGroup) findViewById(R.id.artikel_typ_group);
			if (rb != null && rb.getCheckedRadioButtonId() != View.NO_ID)
				typ = rb.indexOfChild(findViewById(rb.getCheckedRadioButtonId()));

			// A date that parses forces TYP_MHD. Without one the MHD is now for TYP_MHD and time 0
			// ("no MHD") otherwise, as in EditArtikel.
			Date mhd;
			String strMHD = ((EditText) findViewById(R.id.artikelMHD)).getText().toString();
			try {
				mhd = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).parse(strMHD);
				typ = Artikel.TYP_MHD;
			} catch (ParseException e) {
				if (typ == Artikel.TYP_MHD)
					mhd = new Date();
				else
					mhd = new Date(0);
			}

			Fach fach = new Fach();
			Spinner spinnerFaecher = (Spinner) findViewById(R.id.artikelFach);
			if (spinnerFaecher != null && spinnerFaecher.getSelectedItem() != null)
				fach = (Fach) spinnerFaecher.getSelectedItem();

			Artikel artikel = new Artikel(db.getUUID(), typ, name, anzahl, wochen, notiz, mhd, fach, null);
			try {
				// stored and queued for sync
				synchronized (DatabaseSyncHelper.sDataLock) {
					db.addArtikel(artikel);
				}
			} catch (Exception e) { /* do nothing */ }

			// notify backup for modifications, so it gets backed up
			BackupManager bk = new BackupManager(this.getBaseContext());
			bk.dataChanged();
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		EditArtikel.setFoto(this, db, requestCode, resultCode, data);
	}
}
