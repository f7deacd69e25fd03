package net.pelvorio.tiko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single-choice dialog over R.array.sort_by. The argument "position" is the host's sort order,
 * where 0 means none and 1 to 4 are the list entries, so the checked entry is position - 1.
 */
public class SortDialogFragment extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface SortDialogListener {
        public void onSortPositiveClick(DialogFragment dialog);
        public void onSortBy(int item);
    }

    // Use this instance of the interface to deliver action events
    SortDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 checks no entry
        int checked = -1;
        if (this.getArguments() != null)
            checked = this.getArguments().getInt("position") - 1;
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.s_sort_by)
               .setSingleChoiceItems(R.array.sort_by, checked, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int item) {
                       // pass the list index to the host, which stores it as item + 1
                       mListener.onSortBy(item);
                       dialog.dismiss();
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Override the Fragment.onAttach() method to instantiate the SortDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SortDialogListener so we can send events to the host
            mListener = (SortDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SortDialogListener");
        }
    }
}
