package net.pelvorio.tiko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

/**
 * Single-choice dialog over the "artikel" string list from the arguments. It reports the tapped
 * index to the host.
 */
public class ChooseArtikelDialogFragment extends DialogFragment {
	
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface ChooseArtikelDialogListener {
        public void onChooseArtikelPositiveClick(DialogFragment dialog);
		public void onChooseArtikel(int chosen);
    }
    
    // Use this instance of the interface to deliver action events
    ChooseArtikelDialogListener mListener;
    
    private DatabaseHelper db = null;
	CharSequence[] items = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// use this bundles arguments
    	if (this.getArguments() !=null) {
    		// If the key "artikel" is absent this list is null and toArray throws.
    		List<String> args = this.getArguments().getStringArrayList("artikel");
    		items = args.toArray(new CharSequence[args.size()]);
    	}
    	// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
               .setTitle(R.string.s_choose_item)
               .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int chosen) {
                	   // pass the chosen index to the host
                	   mListener.onChooseArtikel(chosen);
                	   // Dismiss after reporting so one tap both chooses and closes.
                	   dialog.dismiss();
                   }
               });
        // Create the AlertDialog object and return it
        Dialog dial = builder.create();
        db = new DatabaseHelper(dial.getContext());
        return dial;
    }

    // Override the Fragment.onAttach() method to instantiate the ChooseArtikelDialogListener
    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateDialog, so mListener is set before any click can arrive.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ChooseArtikelDialogListener so we can send events to the host
            mListener = (ChooseArtikelDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ChooseArtikelDialogListener");
        }
    }
}
