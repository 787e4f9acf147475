/*
 * Backs up and restores the app's SQLite file by copying raw bytes between the database path and a
 * content Uri, showing a toast with the result. Restore first copies the chosen file to a
 * temporary file, checks it with DBHelper.checkDbIsValid and deletes that copy, and only a valid
 * file is then written over the live database, after which dataChanged is set. Every copy uses the
 * same loop with a 1024-byte buffer and closes both streams in finally blocks.
 */
package com.belrorio.randompicker.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.belrorio.randompicker.R;
import com.belrorio.randompicker.dao.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupHelper {

	/**
	 * Set true after a successful restore and never cleared here, so whoever reads it must reset
	 * it.
	 */
	public static boolean dataChanged = false;

	public static final int BUFFER_SIZE = 1024;

	public static void exportDb(Uri uri, Context context) {
		Resources resources = context.getResources();
		try {
			File srcFile = getDb(context);
			exportFile(srcFile, uri, context);
			Toast.makeText(context, resources.getString(R.string.backup_successful), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			Toast.makeText(context, resources.getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	public static void importDb(Uri uri, Context context) {
		Resources resources = context.getResources();
		try {
			// Check selected file
			File backupFile = getFileFromUri(uri, context);
			boolean validDb = DBHelper.checkDbIsValid(backupFile);
			// The temporary copy is removed before the result is acted on, so it is deleted
			// whether the file is valid or not.
			backupFile.delete();
			if (!validDb) {
				Toast.makeText(context, resources.getString(R.string.invalid_database), Toast.LENGTH_SHORT).show();
				return;
			}

			// Import file
			File destFile = getDb(context);
			// Reads the Uri a second time and writes straight over the database file in place.
			importFile(destFile, uri, context);
			dataChanged = true;
			Toast.makeText(context, resources.getString(R.string.restore_successful), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			Toast.makeText(context, resources.getString(R.string.restore_failed), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	public static File getDb(Context context) {
		// getDatabasePath gives the absolute path of the named database; the file need not exist
		// yet.
		String dirPath = context.getDatabasePath(DBHelper.DATABASE_NAME).toString();
		return new File(dirPath);
	}

	public static void exportFile(File srcFile, Uri uri, Context context) throws IOException {
		InputStream is = new FileInputStream(srcFile);
		try {
			OutputStream os = context.getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				// Writes only the bytes actually read: a 2500-byte file is copied as 1024, 1024
				// and 452 bytes, and the loop ends when read returns -1.
				while ((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
			}
			finally {
				os.close();
			}
		}
		finally {
			is.close();
		}
	}

	public static void importFile(File destFile, Uri uri, Context context) throws IOException {
		InputStream is  = context.getContentResolver().openInputStream(uri);
		try {
			FileOutputStream os = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
			}
			finally {
				os.close();
			}
		}
		finally {
			is.close();
		}
	}

	public static File getFileFromUri(Uri uri, Context context) throws IOException {
		InputStream is  = context.getContentResolver().openInputStream(uri);
		// The caller owns this temporary file and must delete it.
		File destFile = File.createTempFile("sqlite", "");
		try {
			FileOutputStream os = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
			}
			finally {
				os.close();
			}
		}
		finally {
			is.close();
		}
		return destFile;
	}

}
