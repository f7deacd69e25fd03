/*
 * Backs up a database file; the ../databases/ prefix steps out of the files directory that
 * FileBackupHelper resolves against.
 */
package net.pelvorio.tiko;

import android.app.backup.FileBackupHelper;
import android.content.Context;

public class DbBackupHelper extends FileBackupHelper {
	public DbBackupHelper(Context context, String file) {
		super(context, "../databases/" + file);
	}
}
