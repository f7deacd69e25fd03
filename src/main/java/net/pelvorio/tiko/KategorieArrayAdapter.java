package net.pelvorio.tiko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter that shows category names in the platform's simple spinner layouts.
 */
public class KategorieArrayAdapter extends ArrayAdapter<Kategorie> {
	
	private Context context;
	private ViewHolder viewHolder;

	public KategorieArrayAdapter(Context context, List<Kategorie> objects) {
		super(context, android.R.layout.simple_spinner_dropdown_item, objects);
		this.context = context;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return this.initView(position, convertView, android.R.layout.simple_spinner_dropdown_item, parent);
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return this.initView(position, convertView, android.R.layout.simple_spinner_item, parent);
	}
	
	/**
	 * Shared by the collapsed and dropdown views. A recycled convertView already carries the
	 * ViewHolder created here, so only the text is updated.
	 */
	private View initView(int position, View convertView, int layoutId, ViewGroup parent) {
		/* First check to see if the view is null.
		 * If so we have to inflate it.
		 * to inflate it basically means to render, or show, the view  
		 */
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(layoutId, parent, false);   
			
			viewHolder = new ViewHolder();
			
			viewHolder.itemView = (TextView) convertView.findViewById(android.R.id.text1);
	
	        convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
							
		// Get the object at the correct row
		final Kategorie item = getItem(position);
		        
        // extract the correct information and display it in the view
		if (item != null) {
			(viewHolder.itemView).setText(item.getName());
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		private TextView itemView;
	}

	/**
	 * Returns the position of the first category whose name matches, ignoring case. With no match
	 * it returns 0, so the spinner falls back to its first entry. searchKat must be non-null.
	 */
	public int getIndex(Spinner spinner, Kategorie searchKat) {
		int index = 0;
		
		for (int i=0;i<spinner.getCount();i++) {
			Kategorie item = (Kategorie) spinner.getItemAtPosition(i);
			if (item != null) {
				if (item.getName().equalsIgnoreCase(searchKat.getName())) {
					index = i;
					break;
				}
			}
		}
	    return index;
	} 	
}
