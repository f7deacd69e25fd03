package net.pelvorio.tiko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Yes/No question whether the user wants to rate the app. The host starts the review flow on
 * "yes".
 */
public class RatingDialogFragment extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface RatingDialogListener {
        public void onRatingDialogPositiveClick(DialogFragment dialog);
        public void onRatingDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    RatingDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.s_rating_question)
               .setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       mListener.onRatingDialogPositiveClick(RatingDialogFragment.this);
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(R.string.s_no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       mListener.onRatingDialogNegativeClick(RatingDialogFragment.this);
                       dialog.cancel();
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Override the Fragment.onAttach() method to instantiate the RatingDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RatingDialogListener so we can send events to the host
            mListener = (RatingDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RatingDialogListener");
        }
    }
}
