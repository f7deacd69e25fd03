package net.pelvorio.tiko;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Registration for the sync: an e-mail with a new code on the first device, or the code of the
 * first device on another one. Also shows the time of the last sync.
 */
public class Settings extends Activity {
	private final DatabaseSyncHelper db = new DatabaseSyncHelper(this);
	private TikoPreferences preferences;
	private EditText email;
	private EditText code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// MainActivity reloads on RESULT_OK, however the screen is left.
		setResult(RESULT_OK);

		preferences = new TikoPreferences(this);
		email = (EditText) findViewById(R.id.settingsEmail);
		code = (EditText) findViewById(R.id.settingsCode);
		email.setText(preferences.getRegistrierung());
		code.setText(preferences.getRegCode());

		// Appended to the label in the device's date and time format.
		Date lastSync = db.getLastSync();
		if (lastSync != null) {
			TextView tv = (TextView) findViewById(R.id.settingsLastSync);
			tv.append(" " + android.text.format.DateFormat.getDateFormat(this).format(lastSync)
					+ " " + android.text.format.DateFormat.getTimeFormat(this).format(lastSync));
		}

		Button register = (Button) findViewById(R.id.settingsRegister);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	/**
	 * Runs the blocking server calls on the calling thread. Nothing is stored unless the server
	 * accepts.
	 */
	void register() {
		String strEmail = email.getText().toString();
		String strCode = code.getText().toString();
		if (strEmail.isEmpty())
			return;

		boolean ok;
		if (strCode.isEmpty()) {
			// first device: a new code, createTikoUser stores the order id with the user
			strCode = db.getUUID();
			db.setOrderID(MainActivity.mPayedOrderID);
			ok = db.createTikoUser(strEmail, strCode);
		} else {
			// code of another device: it must already be known to the server
			db.setCode(strCode);
			ok = db.CheckTikoUser();
		}

		if (ok) {
			preferences.putRegistrierung(strEmail);
			preferences.putRegCode(strCode);
			code.setText(strCode);
			Toast.makeText(this, R.string.s_register_ok, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.s_register_failed, Toast.LENGTH_LONG).show();
		}
	}
}
