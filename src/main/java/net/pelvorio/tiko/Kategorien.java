/*
 * Lets the user add, rename and delete categories and stores the list when the save entry is
 * chosen. onCreate loads the categories through DatabaseHelper into a KategorieEditArrayAdapter;
 * until saving, every change only touches the in-memory items list that the adapter also shows.
 * edit_position decides what the add button does: -1 appends a new category, and any other index
 * renames that entry, chosen by a row click or the row's edit button. Saving writes the list under
 * DatabaseHelper.sDataLock, requests a backup and finishes with RESULT_OK.
 */
package net.pelvorio.tiko;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class Kategorien extends Activity {
	private EditText edit;
	private Button add;
	private Button del;
	private ArrayList<Kategorie> items;
    private final DatabaseHelper db = new DatabaseHelper(this);
	/**
	 * -1 is adding mode; otherwise it is the index being renamed, and edit_item is that same list
	 * object.
	 */
	int edit_position = -1;
	Kategorie edit_item;

    /**
     * OnCreate
     * <p>
     * Handle the coming of the activity and create the view.
     *
     * @param savedInstanceState Bundle
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kategorien);

        items = db.getKategorien();
        final KategorieEditArrayAdapter itemsAdapter = new KategorieEditArrayAdapter(this, items); 
        ListView lv = (ListView) findViewById(R.id.tvKategorien);
    	lv.setAdapter(itemsAdapter);
    	edit = (EditText) findViewById(R.id.editKategorie);
    	add = (Button) findViewById(R.id.addKategorie);
    	add.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (edit != null) {
    				if (edit_position != -1) {
    					// Empty text does nothing and rename mode stays on. Since edit_item is the
    					// entry itself, setName already renames it, and set at the same index
    					// keeps it in place.
    					if (!edit.getText().toString().isEmpty()) {
		    				edit_item.setName(edit.getText().toString());             	
		    				items.set(edit_position, edit_item);
		    				itemsAdapter.setListViewData(items);
	    					itemsAdapter.notifyDataSetChanged();
		    				add.setText(getString(R.string.s_add));
		    				edit.setText(new String());
		    				edit_position = -1;
    					}
    				} else {
    					if (!edit.getText().toString().isEmpty()) {
	    					// New categories are built with -1 and the typed name.
	    					items.add(new Kategorie(-1, edit.getText().toString()));
	    					itemsAdapter.notifyDataSetChanged();
		    				edit.setText(new String());	    					
    					}
    				}
    			}
			}				
		});
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    	    @Override
    	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    	if (edit != null) {
	    	    	edit.setText(items.get(position).getName());
	    	    	add.setText(R.string.s_ok); 
	    	    	// A row tap switches the add button to rename mode for that index.
	    	    	edit_position = position;
	    	    	edit_item = items.get(position);
    	    	}
    	    }
    	});
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_bar, menu);
        return true;
    }
    
    /**
     * On Options Item Selected
     * Handle the selection of options
     *
     * @param item MenuItem
     * @return boolean
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
            	// save kategorien
                try {
                    // The list is written while holding DatabaseHelper's shared lock.
                    synchronized (DatabaseHelper.sDataLock) {
                        db.setKategorien(items);
                    }
                } catch (Exception e) {
                }
                // Request a backup
                BackupManager backupManager = new BackupManager(getBaseContext());
                backupManager.dataChanged();

                // Activity finished ok, return the data
                setResult(RESULT_OK, new Intent());
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }	

	public void OnClickEditButton(final View v) {
		View view = (View) v.getParent();
		// The button's parent is the row, whose tag gives the list index it shows.
		final KategorieEditArrayAdapter.KategorienItemViewTag vh = (KategorieEditArrayAdapter.KategorienItemViewTag) view.getTag();
		if (items.size() > 0) {
			edit.setText(items.get(vh.position).getName());
			edit_position = vh.position;
			add.setText(R.string.s_ok);
			edit_item = items.get(vh.position);
		}
	}
	
	public void OnClickDeleteButton(final View v) {
		// Rename mode is left before removing, so a pending edit_position cannot point at an index
		// that shifts.
		edit_position = -1;
		add.setText(R.string.s_add);
		final View view = (View) v.getParent();
		final KategorieEditArrayAdapter.KategorienItemViewTag vh = (KategorieEditArrayAdapter.KategorienItemViewTag) view.getTag();
		// A tag position at or past the current list end is ignored.
		if (vh.position < items.size()) {
			if (items.size() > 0) {
				ListView lv = (ListView) findViewById(R.id.tvKategorien);
				KategorieEditArrayAdapter itemsAdapter = (KategorieEditArrayAdapter) lv.getAdapter();
				items.remove(vh.position);
				itemsAdapter.notifyDataSetChanged();
			}
		}
	}	
}
