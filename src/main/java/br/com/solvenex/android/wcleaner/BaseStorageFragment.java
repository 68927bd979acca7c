/*
 * Base fragment that gives subclasses storage access checks and requests, plus dialog display
 * limited to one dialog at a time. On Android 11 and later, access means any persisted URI grant,
 * and a request opens the system folder tree picker at a fixed media folder. Earlier versions use
 * the write external storage runtime permission. The dialog and task callbacks are empty defaults
 * for subclasses to override, and resumed state is tracked through onResume and onPause for
 * isFragmentResumed.
 */
package br.com.solvenex.android.wcleaner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import unnamed.DialogFactory;
import unnamed.PermissionHelper;

public abstract class BaseStorageFragment extends Fragment implements
	DialogFactory.Callback, PermissionHelper.Callback {

	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;

	@Override
	public void onDialogCancelled(int requestId, boolean okSelected, Bundle args) {

	}

	@Override
	public void onDialogResult(int requestId, boolean okSelected,
							   Bundle args) {

	}

	@Override
	public void onTaskDone(int requestCode, boolean success,
												Bundle args) {

	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onError(int requestCode, String error, Bundle args) {

	}

	protected boolean hasStorageAccess() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return requireActivity().getContentResolver()
				.getPersistedUriPermissions().size() > 0;
		} else {
			return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		}
	}

	protected boolean isFragmentResumed() {
		return resumed;
	}

	protected void requestStorageAccess(int requestId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager storageManager = (StorageManager)
				requireActivity().getSystemService(Context.STORAGE_SERVICE);
			// The tree intent for the primary volume carries the volume root as its initial URI,
			// which is rewritten below.
			Intent intent = storageManager.getPrimaryStorageVolume()
				.createOpenDocumentTreeIntent();
			// Open the folder picker directly at the WhatsApp media folder
			Uri uri = intent.getParcelableExtra(
				DocumentsContract.EXTRA_INITIAL_URI);
			String uriString = uri.toString();
			// Turns the root URI into a document URI and appends an encoded path, so the picker
			// opens inside that folder rather than at the volume root.
			uriString = uriString.replace("/root/", "/document/");
			uriString += "%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp";
			uri = Uri.parse(uriString);
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
			// The picked tree comes back in onActivityResult with this requestId; before Android
			// 11 the answer comes in onRequestPermissionsResult instead.
			startActivityForResult(intent, requestId);
		} else {
			requestPermissions(new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, requestId);
		}
	}

	protected boolean shouldShowPermissionRationale() {
		// Only meaningful for the runtime permission path used before Android 11.
		return shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected void showDialogWithOptions(int requestId, String title,
										 String message, int optionLabel,
										 boolean showCancel,
										 boolean cancelable,
										 boolean cancelEnabled,
										 boolean outsideCancelEnabled,
										 Bundle extras) {
		DialogFragment dialog = DialogFactory.createOptionsDialog(requestId,
			title, message, optionLabel, showCancel, cancelable,
			cancelEnabled, outsideCancelEnabled, extras);
		showDialogFragment(dialog);
	}

	protected void showSimpleDialog(int requestId, String title,
									String message, boolean showCancel) {
		// Delegates with no extras bundle.
		showDialogWithBundle(requestId, title, message, showCancel, null);
	}

	protected void showDialogWithBundle(int requestId, String title,
										String message, boolean showCancel,
										Bundle extras) {
		// Every flag other than showCancel is passed as false here.
		DialogFragment dialog = DialogFactory.createDialog(requestId, title, message,
			false, showCancel, false, false, extras);
		showDialogFragment(dialog);
	}

	protected void showDialogFragment(DialogFragment dialog) {
		final String FRAGMENT_TAG_DIALOG =
			"br.com.solvenex.android.wcleaner.FRAGMENT_TAG_DIALOG";
		DialogFragment oldDialog =
			(DialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIALOG);
		if (oldDialog != null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.remove(oldDialog);
			// The removal and the show are separate transactions committed in order, so the old
			// dialog goes before the new one is added.
			transaction.commit();
		}
		dialog.show(getChildFragmentManager().beginTransaction(), FRAGMENT_TAG_DIALOG);
	}
}
