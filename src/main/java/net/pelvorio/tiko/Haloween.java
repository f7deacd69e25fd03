/*
 * Shows an image view only on 31 October, by comparing today with that date in the current year.
 */
package net.pelvorio.tiko;

import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Date;

public class Haloween {	

	public Haloween() { }	
	
	public Boolean IsHaloween() {
		Date today = new Date();
		Date date = new Date();
	 
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar months start at 0, so 9 is October. The time of day stays that of now, so the
		// whole-day difference is 0 only on 31 October; on 30 October it is about 86,400,000 ms,
		// giving 1.
		cal.set(Calendar.DAY_OF_MONTH, 31);
		cal.set(Calendar.MONTH, 9);
		date = cal.getTime();
		int days = (int) ((date.getTime() - today .getTime()) / 1000 / 60 / 60 / 24);
		if( days == 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public Boolean IsToday() {
		return true;
	}
	
	@SuppressWarnings("static-method")
	void Check(View view) {
		ImageView img = (ImageView) view;
		if (img != null) {
			Haloween check = new Haloween();
			if (check.IsHaloween()) {
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.INVISIBLE);
			}
		}
	}
}
