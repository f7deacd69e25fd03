package net.pelvorio.tiko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Yes/No confirmation for deleting an item. The host activity decides what happens on either
 * answer.
 */
public class DeleteDialogFragment extends DialogFragment {
	
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface DeleteDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    
    // Use this instance of the interface to deliver action events
    DeleteDialogListener mListener;
    
    private DatabaseHelper db = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons report to mListener first and close the dialog afterwards. The host
        // therefore acts while the fragment is still attached.
        builder.setMessage(R.string.s_delete_item)
               .setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       mListener.onDialogPositiveClick(DeleteDialogFragment.this);
                       // dismiss() closes without a cancel event, while cancel() on "no" also
                       // triggers the fragment's onCancel.
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(R.string.s_no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       mListener.onDialogNegativeClick(DeleteDialogFragment.this);
                       dialog.cancel();
                   }
               });
        // Create the AlertDialog object and return it
        Dialog dial = builder.create();
        db = new DatabaseHelper(dial.getContext());
        return dial;
    }

    // Override the Fragment.onAttach() method to instantiate the DeleteDialogListener
    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateDialog, so mListener is set before either button can be
        // pressed.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DeleteDialogListener so we can send events to the host
            mListener = (DeleteDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DeleteDialogListener");
        }
    }
}
