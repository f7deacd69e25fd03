/*
 * Spinner adapter that shows each Fach by its name. getView and getDropDownView both go through
 * initView, each with its own platform layout. Recycled views keep their TextView in a ViewHolder
 * tag, so findViewById runs only when a view is first inflated. getIndex finds a Fach's position
 * in a spinner by case-insensitive name.
 */
package net.pelvorio.tiko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class FachArrayAdapter extends ArrayAdapter<Fach> {
    /*
     * Class takes over the Array Display for the Fach of an Artikel
     * 
     */
	private Context context;
	/**
	 * Overwritten on every initView call; it only carries the holder for the current call.
	 */
	private ViewHolder viewHolder;
	public FachArrayAdapter(Context context, List<Fach> fach ) {
		super(context, android.R.layout.simple_spinner_dropdown_item, fach);
		this.context = context;
	}

	@Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {
		return initView(position, convertView, android.R.layout.simple_spinner_dropdown_item , parent);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		return initView(position, convertView, android.R.layout.simple_spinner_item, parent);
	}

	/**
	 * When convertView is null, inflates a view and tags it with its holder; otherwise reuses the
	 * holder from the tag. A null item leaves the text unchanged, so a recycled view keeps its
	 * previous name.
	 */
	private View initView(int position, View convertView, final int ResourceID, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(ResourceID, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.itemView = (TextView) convertView
					.findViewById(android.R.id.text1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Fach fach = getItem(position);
		if (fach != null) {
			viewHolder.itemView.setText( fach.getName() );
		}
		return convertView;
	}
	
	/**
	 * Scans the spinner's items rather than this adapter's list, comparing names without regard to
	 * case; for example, "top" matches "Top". A null fach, or no match, returns -1.
	 */
	public int getIndex(Spinner spinner, Fach fach){
		int i=0;
		for(i=0;i<spinner.getCount();i++){
			final Fach f = (Fach)spinner.getItemAtPosition(i);
			if (f != null && fach != null ) {
				if (f.getName().equalsIgnoreCase(fach.getName())){
					return i;
				}
			}
		}
	 	return -1;
	}	
	
	private static class ViewHolder {
		private TextView itemView;
	}	
}
