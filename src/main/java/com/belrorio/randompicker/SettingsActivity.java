/*
 * Settings screen whose backup and restore buttons open the system document picker and hand the
 * chosen document to BackupHelper. Backup asks for a new document named BACKUP_DATABASE_NAME, and
 * restore opens an existing one. The request code chosen in onClick tells onActivityResult which
 * helper to call.
 */
package com.belrorio.randompicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.randompicker.util.BackupHelper;
import com.belrorio.randompicker.util.Constants;

/**
 * Backs the database up to a document the user picks, and restores it from one. After a restore
 * BackupHelper.dataChanged makes the group list reload.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

	public static final String TAG = "SettingsActivity";
	/**
	 * These request codes pair each picker launch with its result. onActivityResult ignores any
	 * other code.
	 */
	public static final int REQUEST_BACKUP = 1;
	public static final int REQUEST_RESTORE = 2;

	private Toolbar tTopBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.settings);

		findViewById(R.id.bBackup).setOnClickListener(this);
		findViewById(R.id.bRestore).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v.getId() == R.id.bBackup) {
			intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.putExtra(Intent.EXTRA_TITLE, Constants.BACKUP_DATABASE_NAME);
			intent.setType("application/octet-stream");
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
		}
		// CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, v.getId() == R.id.bBackup ? REQUEST_BACKUP : REQUEST_RESTORE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns no document, and nothing is done.
		Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
		if (uri == null) {
			return;
		}
		if (requestCode == REQUEST_BACKUP) {
			BackupHelper.exportDb(uri, this);
		} else if (requestCode == REQUEST_RESTORE) {
			BackupHelper.importDb(uri, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}
}
