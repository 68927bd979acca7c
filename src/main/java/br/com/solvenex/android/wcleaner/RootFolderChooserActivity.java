package br.com.solvenex.android.wcleaner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

/**
 * Android 11 and later: asks for the WhatsApp folder through the system folder picker and keeps
 * the grant. Only a folder that holds both Databases and Media is accepted; for another folder the
 * picker opens again, and cancelling it returns RESULT_CANCELED.
 */
public class RootFolderChooserActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			openFolderPicker();
		}
	}

	private void openFolderPicker() {
		StorageManager storageManager = (StorageManager)
			getSystemService(Context.STORAGE_SERVICE);
		Intent intent = storageManager.getPrimaryStorageVolume()
			.createOpenDocumentTreeIntent();
		// Open the folder picker directly at the WhatsApp media folder, as BaseStorageFragment does
		String initialUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString();
		initialUri = initialUri.replace("/root/", "/document/");
		initialUri += "%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp";
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Uri treeUri = data.getData();
		// Direct children are matched with a trailing "/" (see DocumentApi.containsAllPaths)
		if (( (WhatsAppCleanerApplication) getApplication() ).getDataStore()
			.containsAllPaths(treeUri, Arrays.asList("Databases/", "Media/"))) {
			getContentResolver().takePersistableUriPermission(treeUri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, R.string.wrong_root_folder, Toast.LENGTH_LONG).show();
			openFolderPicker();
		}
	}
}
