package net.pelvorio.tiko;

import android.app.backup.BackupAgentHelper;

/**
 * Backs up the SQLite database file. BackupManager.dataChanged() calls in the activities
 * schedule the backups.
 */
public class TikoBackupAgent extends BackupAgentHelper {
	static final String DB_BACKUP_KEY = "db";

	@Override
	public void onCreate() {
		addHelper(DB_BACKUP_KEY, new DbBackupHelper(this, DatabaseHelper.DATABASE_NAME));
	}
}
