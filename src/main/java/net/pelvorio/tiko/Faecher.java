/*
 * Lets the user add, rename and delete subjects and saves the list on demand. onCreate loads the
 * subjects, fills in each one's article count and binds them to a FachEditArrayAdapter; until
 * saving, every change only touches the in-memory items list that the adapter also shows.
 * edit_position switches the add button between two modes: -1 appends a new subject, and any other
 * value renames the entry at that index, chosen by a row click or the row's edit button. The save
 * menu entry writes the list under DatabaseSyncHelper.sDataLock, requests a backup and finishes
 * with RESULT_OK.
 */
package net.pelvorio.tiko;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class Faecher extends AppCompatActivity {
	private EditText edit;
	private Button add;
	private Button del;
	private ArrayList<Fach> items;
    private final DatabaseSyncHelper db = new DatabaseSyncHelper(this);
	/**
	 * -1 means adding mode; otherwise it is the index of the entry being renamed, and edit_item
	 * holds that same list object.
	 */
	int edit_position = -1;
	Fach edit_item;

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
        setContentView(R.layout.activity_faecher);

        Toolbar toolbar = this.findViewById(R.id.toolbar_faecher);
        setSupportActionBar(toolbar);

        items = db.getFaecher();
        // Each subject's count is set from db.getArtikelCount before the adapter is built, so rows
        // show it from the first draw.
        for (Fach fach : items)
            fach.setCount(db.getArtikelCount(fach));
        final FachEditArrayAdapter itemsAdapter = new FachEditArrayAdapter(this, items); 
        ListView lv = (ListView) findViewById(R.id.tvFaecher);
    	lv.setAdapter(itemsAdapter);
    	edit = (EditText) findViewById(R.id.editFach);
    	add = (Button) findViewById(R.id.addFach);
    	add.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
    			if (edit != null) {
    				if (edit_position != -1) {
    					// Empty text is ignored and the screen stays in rename mode. edit_item is
    					// the list's own object, so setName already changes the entry, and set at
    					// the same index keeps it in place.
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
	    					// New subjects are built with -1, the typed name, a fresh value from
	    					// db.getUUID() and 0.
	    					items.add(new Fach(-1, edit.getText().toString(), db.getUUID(), 0));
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
	    	    	// A row tap switches the add button to rename mode for the tapped index.
	    	    	edit_position = position;
	    	    	edit_item = items.get(position);
    	    	}
    	    }
    	});
	}

    /**
     * On Creat Options Menu
     * Handle the option menu
     *
     * @param menu Menu
     * @return boolean
     */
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
            	// Faecher abspeichern
                try {
                    // The whole list is written while holding the shared lock of
                    // DatabaseSyncHelper.
                    synchronized (DatabaseSyncHelper.sDataLock) {
                        db.setFaecher(items);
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
		// The tapped button's parent is the row, whose ViewHolder tag gives the list index of its
		// entry.
		final FachEditArrayAdapter.ViewHolder vh = (FachEditArrayAdapter.ViewHolder) view.getTag();
		if (items.size() > 0) {
			edit.setText(items.get(vh.position).getName());
			edit_position = vh.position;
			add.setText(R.string.s_ok);
			edit_item = items.get(vh.position);
		}
	}

	public void OnClickDeleteButton(final View v) {
		// Leaves rename mode first, so a pending edit_position cannot point at an index that
		// shifts after the removal.
		edit_position = -1;
		add.setText(R.string.s_add);
		final View view = (View) v.getParent();
		final FachEditArrayAdapter.ViewHolder vh = (FachEditArrayAdapter.ViewHolder) view.getTag();
		// A holder position at or past the current list size is ignored.
		if (vh.position < items.size()) {
			if (items.size() > 0) {
				ListView lv = (ListView) findViewById(R.id.tvFaecher);
				FachEditArrayAdapter itemsAdapter = (FachEditArrayAdapter) lv.getAdapter();
				items.remove(vh.position);
				itemsAdapter.notifyDataSetChanged();
			}
		}
	}
}
