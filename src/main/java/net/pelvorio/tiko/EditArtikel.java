/*
 * Edits the item in the shared static MainActivity.editArtikel, which must be set before this
 * activity starts. onCreate copies the item's fields into the form, or finishes at once if the
 * item is null. The save action reads the form back into the same object and records each changed
 * field in a ChangeType. It then passes the item and the flags to db.editArtikel under
 * DatabaseSyncHelper.sDataLock, notifies BackupManager and finishes. A photo picked through
 * ACTION_PICK comes back in onActivityResult, where setFoto stores a 100x100 thumbnail on the db
 * helper. The save step compares that thumbnail with the item's foto to decide whether to flag
 * CT_FOTO.
 */
package net.pelvorio.tiko;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EditArtikel extends Activity {

	/**
	 * setFoto uses this request code to recognise the picker's result and ignores any other code.
	 */
	static final int REQUEST_PICK = 91;
	private final boolean TEST = false;
	/**
	 * Besides writing to the database, this helper holds the pending thumbnail between the picker
	 * result and the save action.
	 */
	private final DatabaseSyncHelper db = new DatabaseSyncHelper(this);
	/**
	 * Holds the week count shown when the form opened. Saving rewrites datum only if the user
	 * entered a different number. Without this check, an item stored 10 days ago would show 1 and,
	 * on an untouched save, be moved to exactly 7 days ago.
	 */
	private long saveLagerzeit = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_neu_artikel);
		if (MainActivity.editArtikel == null)
			finish();
		else {
			EditText tv = (EditText) findViewById(R.id.artikelName);
			if (tv != null)
				tv.setText(MainActivity.editArtikel.getName());
			// A count of 1 leaves the field blank, and saving a blank field keeps the stored
			// count.
			if (MainActivity.editArtikel.getAnzahl() != 1)
				((EditText) findViewById(R.id.artikelAnzahl)).setText(""
						+ MainActivity.editArtikel.getAnzahl());
			tv = (EditText) findViewById(R.id.artikelLagerzeit);
			if (tv != null) {
				tv.setText("" + MainActivity.editArtikel.getWochen());
			}
			saveLagerzeit = MainActivity.editArtikel.getWochen();
			if (MainActivity.editArtikel.getNotiz() != null)
				((EditText) findViewById(R.id.artikelNotiz))
						.setText(MainActivity.editArtikel.getNotiz());
			EditText mhd = (EditText) findViewById(R.id.artikelMHD);

			// When there is no mhd, or no mhd field, Date(0) is stored as the "no date" marker. A
			// date of 0 is never shown, and the save path resets to it when the text does not
			// parse.
			if (MainActivity.editArtikel.getMHD() == null || mhd == null )
				MainActivity.editArtikel.setMHD(new Date(0));
			else 
				if (MainActivity.editArtikel.getMHD().getTime() != 0  )
					mhd.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(MainActivity.editArtikel.getMHD()));
					
			// The radio group and the spinner are both filled in. On save, the radio group's
			// choice overrides the spinner's.
			RadioGroup rb = (RadioGroup) findViewById(R.id.artikel_typ_group);
			if (rb != null)
			{
		        switch (MainActivity.editArtikel.getTyp()) {
		    		case 0:
		    	       rb.check( R.id.radioButton1 );
		    	       break;
		    		case 1:
   		    	       rb.check( R.id.radioButton2 );
		     	       break;
		    		case 2:
		   		       rb.check( R.id.radioButton3 );
		    	       break;
		    		case 3:
		   		       rb.check( R.id.radioButton4 );
		    	       break;
		    		case Artikel.TYP_MHD:
		   		       rb.check( R.id.radioButton5 );
		    	       break;
		    	}
			}
			Spinner sp = (Spinner) findViewById(R.id.artikelTyp);
			if (sp != null) {
				ArrayList<String> items = new ArrayList<String>();
				items.add(getString(R.string.s_typ_haltbarkeit_long_1));
				items.add(getString(R.string.s_typ_haltbarkeit_long_2));
				items.add(getString(R.string.s_typ_haltbarkeit_long_3));
				items.add(getString(R.string.s_typ_haltbarkeit_long_4));
				items.add(getString(R.string.typ_haltbarkeit_mhd));

				ArrayAdapter<String> adapter_state = 
						new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

				if (adapter_state != null) {
					adapter_state
							.setDropDownViewResource(
									  android.R.layout.simple_spinner_dropdown_item);
					
					sp.setAdapter(adapter_state);
					
					// set value
					if (MainActivity.editArtikel.getTyp() >= 0 && 
						MainActivity.editArtikel.getTyp() < sp.getCount())
							sp.setSelection(MainActivity.editArtikel.getTyp());
				}

			}
			// handle FACH information
			Spinner spinnerFaecher = (Spinner) findViewById(R.id.artikelFach);
			if (spinnerFaecher != null) {
				ArrayList<Fach> faecher = db.getFaecher();
				FachArrayAdapter adapter = new FachArrayAdapter(this, faecher);
				if (adapter != null) {
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerFaecher.setAdapter(adapter);
					// getIndex matches the Fach by name, ignoring case. A result of -1 leaves the
					// spinner on its default entry.
					final int i = adapter.getIndex(
							spinnerFaecher, MainActivity.editArtikel.getFach() );
					if ( i != -1 )
					   spinnerFaecher.setSelection(i);
				}
			}
			// link to Photo...
			final ImageButton imgBtn = (ImageButton) findViewById(R.id.artikelImage);
			if (imgBtn != null)
			{
			    imgBtn.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View view) {
					// Create the Intent for Image Gallery.
				    Intent i = new Intent(Intent.ACTION_PICK);
				
					// Show only images, no videos or anything else
					i.setType("image/*");

					startActivityForResult(i, REQUEST_PICK);
				  }
				});
			}
			// Seeds the helper with the current photo, so the reference comparison on save flags
			// CT_FOTO only after the picker has replaced it.
			db.setThumbnail(MainActivity.editArtikel.getFoto());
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
			
			// this is the flag, if field was modified:
			ChangeType modified = new ChangeType();
			// Save Artikel
            EditText editName = (EditText) findViewById(R.id.artikelName);
            
            if (editName.getText().toString().compareTo(MainActivity.editArtikel.getName()) != 0) {
            	modified.set(db.CT_NAME);
            }
            MainActivity.editArtikel.setName(editName.getText().toString());
            
            EditText editAnzahl = (EditText) findViewById(R.id.artikelAnzahl);
			String anzahl = editAnzahl.getText().toString();
			if (anzahl.length() > 0 ) {
				// An empty field leaves the count unchanged. Otherwise the parsed value is stored
				// and flagged if it differs.
				int iAnzahl = Integer.parseInt(anzahl);
				if (iAnzahl != MainActivity.editArtikel.getAnzahl()) {
					modified.set(db.CT_ANZAHL);
				}
				MainActivity.editArtikel.setAnzahl(iAnzahl);
			}
            
            EditText editLagerzeit = (EditText) findViewById(R.id.artikelLagerzeit);
			String lagerzeit = editLagerzeit.getText().toString();
			// Runs only when the entered weeks differ from the value shown on open. In that case
			// datum becomes now minus l weeks; for example, 3 weeks moves it back 1,814,400,000
			// ms.
			if (lagerzeit.length() > 0 && Long.parseLong(lagerzeit) != saveLagerzeit ) {
				Date neu = new Date();
				long l = Long.parseLong(lagerzeit);
				if (l != MainActivity.editArtikel.getWochen()) {
					modified.set(db.CT_DATUM);
				}
				neu.setTime( neu.getTime() - l * 1000 * 60 * 60 * 24 * 7 );
				MainActivity.editArtikel.setDatum(neu);
			}	
			
			
			EditText editNotiz = (EditText) findViewById(R.id.artikelNotiz);
			// An empty note field keeps the stored note rather than overwriting it.
			if (editNotiz.getText().length() > 0) {
				if (!editNotiz.getText().toString().equals(MainActivity.editArtikel.getNotiz())) {
					modified.set(db.CT_NOTIZ);
				}
				MainActivity.editArtikel.setNotiz( editNotiz.getText().toString() );
			}

            // set the proper TYPE information:
            Spinner sp = (Spinner) findViewById(R.id.artikelTyp);
            // Starts from TYP_MHD and maps the spinner's displayed text back to types 0 to 3 by
            // string comparison. Text that matches none of them keeps TYP_MHD.
            int iTyp = Artikel.TYP_MHD;
            if (sp != null)
			{
			     Object o = sp.getSelectedItem();
			     if (o != null )
			     {
			    	 String str = sp.getSelectedItem().toString();
		    		 if (str != null) { 
		         	    if (str.equals(getString(R.string.s_typ_haltbarkeit_long_1)) ) iTyp = 0;
		         	    if (str.equals(getString(R.string.s_typ_haltbarkeit_long_2)) ) iTyp = 1;
		         	    if (str.equals(getString(R.string.s_typ_haltbarkeit_long_3)) ) iTyp = 2;
		         	    if (str.equals(getString(R.string.s_typ_haltbarkeit_long_4)) ) iTyp = 3;
		    		 }
			     }
			}
            RadioGroup rb = (RadioGroup) findViewById(R.id.artikel_typ_group);
            if (rb != null) {
            	int radioButtonID = rb.getCheckedRadioButtonId();
            	View radioButton = findViewById(radioButtonID);
            	// The checked button's position among the group's children becomes the type, which
            	// relies on the buttons being laid out in type order.
            	iTyp = rb.indexOfChild(radioButton);
            }

            EditText editMHD = (EditText) findViewById(R.id.artikelMHD);
            String strMHD = editMHD.getText().toString();
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            try {
            	// A parseable date forces TYP_MHD whatever type was selected. CT_MHD is set only
            	// when the parsed millis differ from the stored ones.
            	if (df.parse(strMHD).getTime() != MainActivity.editArtikel.getMHD().getTime() ) {
            		modified.set(db.CT_MHD);
            	}
            	Date d = df.parse(strMHD);
            	MainActivity.editArtikel.setMHD(d);
            	iTyp = Artikel.TYP_MHD;
            } catch (ParseException e) {
				// no valid date format, reset the MHD according to the TYP
            	if (iTyp == Artikel.TYP_MHD) {
            		// For TYP_MHD, unparseable or empty text sets mhd to now. Because the stored
            		// millis are compared with a fresh Date, this is flagged unless they match
            		// exactly. Every other type resets mhd to the Date(0) marker.
            		if (MainActivity.editArtikel.getMHD().getTime() != (new Date()).getTime()) {
    	            	modified.set(db.CT_MHD);
            		}
            		MainActivity.editArtikel.setMHD( new Date() );
            	} else {
            		if (MainActivity.editArtikel.getMHD().getTime() != 0) {
    	            	modified.set(db.CT_MHD);
            		}
            		MainActivity.editArtikel.setMHD(new Date(0));
            	}
			}

            // Compared after the mhd step, because a parsed date can change iTyp to TYP_MHD.
            if (iTyp != MainActivity.editArtikel.getTyp()) {
            	modified.set(db.CT_TYP);
            }

            MainActivity.editArtikel.setTyp(iTyp);
            
			// see if the fach has changed...
			Spinner spinnerFaecher = (Spinner) findViewById(R.id.artikelFach);
			if (spinnerFaecher != null && spinnerFaecher.getSelectedItem() != null) {
				Fach fach = (Fach)spinnerFaecher.getSelectedItem();
				// Fach change is detected by exact name comparison, whereas getIndex matched the
				// name ignoring case.
				if (fach.getName().compareTo(MainActivity.editArtikel.getFach().getName()) != 0) {
					modified.set(db.CT_FACH);
				}
				MainActivity.editArtikel.setFach(fach);
			}
			// finally see if the Thumbnail was changed:
			if (db.getThumbnail() != MainActivity.editArtikel.getFoto())
			{
				// This is a reference comparison, so it is true only when setFoto has stored a
				// different Bitmap object or null.
				modified.set(db.CT_FOTO);
			}
			// save the modifications..
			try {
                // Writes under the shared lock. Any exception is swallowed, so the activity still
                // notifies backup and finishes.
                synchronized (DatabaseSyncHelper.sDataLock) {
                    db.editArtikel(MainActivity.editArtikel, modified);
                }
            } catch (Exception e) { /* do nothing */ }

			// notify backup for modifications, so it gets backed up
			BackupManager bk = new BackupManager( this.getBaseContext());
			// Asks the backup manager to schedule a backup because the stored data changed.
			bk.dataChanged();
		    finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	  }
	  
	  @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    // Delegates to the shared static handler together with this activity's db helper.
	    setFoto(this, db, requestCode, resultCode, data);
	  }

	  /**
	   * Shared with NeuArtikel, which starts the same picker.
	   */
	  static void setFoto(Activity activity, DatabaseHelper db, final int requestCode, final int resultCode, final Intent data) {
	    // On RESULT_OK, reads the picked image through the content resolver, decodes it, closes
	    // the stream and stores a 100x100 thumbnail from ThumbnailUtils on the helper. Any other
	    // result code stores null, which the save step then flags as a photo change when the item
	    // had a photo.
	    if (requestCode == REQUEST_PICK) {
	      if (resultCode == RESULT_OK) {
	        Uri imageFileUri = data.getData();
	        
	        InputStream is = null;
	        try {
	        	is = activity.getContentResolver().openInputStream(imageFileUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        Bitmap bitmap = BitmapFactory.decodeStream(is);
	        try {
	        	if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
	        db.setThumbnail(thumb);
	      }
	      else
	    	  db.setThumbnail( null );
	    }
	  }
}
