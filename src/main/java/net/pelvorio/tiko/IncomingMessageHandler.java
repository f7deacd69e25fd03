/*
 * Receives the sync-success broadcast sent by JobSchedulerService and makes MainActivity reload
 * its subjects and redraw. The activity is held weakly, so the receiver does not keep a closed
 * activity alive; once the activity is gone, broadcasts are ignored.
 */
package net.pelvorio.tiko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class IncomingMessageHandler extends BroadcastReceiver {
		
	private WeakReference<MainActivity> mActivity; 
	public static final String MESSENGER_ID_RUN_SUCESS = "MessengerRunSucess";
	public static final int MESSENGER_ID_RUN_START = 2;
	public static final int MESSENGER_ID_RUN_STOP = 3;

	IncomingMessageHandler(MainActivity activity) {
		mActivity = new WeakReference<MainActivity>(activity);
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		MainActivity activity = mActivity.get();
		if(activity == null) return;
		activity.updateFaecher();
		activity.refreshView();
    }
	
	
}
