package net.pelvorio.tiko;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Job that stores registration data from the job extras and syncs the database in an AsyncTask. On
 * success it broadcasts MESSENGER_ID_RUN_SUCESS to MainActivity's handler.
 */
public class JobSchedulerService extends JobService {
    private DatabaseSyncHelper db = new DatabaseSyncHelper(this);

    private String mDebugTag = "JobSchedulerServiceHelper";
    private Messenger mActivityMessenger;

    private MyDBTask dbTask = null;
    private JobParameters jobParams = null;
    private CharSequence m_sNotification = null;


    /**
     * On Create
     * Handle the creation of the service
     *
     */
    @Override
    public void onCreate() {
        Log.d(mDebugTag, "Test");
    }

    /**
     * On Start Job
     * Start a job
     *
     * @param params JobParameters
     * @return boolean
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
    	// Without an active user there is nothing to do
    	if (MainActivity.mNoActiveUser) {
    		return false;
    	}
    	    	
    	// Get parameter
        PersistableBundle persistableBundle = params.getExtras();
        // A missing extra gives null, which is stored as is. doInBackground then skips the sync
        // when the code is null or empty.
        String registration = persistableBundle.getString("registration");
        String reg_code =  persistableBundle.getString("reg_code");
        String order_id = persistableBundle.getString("order_id");

        IncomingMessageHandler mHandler = MainActivity.mHandler;

        db.setRegistration(registration);
        db.setCode(reg_code);
        db.setOrderID(order_id);
        
        IntentFilter messageFilter = new IntentFilter(IncomingMessageHandler.MESSENGER_ID_RUN_SUCESS);
        
        // Start async task for syncing the database and broadcast on success
        dbTask = new MyDBTask();
        
        // The receiver is registered only when MainActivity has created its handler. Without it,
        // the sync still runs but no one hears the success broadcast.
        // A receiver left from an earlier run is taken off first, so it hears each broadcast once.
        if ((mHandler != null) && (getBaseContext() != null)) {
        	LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(mHandler);
        	LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(mHandler, messageFilter);        	
        }
        
        jobParams = params;
        dbTask.execute();
        
        // True keeps the job running while the sync runs in the AsyncTask; onPostExecute reports
        // it finished.
        return true;
    }

    /**
     * On Stop Job
     * Stop a running job
     *
     * @param params JobParameters
     * @return boolean
     */
    @Override
    public boolean onStopJob(final JobParameters params) {
        if (dbTask != null) {
            // cancel(true) interrupts the background thread. A cancelled task never reaches
            // onPostExecute, so no broadcast is sent.
            dbTask.cancel(true);
        }

        return false;
    }

    /**
     * Internal class for handling an async task
     *
     * @see AsyncTask
     * @see JobSchedulerService
     */
    private class MyDBTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * onPostExecute
         * Perform a specific task after asyncs task
         *
         * @param result Boolean
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the main thread. Only a sync that returned true triggers the broadcast.
            if (result) {
            	Intent intent = new Intent(IncomingMessageHandler.MESSENGER_ID_RUN_SUCESS);
            	if (getBaseContext() != null) {
            		LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            	}
            }            
            jobFinished(jobParams, false);
        }

        /**
         * doInBackgound
         * Do the async task
         *
         * @param launches Void
         * @return Boolean
         */
        @Override
        protected Boolean doInBackground(final Void... launches) {
            Boolean result = false;

            // Without a non-empty code the result stays false, and nothing is synced or broadcast.
            if ((db != null) && (db.getCode() != null) && (!db.getCode().isEmpty())) {
                result = db.Sync();
            }

            return result;
        }
    }
}
