/*
 * Connects a Qt Android app to Android storage pickers, the camera torch, contacts, accounts and
 * Play update checks, and reports results back through the native C-prefixed methods. It handles
 * two kinds of storage. The first is a single Storage Access Framework tree for the primary
 * Documents folder; its URI is saved in SharedPreferences and searched by display name to copy or
 * delete files. The second is a USB-stick tree, recognised by a code name found in the text of the
 * persisted URI-permission list. Each picker started here returns through onActivityResult, which
 * branches on the request code and reads the static fields that the launching method set
 * beforehand.
 */
package com.syrirel.shaftalignment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class RunfActivity extends QtActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them, so each
	 * value must stay distinct.
	 */
	static final int COPY_REQ = 26;
	static final int ACCESS_REQ = 27;
	static final int LOGO_REQ = 28;
	static final int OPEN_DOC_TREE_REQ = 29;
	static final int PICK_IMG_REQ  = 30;
	static final int APP_STORAGE_REQ = 123;
	/**
	 * Marker looked for in the text form of the persisted permission list; GetUriList splits on it
	 * and ExtractUri requires it.
	 */
	static final String URI_PERMISSION = "UriPermission";
	static final String TAG = "libshaftalignmentexe.so: ===RunfActivity===";
	/**
	 * State handed from the method that starts a USB picker to onActivityResult; a new request
	 * overwrites the values of any earlier pending one.
	 */
	static String m_usbStickCodeName, m_sourcePath, m_targetPath;
	/**
	 * True when the user had to pick or re-pick the USB directory; forwarded to native code with
	 * each report copy result.
	 */
	static boolean m_isUSBPathNew;
    /**
     * Cache for getArcCommDirUri; once set it is returned for every later call, whatever tree or
     * subdirectory name is passed.
     */
    static Uri m_arcCommDirUri;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hide the status and navigation bars
		RunfTools.hideSystemUI(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Reapply the hidden UI each time the window gains focus
			RunfTools.hideSystemUI(this);
		}
	}

	/**
	 * The callback is kept in a static field, so each call to listenForTorchChanges replaces the
	 * reference and registers one more callback.
	 */
	private static CameraManager.TorchCallback torchCallback;

	/**
	 * Registers a callback that forwards every torch on/off change, for any camera ID, straight to
	 * the native CUpdateTorchStatus on the main thread.
	 */
	public static void listenForTorchChanges(Context context) {
		CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

		torchCallback = new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				super.onTorchModeChanged(cameraId, enabled);
				// Handle the torch state change (enabled or disabled)
				CUpdateTorchStatus(enabled);
			}
		};

		// The second argument is a Handler, can be null to use the current thread's Looper
		cameraManager.registerTorchCallback(torchCallback, new Handler(Looper.getMainLooper()));
	}

	/**
	 * The query runs asynchronously, and native code is told only when availability equals
	 * UPDATE_AVAILABLE; other states get no callback and there is no failure listener. Exceptions
	 * thrown while creating the manager or starting the request are only logged.
	 */
	public static void checkIfAppUpdateIsAvailable(Context context) {
		try {
			// Create an instance of the AppUpdateManager
			AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

			// Retrieve the app update information and handle the result of the Task
			appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
				// Check for available update
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
					Log.d(TAG, "There is a new app update.");
					JUpdateAvailable();
				}
			});
		}
		catch(Exception e) {
			Log.e(TAG, "CANNOT CHECK APP UPDATE: " + e.getMessage());
		}
	}


	/**
	 * Appends the subdirectory to a fixed document ID under the tree, e.g. "Arc_comm" gives the ID
	 * "primary:Documents/Arc_comm". This fits only a tree rooted at primary Documents, which
	 * hasValidPersistentDocumentsUri checks.
	 */
	public static Uri getUriToDocumentsSubdir(String treeUriString, String subdirectory) {
    	// The document ID for the subdirectory within the Documents directory
    	String documentId = "primary:Documents/" + subdirectory;

    	return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(treeUriString), documentId);
	}

	// Function to convert URI to actual file path if possible
	public static String getRealPathFromUri(Uri uri) {
		// Handle content URIs whose last segment holds a "volume:path" document ID
		if ("content".equals(uri.getScheme())) {
			// Here we assume that we can parse the file path directly from the URI
			// This approach may not work on all devices or SDK versions
			String path = uri.getLastPathSegment();
			// Manually construct a plausible file path (might not always be accurate or accessible)
			if (path != null && path.contains(":")) {
				// Example: "primary:Documents/a.pdf" splits into "primary" and "Documents/a.pdf"
				// and gives "/sdcard/Documents/a.pdf". Another volume name, or a second colon
				// (which makes more than two parts), falls through to null.
				String[] split = path.split(":");
				if (split.length == 2 && "primary".equals(split[0])) {
					// Construct the path assuming the primary storage is used
					return "/sdcard/" + split[1];
				}
			}
		} else if ("file".equals(uri.getScheme())) {
			// URI is already a file URI
			return uri.getPath();
		}

		// If we can't convert it, return null
		return null;
	}

	/**
	 * Returns a JSON object that maps each file name directly inside Documents/subdirectoryName to
	 * its URI string. Returns null when no valid tree is stored or its grant has lapsed, and "{}"
	 * when the subdirectory cannot be opened. Subdirectories are skipped, and if two files share a
	 * name the later one wins.
	 */
	public static String readAllFilesInDocumentsSubdirectory(Context context, String subdirectoryName) {
		if(!hasValidPersistentDocumentsUri(context)) {
			Log.e(TAG, "You has no access to the directory: " + subdirectoryName);
			return null;
		}

		// Both checks are needed: the first only inspects the stored text, while this one confirms
		// the persisted grant still exists with both read and write.
		if(!hasPersistedUriPermission(context, Uri.parse(getPersistentDocumentUri(context)))) {
			Log.e(TAG, "You has no access to the directory: " + subdirectoryName);
			return null;
		}

		Uri subdirectoryUri = getUriToDocumentsSubdir(getPersistentDocumentUri(context), subdirectoryName);
		HashMap<String,String> fileMap = new HashMap<>();
		DocumentFile subdirectory = DocumentFile.fromTreeUri(context, subdirectoryUri);

		if (subdirectory != null && subdirectory.isDirectory())
		{
			for (DocumentFile file : subdirectory.listFiles()) {
				if (file.isFile()) {
					// Map the filename to its URI
					fileMap.put(file.getName(), file.getUri().toString());
				}
			}
		}
		else {
			Log.e(TAG, subdirectoryUri + "is not a valid directory.");
		}

		JSONObject json = new JSONObject(fileMap);
		return json.toString();
	}

	/**
	 * Reads the data rows of the device owner's profile contact. The map is keyed by MIME type, so
	 * among several rows of one type (for example two email addresses) the last one read wins.
	 * Rows with a null DATA1 are skipped, and a null cursor gives "{}".
	 */
	public static String readUserContactData(Context context) {
		HashMap<String,String> userDataMap = new HashMap<>();

		Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		String[] projection = new String[] {
				ContactsContract.Contacts.Data.MIMETYPE,
				ContactsContract.Contacts.Data.DATA1
		};

		Cursor cursor = context.getContentResolver().query(profileUri, projection, null, null, null);

		if (cursor != null) {
			try {
				Log.d(TAG, "User Contact Data:");
				while (cursor.moveToNext()) {
					// Column indexes are looked up by name, and both columns are in the
					// projection.
					String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));

					// Here we access the "DATA1" column
					String data1 = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.DATA1));

					// Logging the MIME type and data. It could be a phone number, an email address, etc.
					Log.d(TAG, "Type: " + mimeType);
					if (data1 != null) {
						Log.d(TAG, " - Data: " + data1);
						userDataMap.put(mimeType, data1);
					}
				}
			}
			finally {
				cursor.close();
			}
		}
		else {
			Log.d(TAG, "No user data available");
		}

		JSONObject json = new JSONObject(userDataMap);
		return json.toString();
	}

	/**
	 * Keyed by account type, so a later account of the same type overwrites the earlier name in
	 * the JSON.
	 */
	public static String readUserAccounts(Context context) {
		HashMap<String,String> userDataMap = new HashMap<>();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();

		for (Account account : accounts) {
			String accountInfo = "Account Type: " + account.type + ", Name: " + account.name;
			Log.d(TAG, accountInfo);
			userDataMap.put(account.type,account.name);
		}
        JSONObject json = new JSONObject(userDataMap);
		return json.toString();
	}

	/**
	 * Opens the folder picker at primary Documents. The result comes back as OPEN_DOC_TREE_REQ,
	 * where onActivityResult persists the grant and stores the URI read by
	 * getPersistentDocumentUri.
	 */
	public static void openDocumentTree(Activity activity) {
		// Starts an intent to open the "Documents" directory.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		Uri uri = DocumentsContract.buildRootUri("com.android.externalstorage.documents", "primary:Documents");
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		// Allow the granted permission to this document tree to be persisted.
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// Start the activity for result from an Activity.
		activity.startActivityForResult(intent, OPEN_DOC_TREE_REQ);
	}

	/**
	 * Returns null until onActivityResult has stored a tree for OPEN_DOC_TREE_REQ, which is why
	 * callers check for null before parsing.
	 */
	public static String getPersistentDocumentUri(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("SAF_Preferences", MODE_PRIVATE);
		String storedUri = prefs.getString("document_tree_uri", null);

		return storedUri;
	}

	/**
	 * Accepts only external-storage provider URIs whose tree document ID ends with
	 * "primary:Documents". For example, picking Download gives "primary:Download" and returns
	 * false, and a null or empty stored value also returns false.
	 */
	public static boolean hasValidPersistentDocumentsUri(Context context) {
		String treeUri = getPersistentDocumentUri(context);
		if(treeUri != null && !treeUri.isEmpty()) {
			Uri uri = Uri.parse(treeUri);

			if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) {
				return false;
			}

			String docId = DocumentsContract.getTreeDocumentId(uri);

			return docId != null && docId.endsWith("primary:Documents");
		}

		return false;
	}

	/**
	 * Lists the direct children of the tree root and returns the first directory whose display
	 * name matches subDirName exactly. Returns null when nothing matches or the query throws, and
	 * a null result is not cached, so the next call queries again.
	 */
	private static Uri getArcCommDirUri(Context context, Uri treeUri, String subDirName) {
		// Check if we have already found the Arc_comm directory, and return the Uri if we have
		if (m_arcCommDirUri != null) {
			return m_arcCommDirUri;
		}

		Cursor c = null;
		try {
			String[] projection = {
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_MIME_TYPE
			};

			Uri rootDocumentUri = DocumentsContract.buildChildDocumentsUriUsingTree(
					treeUri,
					DocumentsContract.getTreeDocumentId(treeUri)
					);

			c = context.getContentResolver().query(rootDocumentUri, projection, null, null, null);

			if (c != null) {
				while (c.moveToNext()) {
					String displayName = c.getString(0);
					String documentId = c.getString(1);
					String mimeType = c.getString(2);

					// Entries with the wanted name that are not directories are ignored.
					if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
						if (displayName.equals(subDirName)) {
							Uri subdirectoryUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
							m_arcCommDirUri = subdirectoryUri;
							return subdirectoryUri;
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error finding Arc_comm subdirectory");
			e.printStackTrace();
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Deletes the file named reportPDF from the arcDir subdirectory of the stored tree, or from
	 * the tree root when arcDir is empty or not found. Failures are only logged.
	 */
	public static void removeFileFromDocuments(Context context, String arcDir, String reportPDF) {
		// When no tree was picked or no file matches, this is null and the delete below ends in the
		// general catch, which only logs.
		String treeUri = getPersistentDocumentUri(context);
		Uri removeablePDF = treeUri == null ? null : findFileInSubDirectory(context, Uri.parse(treeUri), arcDir, reportPDF);

		try {
			boolean isDeleted = DocumentsContract.deleteDocument(context.getContentResolver(), removeablePDF);
			// A false return from deleteDocument is not logged.
			if(isDeleted) {
				Log.d(TAG, "Successfully deleted " + reportPDF);
			}
		}
		catch(FileNotFoundException ex) {
			Log.e(TAG, "The file: " + reportPDF + " was not found. " + ex.getMessage());
		}
		catch(Exception ex) {
			Log.e(TAG, "The file: " + reportPDF + " cannot be deleted. " + ex.getMessage());
		}
	}

	/**
	 * Searches the named subdirectory first and the tree root only when the name is empty or no
	 * such directory exists. If the subdirectory exists but lacks the file, null is returned
	 * without checking the root. A null subDirName throws inside the try and also yields null.
	 */
	private static Uri findFileInSubDirectory(Context context, Uri treeUri, String subDirName, String docName) {
		try {
			// If there's a subdirectory name provided, find that subdirectory
			if (!subDirName.isEmpty()) {
				Uri arcCommUri = getArcCommDirUri(context, treeUri, subDirName);
				if (arcCommUri != null) {
					// Search for the file within the subdirectory
					return findFileInDirectory(context, arcCommUri, docName);
				}
			}

			// If no subdirectory is provided or it is not found, search in the root directory
			if (treeUri != null) {
				Uri rootDocumentUri = DocumentsContract.buildDocumentUriUsingTree(
						treeUri,
						DocumentsContract.getTreeDocumentId(treeUri)
						);
				// Search for the file within the root directory
				return findFileInDirectory(context, rootDocumentUri, docName);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error finding subdirectory or file");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first non-directory child of directoryUri whose display name equals docName, a
	 * case-sensitive exact match, or null.
	 */
	private static Uri findFileInDirectory(Context context, Uri directoryUri, String docName) {
		Cursor c = null;
		try {
			String[] projection = {
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_MIME_TYPE
			};

			// getDocumentId gives the directory's own ID, so the query lists this directory's
			// children rather than those of the tree root.
			Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(directoryUri, DocumentsContract.getDocumentId(directoryUri));
			c = context.getContentResolver().query(childrenUri, projection, null, null, null);

			if (c != null) {
				while (c.moveToNext()) {
					String displayName = c.getString(0);
					String documentId = c.getString(1);
					String mimeType = c.getString(2);

					if (!mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR) && displayName.equals(docName)) {
						return DocumentsContract.buildDocumentUriUsingTree(directoryUri, documentId);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error finding file in directory!");
			e.printStackTrace();
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Returns null when the provider reports the parent as missing; other exceptions propagate to
	 * the caller.
	 */
	private static Uri createFile(Context context, Uri parentUri, String mimeType, String displayName) {
		try {
			ContentResolver contentResolver = context.getContentResolver();
			return DocumentsContract.createDocument(contentResolver, parentUri, mimeType, displayName);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns no more bytes. If either stream fails to open and
	 * is null, nothing is written and no error is raised.
	 */
	private static void copyFile(Context context, Uri sourceUri, Uri destinationUri) throws IOException {
		ContentResolver contentResolver = context.getContentResolver();
		try (InputStream is = contentResolver.openInputStream(sourceUri);
			 OutputStream os = contentResolver.openOutputStream(destinationUri))
		{
			if (is != null && os != null) {
				byte[] buffer = new byte[1024]; // Simple buffer size of 1 KB
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
			}
		}
		// No need for a finally block since try-with-resources automatically closes resources.
	}


	/**
	 * Copies a file, found by name in the stored tree, into a new text/plain document named
	 * destinationName. FileNotFoundException is caught before IOException because it is a
	 * subclass; both cases are only logged.
	 */
	public static void copyFileInDocumentsDir(Context context, String subDirName, String sourceFileName, String destinationName) {

		try {
			// Before any tree is picked there is no source, and the copy ends as "Source file not found".
			String treeUri = getPersistentDocumentUri(context);
			Uri sourceUri = treeUri == null ? null : findFileInSubDirectory(context, Uri.parse(treeUri), subDirName, sourceFileName);
			Log.v(TAG, "Trying to copy " + sourceFileName + " from: " + sourceUri);
			// The destination is a fixed document URI for Documents/Arc_comm inside the primary
			// Documents tree, independent of the stored tree URI.
			Uri target_uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments/document/primary%3ADocuments%2FArc_comm");

			if (sourceUri != null)
			{
				Uri destinationUri = createFile(context, target_uri, "text/plain", destinationName);
				if (destinationUri != null)
				{
					copyFile(context, sourceUri, destinationUri);
				}
				else {
					throw new IOException("Failed to create destination file");
				}
			}
			else {
				throw new FileNotFoundException("Source file not found");
			}
		}
		catch (FileNotFoundException ex)
		{
			Log.v(TAG, "Source file not found");
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			Log.v(TAG, "Failed to create destination file");
			ex.printStackTrace();
		}
	}

	/**
	 * Chooses the app-specific external files directory when isPermissionGranted is true,
	 * otherwise internal storage. That directory is both the fallback source location and the
	 * destination.
	 */
	public static void copyFileToAppDataDir(Context context, String subDirName, String fileName, String destinationPath, String destinationName, boolean isPermissionGranted) {
	   if(isPermissionGranted){
			copyFileToAppDataDir(context, subDirName, fileName, destinationPath, destinationName, context.getExternalFilesDir(null));
		}
		else {
			copyFileToAppDataDir(context, subDirName, fileName, destinationPath, destinationName, context.getFilesDir());
		}
   }

	/**
	 * The source is the named file in the stored tree or, failing that, appDataDir/sourceFileName.
	 * The destination appDataDir/destinationName is created empty first and then filled through a
	 * file URI by the stream copy.
	 */
	public static void copyFileToAppDataDir(Context context, String subDirName, String sourceFileName, String destinationPath, String destinationName, File appDataDir) {
		try {
			// Before any tree is picked there is nothing to search, and the fallback below is used.
			String treeUri = getPersistentDocumentUri(context);
			Uri sourceUri = treeUri == null ? null : findFileInSubDirectory(context, Uri.parse(treeUri), subDirName, sourceFileName);
			Log.v(TAG, "Trying to copy " + sourceFileName + " from: " + sourceUri + " to: " + appDataDir);

			if (sourceUri == null) {
				// If this fallback file does not exist, opening it throws FileNotFoundException,
				// which is logged as "File not found". The destination has already been created by
				// then and stays empty.
				sourceUri = Uri.fromFile(new File(appDataDir, sourceFileName));
			}

			File newFile = new File(appDataDir, destinationName);
			FileOutputStream fos = null;

			try {
				// Opening the stream creates the file or truncates it to zero length; it is closed
				// at once, so only the empty file remains for copyFile to open.
				fos = new FileOutputStream(newFile);
				Log.d(TAG, "File created successfully: " + newFile.getAbsolutePath());
			}
			catch (IOException e) {
				Log.e(TAG, "Failed to create document", e);
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (IOException e) {
						Log.e(TAG, "Failed to close FileOutputStream", e);
					}
				}
			}

			// A file-scheme URI lets copyFile open the destination through the ContentResolver
			// like any other URI.
			Uri destinationUri = Uri.fromFile(newFile);
			Log.d(TAG,"File created successfully Uri: " + destinationUri);

			if (destinationUri != null) {
				copyFile(context, sourceUri, destinationUri);
			}
			else {
				throw new IOException("Failed to create destination file");
			}

		}
		catch (FileNotFoundException ex)
		{
			Log.v(TAG, "File not found");
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			Log.v(TAG, "Failed to create destination file");
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			Log.v(TAG, "System failed to create destination file");
			ex.printStackTrace();
		}
	}

	/**
	 * If the text of the persisted permission list contains the code name, the report is copied
	 * using that grant. Otherwise a tree picker is opened with COPY_REQ, and the copy resumes in
	 * onActivityResult using m_sourcePath. A null code name does nothing.
	 */
	public static void CopyReportToUSBStick(Activity activity, Context context, String codeName, String sourcePath, boolean isUsbStickNew)
	{
		if(codeName != null)
		{
			m_usbStickCodeName = codeName;
			m_sourcePath = sourcePath;
			String persistedUriList = GetPersistedUriPermissions(context);

			// This is a substring test on the whole text of the list, so the code name matches
			// anywhere in any entry.
			if(persistedUriList.contains(m_usbStickCodeName))
				CopyDocument(m_sourcePath, context, activity, isUsbStickNew);
			else
			{
				m_isUSBPathNew = true;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				activity.startActivityForResult(intent, COPY_REQ);
			}
		}
	}

	/**
	 * Same flow as the report copy, but with LOGO_REQ; m_targetPath is the local directory that
	 * receives the images.
	 */
	public static void CopyLogosFromUSBStick(Activity activity, Context context, String codeName, String logosPath, boolean isUsbStickNew)
	{
		if(codeName != null)
		{
			m_usbStickCodeName = codeName;
			m_targetPath = logosPath;
			String persistedUriList = GetPersistedUriPermissions(context);

			if(persistedUriList.contains(m_usbStickCodeName))
				CopyLogos(m_targetPath, context, activity, isUsbStickNew);
			else
			{
				m_isUSBPathNew = true;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				activity.startActivityForResult(intent, LOGO_REQ);
			}
		}
	}

	/**
	 * Only obtains a grant. An ACCESS_REQ result persists the permission in onActivityResult and
	 * does nothing else.
	 */
	public static void AskForUSBPermissions(Activity activity, Context context, String codeName)
	{
		if(codeName != null)
		{
			m_usbStickCodeName = codeName;
			m_sourcePath = "";
			String persistedUriList = GetPersistedUriPermissions(context);

			if(persistedUriList.contains(m_usbStickCodeName))
			{
                //do nothing
			}
			else
			{
				m_isUSBPathNew = true;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				activity.startActivityForResult(intent, ACCESS_REQ);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only RESULT_OK is handled. A cancelled picker changes no state and triggers no native
		// callback.
		if(resultCode == Activity.RESULT_OK)
		{
			Uri treeUri = null;

			// For USB requests the read/write grant is persisted only when the picked URI contains
			// the pending code name. A non-matching tree is still passed to the copy methods for
			// this one operation, and the report copy flags it as not valid.
			if(intent != null && requestCode != OPEN_DOC_TREE_REQ && requestCode != PICK_IMG_REQ) 
			{
				treeUri = intent.getData();
				if(treeUri.toString().contains(m_usbStickCodeName))
				{
					ContentResolver contentResolver = getContentResolver();
					int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					contentResolver.takePersistableUriPermission(treeUri, takeFlags);
				}
			}

			if(requestCode == COPY_REQ)
			{
				// treeUri stays null when no intent came back, and the copy methods then do
				// nothing.
				CopyDocumentToExistingDirectory(m_sourcePath, treeUri, getApplicationContext());
			}
			else if(requestCode == LOGO_REQ)
			{
				CopyLogosToExistingDirectory(m_targetPath, treeUri, getApplicationContext());
			}
			else if(requestCode == OPEN_DOC_TREE_REQ && resultCode == RESULT_OK) {

				// Get Uri from Storage Access Framework
				Uri documentsTreeUri = intent.getData();

				// Persist URI permissions
				ContentResolver contentResolver = getContentResolver();
				// The grant flags are masked from those the picker returned; openDocumentTree
				// asked for a persistable grant.
				int takeFlags = intent.getFlags() &
						(Intent.FLAG_GRANT_READ_URI_PERMISSION |
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				contentResolver.takePersistableUriPermission(documentsTreeUri, takeFlags);

				// Store the Uri for future usage
				Context context = getApplicationContext();
				SharedPreferences prefs = context.getSharedPreferences("SAF_Preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// The key read by getPersistentDocumentUri; apply updates the in-memory
				// preferences immediately and writes to disk later.
				editor.putString("document_tree_uri", documentsTreeUri.toString());
				editor.apply();
				Log.v(TAG, "Uri to Documents saved: " + documentsTreeUri.toString());
			}
			else if(requestCode == PICK_IMG_REQ) {
				// Read the chosen image
				Uri fileUri = intent.getData();
				if (fileUri != null) {
					// The image is read on the thread that delivers activity results.
					handleImageData(getApplicationContext(), fileUri);
				}
			}
		}
	}

	/**
	 * Counts only a grant for exactly this URI that has both read and write; a read-only grant
	 * does not match.
	 */
	public static boolean hasPersistedUriPermission(Context context, Uri uri) {
		List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();

		for (UriPermission permission : persistedUriPermissions) {
			if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On SDK 33 and later the system photo picker is used; older versions use ACTION_PICK limited
	 * to image types. Both return as PICK_IMG_REQ.
	 */
	public static void pickImage(Activity activity) {
		Intent pickPhoto;
		if(Build.VERSION.SDK_INT >= 33) {
			pickPhoto = new Intent(MediaStore.ACTION_PICK_IMAGES);
		}
		else {
			pickPhoto = new Intent(Intent.ACTION_PICK);
			pickPhoto.setType("image/*");
		}
		activity.startActivityForResult(pickPhoto, PICK_IMG_REQ);
	}

	/**
	 * Buffers the whole image in memory and hands the bytes to native code. Any exception is only
	 * printed, and then no native call is made.
	 */
	public static void handleImageData(Context context, Uri uri) {
		try {
			// Open an InputStream for the selected image
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			if (inputStream != null) {
				// Read the whole image into a byte[] and pass it to the Qt application.
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				int len;
				while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
					byteBuffer.write(buffer, 0, len);
				}
				inputStream.close();
				byte[] imageBytes = byteBuffer.toByteArray();

				JCreateQImage(imageBytes);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first persisted tree URI whose text contains the code name, or "" when none
	 * matches or the code name is null or empty.
	 */
	public static String GetSelectedUri(Context context, String usbCodeName)
	{
		if(usbCodeName != null && !usbCodeName.equals(""))
		{
			String UriPermissionList = GetPersistedUriPermissions(context);
			// GetUriList walks the text from its end, so the URIs come out in reverse order of the
			// permission list.
			ArrayList<String> UriList = GetUriList(UriPermissionList,URI_PERMISSION);
			String URI = GetProperUri(UriList, usbCodeName);
			return URI;
		}
		else
		{
			return "";
		}
	}

	/**
	 * Releases the read/write grant on every URI that could be parsed out of the permission text.
	 */
	public static void TestOnly_ClearUriPermissions(Context context)
	{
		String UriPermissionList = GetPersistedUriPermissions(context);
		ArrayList<String> UriList = GetUriList(UriPermissionList,URI_PERMISSION);

		for(int i=0; i<UriList.size(); i++)
		{
			String uri_str = UriList.get(i);
			Uri treeUri = Uri.parse(uri_str);
			int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
			Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		
			ContentResolver contentResolver = context.getContentResolver();
			contentResolver.releasePersistableUriPermission(treeUri, takeFlags);
		}
	}

	/**
	 * Copies into the stick's granted directory when it still exists and the stick is not flagged
	 * as new. Otherwise it releases that grant and asks the user to pick again with COPY_REQ.
	 */
	private static void CopyDocument(String sourcePath, Context context, Activity activity, boolean isUsbStickNew)
	{
		String UriPermissionList = GetPersistedUriPermissions(context);
		ArrayList<String> UriList = GetUriList(UriPermissionList,URI_PERMISSION);
		Uri usbPermission_uri;
		String uri_str = GetProperUri(UriList, m_usbStickCodeName);
		usbPermission_uri = Uri.parse(uri_str);
		DocumentFile pickedDirUri = DocumentFile.fromTreeUri(context, usbPermission_uri);
		
		if(pickedDirUri.exists() && pickedDirUri.isDirectory() && !isUsbStickNew)
		{
			m_isUSBPathNew = false;
			CopyDocumentToExistingDirectory(sourcePath, usbPermission_uri, context);
		}
		else
		{
			m_isUSBPathNew = true;
			ContentResolver contentResolver = context.getContentResolver();
			int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
			Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			contentResolver.releasePersistableUriPermission(usbPermission_uri, takeFlags);
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			activity.startActivityForResult(intent, COPY_REQ);
		}
	}

	/**
	 * Creates a PDF named after the local file in the picked directory and copies the file into
	 * it. The local file is deleted only after a complete copy. JReportSavedOnUSBStick is called
	 * whether or not the copy succeeded, and a missing directory asks native code for a valid path
	 * instead.
	 */
	private static void CopyDocumentToExistingDirectory(String sourcePath, Uri destinationUri,  Context context)
	{
		if(sourcePath != null && destinationUri != null)
		{
			OutputStream out = null;
			ContentResolver contentResolver;
			InputStream in = null;
			boolean isCopied = false;
			// Records whether the destination matches the pending code name; the copy itself is
			// attempted either way.
			boolean isValidUri = destinationUri.toString().contains(m_usbStickCodeName);
			
			DocumentFile pickedDirUri = DocumentFile.fromTreeUri(context, destinationUri);
			
			if(pickedDirUri.exists() && pickedDirUri.isDirectory())
			{
				// Takes the text after the last slash, e.g. "/x/y/report.pdf" gives "report.pdf";
				// with no slash, lastIndexOf returns -1, so the whole string is kept.
				String fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.length());
				int size = 0;
				try{

					DocumentFile pdfFile = pickedDirUri.createFile("application/pdf", fileName);
					contentResolver = context.getContentResolver();
					out = contentResolver.openOutputStream(pdfFile.getUri());
					in = new FileInputStream(sourcePath);

					byte[] buf = new byte[1024];
					int len;
					while((len = in.read(buf)) != -1)
					{
						out.write(buf, 0, len);
					}

					in.close();
					out.flush();
					out.close();
					isCopied = true;

				}
				catch(FileNotFoundException fnfe1){
					Log.v(TAG, fnfe1.toString());
				}
				catch (Exception e1) {
					Log.v(TAG, e1.toString());
				}
				finally
				{
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					}
					catch(IOException e) {
						Log.v(TAG, e.toString());
					}
					// The source file is removed and its size reported only after a complete copy.
					// A failed copy keeps the source and reports size 0.
					File file = new File(sourcePath);
					if(isCopied && file.exists())
					{
						// Size in whole KiB, truncated, e.g. 2560 bytes gives 2. A failed copy
						// reports 0.
						size = (int) (file.length() / 1024);
						boolean isFileDeleted = file.delete();

						if(isFileDeleted)
						Log.v(TAG, "File deleted");
						else
						Log.v(TAG, "File NOT deleted");
					}
					
					JReportSavedOnUSBStick(m_isUSBPathNew, isValidUri, size);
				}
			}
			else
			{
				JSelectValidPath();
			}
		}
	}

	/**
	 * Same decision as CopyDocument, but it continues with the logo copy and re-picks with
	 * LOGO_REQ.
	 */
	private static void CopyLogos(String targetPath, Context context, Activity activity, boolean isUsbStickNew)
	{
		String UriPermissionList = GetPersistedUriPermissions(context);
		ArrayList<String> UriList = GetUriList(UriPermissionList,URI_PERMISSION);
		Uri usbPermission_uri;
		String uri_str = GetProperUri(UriList, m_usbStickCodeName);
		usbPermission_uri = Uri.parse(uri_str);
		DocumentFile pickedDirUri = DocumentFile.fromTreeUri(context, usbPermission_uri);
		
		if(pickedDirUri.exists() && pickedDirUri.isDirectory() && !isUsbStickNew)
		{
			m_isUSBPathNew = false;
			CopyLogosToExistingDirectory(targetPath, usbPermission_uri, context);
		}
		else
		{
			m_isUSBPathNew = true;
			ContentResolver contentResolver = context.getContentResolver();
			int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
			Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			contentResolver.releasePersistableUriPermission(usbPermission_uri, takeFlags);
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			activity.startActivityForResult(intent, LOGO_REQ);
		}
	}

	/**
	 * Stream-to-stream overload; the caller opens and closes both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Copies every file in the picked USB directory whose MIME type contains "image" into
	 * targetPath, overwriting files with the same name. Failures for one file are logged and the
	 * loop goes on. JUSBLogosCopied fires after the loop even if some or all copies failed.
	 * Despite its name, sourceUri is the USB directory.
	 */
	private static void CopyLogosToExistingDirectory(String targetPath, Uri sourceUri,  Context context)
	{
		if(targetPath != null && sourceUri != null)
		{
			DocumentFile pickedDirUri = DocumentFile.fromTreeUri(context, sourceUri);
			
			if(pickedDirUri.exists() && pickedDirUri.isDirectory())
			{
				DocumentFile[] docFiles = null;
				
				if(pickedDirUri != null)
					docFiles = pickedDirUri.listFiles();
				if(docFiles != null)
				{
					for (DocumentFile file : docFiles) 
					{
						if(file.isFile() && file.getType() != null && !file.getType().isEmpty() && file.getType().contains("image"))
						{
							try {
								File targetFile = new File(targetPath, file.getName());
								// A name that resolves outside targetPath, such as "../x.png", is
								// skipped rather than written.
								if (!isInsideDirectory(targetPath, targetFile)) {
									Log.v(TAG, "CopyLogosToExistingDirectory SKIPPED: " + file.getName());
									continue;
								}
								InputStream input = null;
								FileOutputStream fos = null;
								try {

									input = context.getContentResolver().openInputStream(file.getUri());
									fos = new FileOutputStream(targetFile);
									copyFile(input, fos);
									input.close();
									fos.close();
								}
								catch(IOException e) {
									Log.v(TAG, "CopyLogosToExistingDirectory COPY EXCEPTION: " + e.toString());
								}
								finally {
									try {
										if (fos != null) fos.close();
										if (input != null) input.close();
									}
									catch(IOException e) {
										Log.v(TAG, "CopyLogosToExistingDirectory CLOSE EXCEPTION: " + e.toString());
									}
								}
							}
							catch(Exception e) {
								Log.v(TAG, "CopyLogosToExistingDirectory EXCEPTION: " + e.toString());
							}
						}
					}
					JUSBLogosCopied();
					return;
				}
			}
			else
			{
				JSelectValidPath();
			}
		}
	}

	/**
	 * Canonical paths resolve ".", ".." and symbolic links. The trailing separator stops
	 * "/data/logos2/a.png" from passing for the base "/data/logos". A failed canonicalisation
	 * throws IOException, which the caller's outer catch logs.
	 */
	private static boolean isInsideDirectory(String dirPath, File file) throws IOException
	{
		String base = new File(dirPath, ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * The parsing helpers below rely on each entry's text containing URI_PERMISSION, followed by a
	 * content URI that ends at a comma.
	 */
	private static String GetPersistedUriPermissions(Context context)
	{
		return context.getContentResolver().getPersistedUriPermissions().toString();
	}

	/**
	 * Each pass takes the text from the last marker onward, extracts one URI, then cuts that tail
	 * off. For example, entries A then B yield [B, A]. The loop ends because every pass shortens
	 * the string.
	 */
	private static ArrayList<String> GetUriList(String UriPermissionList, String PermissionString)
	{
		ArrayList<String> UriList = new ArrayList<>();

		if(UriPermissionList != null && PermissionString != null)
		{
			String subStr;
			String uri;
			boolean isFlagFound = UriPermissionList.contains(PermissionString);
			
			while(isFlagFound)
			{
				subStr = UriPermissionList.substring(UriPermissionList.lastIndexOf(PermissionString));
				uri = ExtractUri(subStr);
				UriList.add(uri);
				UriPermissionList = UriPermissionList.substring(0, UriPermissionList.lastIndexOf(PermissionString));
				isFlagFound = UriPermissionList.contains(PermissionString);
			}
		}
		return UriList;
	}

	/**
	 * Returns the text from the first "content" after the marker up to the next comma, or null if
	 * the marker is absent.
	 */
	private static String ExtractUri(String line)
	{
		String uri_str = null;
		int len;
		String subStr;
		
		if(line.contains(URI_PERMISSION))
		{
			subStr = line.substring(line.indexOf("content"));
			len = subStr.indexOf(',');
			uri_str = subStr.substring(0, len);
		}

		return uri_str;
	}

	/**
	 * Returns the first URI containing the code name as a substring, or "" if none does.
	 */
	private static String GetProperUri(ArrayList<String> UriList, String codeName)
	{
		for(int i = 0; i != UriList.size(); i++)
		{
			String uri = UriList.get(i);
			if(uri.contains(codeName))
				return uri;
		}
	return "";
	}

	/**
	 * Thin Java entry points that forward to the matching native method.
	 */
	private static void JReportSavedOnUSBStick(boolean newUSBPath, boolean validPath, int fileSize)
	{
		CReportSavedOnUSBStick(newUSBPath, validPath, fileSize);
	}

	private static void JSelectValidPath()
	{
		 CSelectValidPath();
	}
	
	private static void JUSBLogosCopied()
	{
		 CUSBLogosCopied();
	}

	private static void JCreateQImage(byte[] imageBytes)
	{
		 CCreateQImage(imageBytes);
	}

	private static void JUpdateAvailable()
	{
		CUpdateAvailable();
	}

	private static void JUpdateTorchStatus(boolean isOn)
	{
		CUpdateTorchStatus(isOn);
	}

	/**
	 * Native callbacks through which this class reports results to the Qt application.
	 */
	private static native void CReportSavedOnUSBStick(boolean newUSBPath, boolean validPath, int fileSize);
	private static native void CSelectValidPath();
	private static native void CUSBLogosCopied();
	private static native void CCreateQImage(byte[] imageBytes);
	private static native void CUpdateAvailable();
	private static native void CUpdateTorchStatus(boolean isOn);
}
