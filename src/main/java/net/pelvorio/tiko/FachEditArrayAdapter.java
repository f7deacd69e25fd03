/*
 * Shows each Fach subject of a list as a faecher_row with its name and its article count in
 * brackets, and hides the delete button while fewer than two subjects remain. Each returned row
 * carries a ViewHolder tag whose position is refreshed on every bind. The edit and delete handlers
 * of the Faecher screen read that tag from the tapped button's parent to find the list entry.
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

public class FachEditArrayAdapter extends ArrayAdapter<Fach> {
	
	private Context context;
	/**
	 * Row texts are read from here, while the item count comes from the list given to the base
	 * adapter, so setListViewData should get that same list.
	 */
	private ArrayList<Fach> listViewData;
	
    /**
     * Tag set on each row; position is the list index the row showed at its last bind.
     */
    public static class ViewHolder {
        public int position;
        private TextView itemTitleView;
        private TextView itemCountView;
    }
    
    /**
     * With fewer than two entries, the row's delete button is hidden, so the last subject cannot
     * be removed from its row. Otherwise it is shown, also on a recycled row.
     */
    private void hideDeleteButton(View row) {
    	final ImageButton delButton = (ImageButton) row.findViewById(R.id.faecherDeleteItem);
    	if (delButton != null) {
    		if (listViewData.size() < 2) {
    			delButton.setVisibility(View.INVISIBLE);
    		} else {
    			delButton.setVisibility(View.VISIBLE);
    		}
    	}
    }    

	public FachEditArrayAdapter(Context context, ArrayList<Fach> objects) {
		super(context, -1, objects);
		this.context = context; 
		this.listViewData = objects; 
	}
	
	public void setListViewData(ArrayList<Fach> listViewData) {
		this.listViewData = listViewData;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.faecher_row, parent, false);
		TextView titleView = (TextView) row.findViewById(R.id.faecherTextLine);
		titleView.setText(listViewData.get(position).getName());
		TextView itemCountView = (TextView) row.findViewById(R.id.faecherItemsCount);
		// A subject with 3 articles shows as "(3)".
		itemCountView.setText(
				"(" + listViewData.get(position).getCount() + ")"
		);
		// A fresh row gets a new holder. A recycled row keeps its holder and only has position and
		// texts updated, so the tag always matches the shown entry; the row inflated above is then
		// not used.
		if (convertView == null) {
			ViewHolder vh = new ViewHolder();		
			vh.position = position;
			vh.itemTitleView = titleView;
			vh.itemCountView = itemCountView;
			row.setTag(vh);
			
			hideDeleteButton(row);
			
			return row;
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.position = position;
            vh.itemTitleView.setText(listViewData.get(position).getName());
            vh.itemCountView.setText(
    				"(" + listViewData.get(position).getCount() + ")"            
            );

            hideDeleteButton(convertView);
            
            return convertView;
        }
	}
}
