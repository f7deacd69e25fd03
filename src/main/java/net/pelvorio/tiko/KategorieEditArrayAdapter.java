/*
 * Shows each Kategorie of a list as a kategorien_row with its name, and hides the delete button
 * while fewer than two categories remain. Every row is tagged with a KategorienItemViewTag whose
 * position is refreshed on each bind. The Kategorien screen's edit and delete handlers use that
 * tag to find the entry from the tapped button's parent.
 */
package net.pelvorio.tiko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class KategorieEditArrayAdapter extends ArrayAdapter<Kategorie> { 
	
	private Context context;
	/**
	 * Row names are read from here, while the item count comes from the base adapter's list, so
	 * setListViewData should get that same list.
	 */
	private ArrayList<Kategorie> listViewData;
	
    /**
     * position is the list index shown at the row's last bind.
     */
    public static class KategorienItemViewTag {
        public int position;
        public TextView itemTitleView;
    }  

    /**
     * With fewer than two categories the delete button is hidden, so the last one cannot be
     * removed from its row. Otherwise it is shown, also on a recycled row.
     */
    private void hideDeleteButton(View row) {
    	final ImageButton delButton = (ImageButton) row.findViewById(R.id.kategorienDeleteItem);
    	if (delButton != null) {
    		if (listViewData.size() < 2) {
    			delButton.setVisibility(View.INVISIBLE);
    		} else {
    			delButton.setVisibility(View.VISIBLE);
    		}
    	}
    }    

	public KategorieEditArrayAdapter(Context context, ArrayList<Kategorie> objects) {
		super(context, -1, objects);
		this.context = context; 
		this.listViewData = objects; 
	}
	
	public void setListViewData(ArrayList<Kategorie> listViewData) {
		this.listViewData = listViewData;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KategorienItemViewTag viewTag;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.kategorien_row, parent, false);
		TextView titleView = null;
		if (row != null) {
			titleView = (TextView) row.findViewById(R.id.kategorienTextLine);
			if (titleView != null) {
		    	titleView.setText(listViewData.get(position).getName());
			}
		}
		// A recycled row keeps its tag and gets only its position and name updated; the row
		// inflated above is then not used.
		if (convertView == null) {
        	viewTag = new KategorienItemViewTag();
			viewTag.position = position;
			viewTag.itemTitleView = titleView;
			row.setTag(viewTag);
			
			hideDeleteButton(row);
			
			return row;
        } else {
            viewTag = (KategorienItemViewTag) convertView.getTag();
            viewTag.position = position;
            viewTag.itemTitleView.setText(listViewData.get(position).getName());
            hideDeleteButton(convertView);
            return convertView;
        }
	}
}
