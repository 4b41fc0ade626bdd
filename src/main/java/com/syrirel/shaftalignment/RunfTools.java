/*
 * Static helpers for the app's activity: device identity lookups, detecting the first run after an
 * install, upgrade or downgrade, unzipping and copying bundled assets, system bar, wallpaper and
 * storage queries, checks for kiosk and launcher packages, and rendering PDF pages to bitmaps.
 * checkFirstApplicationRun compares the stored version code with the build's and sets
 * bRunInstallationActions, which the asset methods then read to decide whether to redo their work.
 * The installed-package checks run once and cache their answers in the static boolean fields. PDF
 * rendering fills the shared aGeneratedPDFPages list, which the two page getters then read.
 */
package com.syrirel.shaftalignment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Every member is static, so the helpers can be called with only a Context or Activity and share
 * state through the static fields below.
 */
public class RunfTools extends QtActivity
{
	//------------------------------------------------------------------------------------------------------------------------------
	static private final String TAG = "libshaftalignmentexe.so: ===RunfTools===";
	//------------------------------------------------------------------------------------------------------------------------------
	static Vector<Bitmap> aGeneratedPDFPages = new Vector<Bitmap>();
	/**
	 * Set on the first call to checkFirstApplicationRun, so later calls in the same process skip
	 * the version comparison.
	 */
	static boolean bApplicationVersionChecked = false;
	/**
	 * Becomes true for the rest of the process after a fresh install, an upgrade or a downgrade,
	 * and forces unzipAsset and copyMovieAsset to redo their work even when their output already
	 * exists.
	 */
	static boolean bRunInstallationActions = false;
	static boolean bSureLockApplicationExists = false;
	/**
	 * Marks that checkSureLockApplication has run, so its package scan happens at most once per
	 * process.
	 */
	static boolean bSureLockApplicationChecked = false;
	static boolean bZebraKioskApplicationExists = false;
	static boolean bZebraKioskApplicationEnabled = false;
	/**
	 * Marks that checkZebraKioskApplication has run; the existence and enabled flags above are
	 * valid only once it is true.
	 */
	static boolean bZebraKioskApplicationChecked = false;
	/**
	 * Replaced only through setApplicationWallpaper; the save and update wallpaper methods take
	 * the file name as a parameter rather than reading this field.
	 */
	static String  strWallpaperName = "pruftechnik_wallpaper";
	//------------------------------------------------------------------------------------------------------------------------------
	//
	//==============================================================================================================================
	public static void callSystemDateTimeSettings(Context context){
		// If no activity handles the settings action, startActivity throws; the exception is only
		// logged, so the caller gets no signal.
		try{
			Intent dateTimeSettingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
			context.startActivity(dateTimeSettingsIntent);
		} catch(Exception e){ Log.v(TAG, "CANNOT START SYSTEM DATE & TIME: " + e.toString()); }
	}
	//==============================================================================================================================
	public static String getDeviceSerialNumber(Context context) {
		// Returned unchanged if reflection fails, so callers can compare against this exact text.
		String serialNumber="<unknown>";
		try{ 
			@SuppressLint("PrivateApi")
			Class<?> cl = Class.forName("android.os.SystemProperties");
			// SystemProperties is not public API, so it is reached by reflection; the get(String)
			// overload returns an empty string for an unset key.
			Method m = cl.getMethod("get", String.class);
			// get is static, so the receiver passed to invoke is ignored.
			serialNumber = (String) m.invoke(cl, "ril.serialnumber");
			// Each fallback runs only while the value is still empty, so the first non-empty
			// property in this order wins. If every key is empty, the method returns the empty
			// string rather than the marker.
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "gsm.sn1"); }
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "sys.serialnumber"); }
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "ro.serialno"); }
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "ro.boot.serialno"); }
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "ro.kernel.androidboot.serialno"); }
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "ro.boot.device.hwid"); }
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "persist.sys.uuid"); }
			if(serialNumber.equals("")) { serialNumber = (String) m.invoke(cl, "ro.vendor.zebra.hardware.uuid"); }

		} catch (Exception e) { Log.v(TAG, "CANNOT READ DEVICE SERIAL NUMBER: " + e.toString());
								// Reset here because an exception thrown after an assignment would
								// otherwise leave a partial result.
								serialNumber="<unknown>";
							}
		return serialNumber;
	}
	//==============================================================================================================================
	public static String getDeviceName(Context context) {
		// Stays empty if reading the build fields throws.
		String devicename="";
		try{
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  // The prefix check is case-sensitive. Example: manufacturer "acme" and model "acme X1"
		  // gives "Acme X1"; manufacturer "acme" and model "T5" gives "Acme T5".
		  if (model.startsWith(manufacturer)) {
		      devicename = capitalize(model);
		  } else {
		      devicename = capitalize(manufacturer) + " " + model;
		  }
		} catch (Exception e) { Log.v(TAG, "CANNOT READ DEVICE NAME: " + e.toString()); }
		return devicename;
	}
	//==============================================================================================================================
	public static String getDeviceUniqueNumber(Context context) {
		// Kept as the result if ANDROID_ID is null, because toUpperCase then throws and the catch
		// leaves this value in place.
		String serialNumber="<unknown>";
		try{ 
			String deviceSerialNumber = getDeviceSerialNumber(context);
			// Both the empty result, when every property was blank, and the failure marker fall
			// through to ANDROID_ID.
			if(deviceSerialNumber.equals("") || deviceSerialNumber.equals("<unknown>")){
				serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
			} else {
				serialNumber = deviceSerialNumber;
			}
		} catch (Exception e) { Log.v(TAG, "CANNOT READ DEVICE UNIQUE SERIAL NUMBER: " + e.toString());   }
		return serialNumber;
	}
	//==============================================================================================================================
	public static String getDeviceModel(Context context) {
		// Empty on failure, unlike getDeviceSerialNumber, which returns a marker.
		String model="";
		try{
			String tempString="";
			@SuppressLint("PrivateApi")
			Class<?> cl = Class.forName("android.os.SystemProperties");
			Method m = cl.getMethod("get", String.class);
			// The same first-non-empty-wins chain as the serial lookup, here over the device,
			// product, build and vendor name and model keys.
			tempString = (String) m.invoke(cl, "ro.boot.device");
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.product.name"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.system.device"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.boot.name"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.build.product"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.product.device"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.product.model"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.system.model"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.system.name"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.vendor.device"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.vendor.model"); }
			if(tempString.equals("")) { tempString = (String) m.invoke(cl, "ro.vendor.name"); }
			model = tempString;

		} catch (Exception e) { Log.v(TAG, "CANNOT READ DEVICE MODEL: " + e.toString());   }
		return model;
	}
	//==============================================================================================================================
	public static int getAndroidVersionCode() {
		// Default used when the release string has no leading digits or cannot be read.
		int androidVersionCode=8;
		try {
			String ver=Build.VERSION.RELEASE;
			String str="";
			// Only the leading run of digits is kept. Example: "8.1.0" gives "8", "11" gives 11,
			// and a release such as "R" gives an empty string.
			for (int i=0; i<ver.length(); i++) {
				if ((ver.charAt(i)>='0') && (ver.charAt(i)<='9')) {
					str += ver.charAt(i);
				}
				else {
					break;
				}
			}
			// An empty string makes parseInt throw, and the catch keeps the default of 8.
			androidVersionCode = Integer.parseInt(str);
		}
		catch (Exception e) {
			Log.v(TAG, "CANNOT READ ANDROID VERSION, ASSUMING 8. "+e.toString());
		}
		return androidVersionCode;
	}
	//==============================================================================================================================
	public static void deleteCache(Context context) {
		// Each of the three caches is cleared in its own try, so a failure in one does not stop
		// the others.
		try {
			Log.v(TAG, "DELETE APP CHACHE...");
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteFilesRecursively(dir);
			}
		} catch (Exception e) {
			Log.v(TAG, "DELETING APP CHACHE FAILED!");
		}
		try {
			Log.v(TAG, "DELETE EXTERNAL CHACHE...");
			File dir = context.getExternalCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteFilesRecursively(dir);
			}
		} catch (Exception e) {
			Log.v(TAG, "DELETING EXTERNAL CHACHE FAILED!");
		}
		try {
			Log.v(TAG, "DELETE WEBVIEW CHACHE...");
			// Creating a WebView needs a thread with a Looper, normally the UI thread; if
			// construction throws, only this step is skipped.
			WebView webView = new WebView(context);
			webView.clearCache(true);
		} catch (Exception e) {
			Log.v(TAG, "DELETING WEBVIEW CHACHE FAILED!");
		}

	}
	//==============================================================================================================================
	public static String getApplicationVersion(){
		return BuildConfig.VERSION_NAME;
	}
	//==============================================================================================================================
	public static int getApplicationVersionCode(){
		return BuildConfig.VERSION_CODE;
	}
	//==============================================================================================================================
	public static void checkFirstApplicationRun(Context context) {
		// Runs once per process, because the flag is set before any comparison, including when the
		// versions match.
		if(bApplicationVersionChecked == false) {
			SharedPreferences pref = context.getSharedPreferences("ShaftPreferencesFile", Context.MODE_PRIVATE);
			// -1 means no version code has ever been stored, which is treated as a fresh install.
			int previousVersionCode = pref.getInt("version_code", -1);
			bApplicationVersionChecked = true;
			// An unchanged version returns before the write, so bRunInstallationActions stays
			// false.
			if (BuildConfig.VERSION_CODE == previousVersionCode){
				return;
			}
			if (previousVersionCode == -1){
				handleApplicationFreshInstallation(context);
			}
			else{
				// Example: stored 41 and build 42 is an upgrade; stored 43 and build 42 is a
				// downgrade. Both clear the caches and set the installation flag.
				if (BuildConfig.VERSION_CODE > previousVersionCode){
					handleApplicationUpgrade(context);
				}
				else{
					handleApplicationDowngrade(context);
				} 
			}
			// The new code is stored only after the handlers have run, so the next process start
			// sees an unchanged version and skips them.
			pref.edit().putInt("version_code", BuildConfig.VERSION_CODE).apply();
		}  
	}
	//==============================================================================================================================
	public static void copyZebraKioskSettings(Context context){
				Log.v(TAG, "copyZebraKioskSettings");
		// Each shell command is waited for before the next starts, so the permission changes and
		// the copy happen in order.
		try
		{
			Runtime.getRuntime().exec("chmod 666 /enterprise/usr/ehs.bin").waitFor();
			Runtime.getRuntime().exec("chmod 666 /enterprise/usr/enterprisehomescreen.xml").waitFor();
			Runtime.getRuntime().exec("cp -f /enterprise/usr/ehs.bin /enterprise/usr/enterprisehomescreen.xml").waitFor();
			Runtime.getRuntime().exec("chmod 666 /enterprise/usr/enterprisehomescreen.xml").waitFor();
		} 
		catch (Exception e) 
		{ 
			Log.v(TAG, "checkZebraKioskApplication EXCEPTION!!!");
			e.printStackTrace();
		}
	}
	
	//==============================================================================================================================
	public static void unzipAsset(Context context, String strAssetFileName, String strTargetDirectory) throws IOException {
		// Called first so that bRunInstallationActions reflects this launch before the marker test
		// below.
		checkFirstApplicationRun(context);
		if(doesAssetExist(context,strAssetFileName))
		{
			// A marker file named after the asset records a completed extraction into this
			// directory.
			File done = new File(strTargetDirectory + "/" + strAssetFileName + ".done");
			// Extraction runs when the installation flag is set or the marker is missing;
			// otherwise the earlier output is reused.
			if (bRunInstallationActions || !done.exists()) {
				Log.v(TAG, "Start unzipAsset " + strAssetFileName + " into " + strTargetDirectory);
				File targetDirectory = new File(strTargetDirectory);
				// Removes only files, including any old marker, and keeps the directory tree, so
				// stale entries from an older archive do not survive.
				deleteFilesInDirectory(strTargetDirectory);
				unzipAssetToDirectory(context, strAssetFileName, targetDirectory);
				// The marker is written after extraction, so an extraction interrupted before this
				// point is repeated on the next call.
				done.createNewFile();
				// duplicates.lst inside the extracted tree lists files to be filled by copying
				// another extracted file; see recreateDuplicatedFiles.
				File duplicates = new File(strTargetDirectory + "/duplicates.lst");
				if( duplicates.exists() ){
					recreateDuplicatedFiles(duplicates,strTargetDirectory);
				}
			}
		}
	}

	//==============================================================================================================================
	public static void unzipFile(Context context, String strZippedFileName, String strTargetDirectory) throws IOException {
		// Unlike unzipAsset, this neither checks a marker nor clears the target first, so existing
		// files not in the archive remain.
		Log.v(TAG, "Start unzipFile " + strZippedFileName + " into " + strTargetDirectory);
		File targetDirectory = new File(strTargetDirectory);
		// Read failures are swallowed inside, so the duplicates step still runs on whatever was
		// extracted.
		unzipFileToDirectory(context, strZippedFileName, targetDirectory);
		File duplicates = new File(strTargetDirectory + "/duplicates.lst");
		if( duplicates.exists() ){
			recreateDuplicatedFiles(duplicates,strTargetDirectory);
		}
	}
	//==============================================================================================================================
	public static void copySingleFile(Context context, String strSourceFileName, String strTargetFileName) throws IOException {
		Log.v(TAG, "Start copySingleFile " + strSourceFileName + " into " + strTargetFileName);
		InputStream  in  = null;
		OutputStream out = null;
		// The source is opened before the target is deleted, so a missing source leaves the
		// existing target untouched.
		try {
			in  = new FileInputStream(strSourceFileName);
			deleteSingleFile(strTargetFileName);
			out = new FileOutputStream(strTargetFileName);
			   copyFile(in, out);
		}
		catch(IOException e) {
			// Any IOException, not only a missing file, is logged here and not rethrown despite
			// the throws clause.
			Log.v(TAG, "FILE NOT FOUND " + e.toString());
		}
		finally {
			try {	if (out != null) out.close();
					if (in != null) in.close();
			}
			catch(IOException e) {
				// do nothing
			}
		}
	}

	//==============================================================================================================================
	public static void copyMovieAsset(Context context, String strAssetFileName, String strTargetDirectory) throws IOException {
		checkFirstApplicationRun(context);
		if(doesAssetExist(context,strAssetFileName))
		{
			String strFullTargetFileName = strTargetDirectory + "/" + strAssetFileName;
			File f = new File(strFullTargetFileName);
			// A movie already at the target path is kept unless installation actions are due.
			if(bRunInstallationActions || !f.exists())
			{
				Log.v(TAG, "Start copy movie " + strAssetFileName + " into " + strFullTargetFileName);
				AssetManager am = context.getAssets();
				InputStream in = null; 
				OutputStream out = null; 
				try {
					in  = am.open(strAssetFileName);
					if (in != null) 
					{
						out = new FileOutputStream(strFullTargetFileName); 
						copyFile(in, out);
					}
				} 
				catch(IOException e) {
					// A partial movie is removed, so the next call copies it again.
					new File(strFullTargetFileName).delete();
				} 
				finally {
					try {	if (out != null) out.close();
							if (in != null) in.close();
					}
					catch(IOException e) {
						// do nothing
					}
				}
			}
		}
	}
	//============================================================================================================================== 
	public static void deleteFilesInDirectory(String strDirectoryName){
		File dir = new File(strDirectoryName);
		if(dir.exists())
		{
			// The log line is written before the deletion is attempted.
			Log.v(TAG, "REMOVE FILES IN " + strDirectoryName + " - done");
			deleteFilesRecursively(dir);
		}
	}
	//============================================================================================================================== 
	public static void deleteSingleFile(String strFileName){
		File f = new File(strFileName);
		if(f.exists())
		{
			Log.v(TAG, "REMOVE ONE FILE " + strFileName + " - done");
			// The boolean result of delete is ignored; copySingleFile then opens the target for
			// writing regardless.
			f.delete();
		}
	}
	//============================================================================================================================== 
	public static void callGarbageCollector(){
		Log.v(TAG, "CALL GARBAGE COLLECTOR");
		Runtime.getRuntime().gc();
	}
	//============================================================================================================================== 
	public static void installApk(Context context, String strApkToInstallPath){			
		File apk = new File(strApkToInstallPath);
		// The authority is the package name plus ".provider", which must match a FileProvider
		// declared for the app; getUriForFile throws IllegalArgumentException for a path outside
		// that provider's configured roots.
		Uri apkURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk);
		Intent apkIntent = new Intent(Intent.ACTION_VIEW, apkURI);
		apkIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
		apkIntent.putExtra(Intent.EXTRA_ORIGINATING_URI, strApkToInstallPath);
		// setDataAndType replaces the data set in the constructor and adds the package-archive
		// MIME type that installers match on.
		apkIntent.setDataAndType(apkURI,"application/vnd.android.package-archive");
		// setFlags replaces all flags, so the read grant must be added after it, as the next line
		// does, or it would be lost.
		apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(apkIntent);
	}
	//==============================================================================================================================
	@SuppressWarnings("deprecation")
	public static void hideSystemUI(Activity a){
		if (a == null) return;

		// A null activity or a null controller makes the method return without changing the
		// window.
		WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
		
		if(windowInsetsControllerCompat == null)
			return;

		// The content is laid out behind the system bars, and the status bar colour is made
		// transparent, before the bars are hidden.
		WindowCompat.setDecorFitsSystemWindows(a.getWindow(), false);
		a.getWindow().setStatusBarColor(Color.TRANSPARENT);
		a.getWindow().setNavigationBarColor(0x80000000);
		// With this behaviour, a swipe from the edge shows the bars only briefly and they hide
		// again without an app call.
		windowInsetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.systemGestures());
	}

	//==============================================================================================================================
	public static void showSystemUI(Activity a){
		// Only shows the bars again; the edge-to-edge layout and bar colours set by hideSystemUI
		// are left as they are.
		if (a == null) return;

		WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
		if (windowInsetsControllerCompat != null) {
			windowInsetsControllerCompat.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.systemGestures());
		}
	}
	//==============================================================================================================================
	public static long getInternalStorageTotalSpace(Context context) {
		// File.getTotalSpace reports bytes, so dividing by 1024 gives KiB. Example: 32,000,000,000
		// bytes gives 31,250,000.
		return context.getFilesDir().getTotalSpace() / 1024;
	}    
	//==============================================================================================================================
	public static long getInternalStorageFreeSpace(Context context) {
		// Also in KiB. getFreeSpace counts all free blocks on the volume, not only those this app
		// may use.
		return context.getFilesDir().getFreeSpace() / 1024;
	}
	//==============================================================================================================================
	public static void savePruftechnikWallpaper(Context context, String wallpaperName) {
		// The current system wallpaper is written to the file wallpaperName in the app's files directory.
		try {
			// A null descriptor means there is no system wallpaper file to read; the method then
			// returns and any earlier saved copy is left unchanged.
			ParcelFileDescriptor wallpaper = WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
			if (wallpaper == null) {
				Log.v(TAG, "CANNOT SAVE WALLPAPER: no system wallpaper");
				return;
			}
			// Closing this stream also closes the wallpaper descriptor, so the finally block
			// releases both.
			InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(wallpaper);
			OutputStream out = null;
			try {
				out = new FileOutputStream(new File(context.getFilesDir(), wallpaperName));
				copyFile(in, out);
			}
			finally {
				if (out != null) out.close();
				in.close();
			}
		} catch (Exception e) {
			Log.v(TAG, "CANNOT SAVE WALLPAPER: " + e.toString());
		}
	}
	//==============================================================================================================================
	public static void updatePruftechnikSystemWallpaper(Context context, String wallpaperName) {
		// The system wallpaper is set from the file that savePruftechnikWallpaper writes.
		try {
			InputStream in = new FileInputStream(new File(context.getFilesDir(), wallpaperName));
			try {
				// A null crop hint uses the whole image, true allows backup, and the flag limits
				// the change to the home-screen wallpaper. A missing saved file throws in the line
				// above and is only logged.
				WallpaperManager.getInstance(context).setStream(in, null, true, WallpaperManager.FLAG_SYSTEM);
			}
			finally {
				in.close();
			}
		} catch (Exception e) {
			Log.v(TAG, "CANNOT UPDATE WALLPAPER: " + e.toString());
		}
	}

	public static void setApplicationWallpaper(String strWallpaperName) {
		// Replaces the static name only; no file is read or written here.
		RunfTools.strWallpaperName = strWallpaperName;
	}

	//==============================================================================================================================
	public static boolean isSureLockApplicationExisting(Context context){
		// The package scan happens once; later calls return the cached result even if packages are
		// installed or removed meanwhile.
		if(bSureLockApplicationChecked == false){
			checkSureLockApplication(context);
		}
		return bSureLockApplicationExists;
	}
	//==============================================================================================================================
	public static boolean isZebraKioskApplicationExisting(Context context){
		// Shares its one-time check with isZebraKioskApplicationEnabled, so whichever is called
		// first decides both answers.
		if(bZebraKioskApplicationChecked == false){
			checkZebraKioskApplication(context);
		}
		return bZebraKioskApplicationExists;
	}
	//==============================================================================================================================
	public static boolean isZebraKioskApplicationEnabled(Context context){
		if(bZebraKioskApplicationChecked == false){
			checkZebraKioskApplication(context);
		}
		return bZebraKioskApplicationEnabled;
	}
	//==============================================================================================================================
	public static void showZebraRegulatory(Context context) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.zebra.regulatory", "com.zebra.regulatory.MainActivity"));
		// There is no try here, so if the component is not installed startActivity throws
		// ActivityNotFoundException to the caller.
		context.startActivity(intent);
	}
	//==============================================================================================================================
	public static void showZebraEULA(Context context) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.symbol.zebraeula", "com.symbol.zebraeula.SettingsSymbolLicenseActivity"));
		context.startActivity(intent);
	}
	//==============================================================================================================================
	public static void rebootSystem(Context context) {
		try {
			// PowerManager.reboot needs the REBOOT permission; without it the SecurityException is
			// caught and logged and the device keeps running.
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			powerManager.reboot(null);
		} catch (Exception e) {
			Log.v(TAG, "CANNOT REBOOT DEVICE: " + e.toString());
		}
	}
	//==============================================================================================================================
	public static void zebraSetSingleKioskMode(Context context){

		try {
			Log.v(TAG, "SET ZEBRA SINGLE KIOSK MODE");
			Intent single_kiosk_intent = new Intent("com.zebra.mdna.enterprisehomescreen.actions.MODIFY_KIOSK_MODE");
			// Both kiosk methods send the same action; only this enable extra differs, true here
			// and false in the multi-app variant.
			single_kiosk_intent.putExtra("enable", true);
			context.sendBroadcast(single_kiosk_intent);
		} catch (Exception e) {
			Log.v(TAG, "CANNOT SET ZEBRA SINGLE KIOSK MODE: " + e.toString());
		}

	}
	//==============================================================================================================================
	public static void zebraSetMultiKioskMode(Context context){

		try {
			Log.v(TAG, "SET ZEBRA MULTI KIOSK MODE");
			Intent multi_kiosk_intent = new Intent("com.zebra.mdna.enterprisehomescreen.actions.MODIFY_KIOSK_MODE");
			multi_kiosk_intent.putExtra("enable", false);
			context.sendBroadcast(multi_kiosk_intent);
		} catch (Exception e) {
			Log.v(TAG, "CANNOT SET ZEBRA MULTI KIOSK MODE: " + e.toString());
		}

	}

	//==============================================================================================================================
	public static void updateMTPFile(Context context, String fileName){
		// Null MIME types let the scanner infer the type from the file extension; the listener
		// only logs the result.
		MediaScannerConnection.scanFile(context, new String[] {fileName}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.v(TAG, "ARC4 MTP updateFile  path: " + path + "  uri:"+uri);
					}
				});

		// The same file is also announced through the older scan broadcast, in addition to the
		// scanner connection above.
		Uri uri = Uri.fromFile(new File(fileName));
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}
	
	//==============================================================================================================================
	public static void customVibratePattern(Context context){

		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator.hasVibrator()) {
		    // Start without a delay
		    // Each element then alternates between vibrate, sleep, vibrate, sleep...
		    long[] pattern = {
		        0, 400, 200, 400, 200, 400
		    };
		    // The pattern gives three 400 ms pulses separated by 200 ms pauses, 1600 ms in all; a
		    // repeat index of -1 plays it once.
		    vibrator.vibrate(pattern, -1); 
		}
	}
	
	//==============================================================================================================================
	public static void generatePixmapsFromPDF(Context context, String strPDFFileName){
		try {
			// The list is cleared first, so a failure leaves no pages from an earlier PDF behind.
			aGeneratedPDFPages.clear();
			File pdfFile = new File(strPDFFileName);
			pdfToBitmap(context,pdfFile);
		} catch (Exception e) {
			Log.v(TAG, "GENERATE PIXMAPS FROM PDF: "+e.toString());
		}
	}
	
	//==============================================================================================================================
	public static int getNumberOfGeneratedPageFromPDF(){
		return aGeneratedPDFPages.size(); 
	}
	
	//==============================================================================================================================
	public static Bitmap getGeneratedPageFromPDF(int iPageNo)
	{
		Bitmap pixmap = null;
		// Pages come from the shared list, so this reads the last render. A page count of zero, or
		// an index at or beyond the count, gives null.
		int iAllPages = getNumberOfGeneratedPageFromPDF();
		if(iAllPages > 0)
		{
			if(iPageNo < iAllPages)
			{
				pixmap = aGeneratedPDFPages.get(iPageNo);
			}
		}
		return pixmap;
	}

	//==============================================================================================================================
	public static void restartApplication(Context context)
	{
		try {
			// makeRestartActivityTask builds a launcher intent that clears the existing task. An
			// app with no launch intent makes getComponent throw, and only a log entry results.
			Intent mStartActivity = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
			mStartActivity.setPackage( context.getPackageName() );
			context.startActivity(mStartActivity);
			// The process exits right after starting the activity, so the new instance runs in a
			// fresh process with all static fields reset.
			System.exit(0);
		} catch (Exception e) {
			Log.v(TAG, "CANNOT RESTART APPLICATION: " + e.toString());
		}
	}

	//==============================================================================================================================
	//
	//   PRIVATE METHODS SECTION
	//
	//==============================================================================================================================
	private static void checkSureLockApplication(Context context){
		try {
			if(bSureLockApplicationChecked == false){
				// The flag is set before scanning, so an exception still counts as checked and
				// leaves the answer false.
				bSureLockApplicationChecked = true;
				List<ApplicationInfo> packages;
				PackageManager pm;
				pm = context.getPackageManager();
				packages = pm.getInstalledApplications(0);
				for (ApplicationInfo packageInfo : packages) {
					// ApplicationInfo.toString includes the package name, so this substring test
					// matches on the package name.
					String name = packageInfo.toString();
					if( name.contains("surelock") ){
						bSureLockApplicationExists = true;
						break;
					}
				}
			}
		} catch(Exception e){
		}
	}
	//==============================================================================================================================
	@SuppressLint("NewApi")
	private static void checkZebraKioskApplication(Context context){
		try {
			if(bZebraKioskApplicationChecked == false){
				// As in checkSureLockApplication, the checked flag is set first, so a failed scan
				// is not retried.
				bZebraKioskApplicationChecked = true;
				List<ApplicationInfo> packages;
				List<PackageInfo> pi;
				PackageManager pm;
				pm = context.getPackageManager();
				packages = pm.getInstalledApplications(0);
				for (ApplicationInfo packageInfo : packages) {
					String name = packageInfo.toString();
					if( name.contains("enterprisehomescreen") ){
						bZebraKioskApplicationExists = true;

						// When the package is found, the method also asks which activity handles
						// HOME; the enabled flag is set only if that activity belongs to the
						// matching package.
						Intent intent = new Intent(Intent.ACTION_MAIN);
  						intent.addCategory(Intent.CATEGORY_HOME);
  						ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
  						if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName.contains("enterprisehomescreen")) {
   	 						bZebraKioskApplicationEnabled = true;
  						}  						
  						
						break;
					}
				}
				// A second scan over PackageInfo entries runs only if the first found nothing, and
				// it sets only the existence flag.
				if(bZebraKioskApplicationExists == false)
				{
					pi = pm.getInstalledPackages(ApplicationInfo.FLAG_SYSTEM);
					for (PackageInfo packageInfo : pi) {
						String name = packageInfo.toString();
						if( name.contains("enterprisehomescreen") ){
							bZebraKioskApplicationExists = true;
							break;
						}
					}
				}
			}
		} catch(Exception e){
			Log.v(TAG, "checkZebraKioskApplication EXCEPTION!!!");
		}
	}
	//============================================================================================================================== 
	private static void deleteFilesRecursively(File fileOrDirectory) {
		// A child's failure is caught in that child's own call, so its siblings are still visited.
		// A null from listFiles throws here and stops only this level.
		try {
			// only files are removed, the directory tree itself is kept
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteFilesRecursively(child);
			else
				fileOrDirectory.delete();
		} catch (Exception e) {
			Log.v(TAG, "Removing directory " + fileOrDirectory.toString() + " failed!");
		}
	}
	//==============================================================================================================================
	private static boolean doesAssetExist(Context context, String strAssetFileName){
		boolean exists = false;
		try {
			// Only the top level of the assets is searched.
			exists = doesAssetExistInDirectory(context,"",strAssetFileName);
		} catch (Exception e) {
		}
		return exists;
	}
	//==============================================================================================================================
	private static boolean doesAssetExistInDirectory(Context context, String directory, String strFileName){
		try{
			AssetManager manager = context.getAssets();
			// A root-level asset whose name ends with the requested name counts as found.
			String[] files = manager.list(directory);

			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(strFileName)) {
					return true;
				}
			}

			if (Arrays.asList(manager.list(directory)).contains(strFileName)){
				return true;
			}
		}catch(IOException e){
		}
		return false;
	}

	//==============================================================================================================================
	private static void recreateDuplicatedFiles( File duplicates, String strTargetDirectory ) throws IOException
	{
		try
		{
			// Each line has the form "source copy1 copy2 ...": the first token names an extracted
			// file and every later token is overwritten with its contents. Example: "a.png b.png
			// sub/c.png" fills b.png and sub/c.png from a.png.
			BufferedReader reader = new BufferedReader(new FileReader(duplicates));
			String line;
			while((line = reader.readLine()) != null) 
			{
				// Splitting on single spaces turns consecutive spaces into empty tokens, which the
				// length test below skips.
				String [] files = TextUtils.split(line, " ");
				// A line with only a source and no copies has nothing to do.
				if(files.length < 2)
					continue;

				String strSourceFileName = files[0];
				for(int i = 1; i < files.length; i++)
				{
					String strCurrentFileName = files[i];
					// check and avoid empty file names
					if(strCurrentFileName.length() > 0)
					{
						// Names are relative to the target directory; each copy is done
						// separately, so one failed copy does not stop the rest of the line.
						overwriteFile(strTargetDirectory, strSourceFileName, strCurrentFileName);
					}
				}
			}
			reader.close();
		} catch (IOException e) {
		}
	}

	//==============================================================================================================================
	private static void overwriteFile(String strTargetDirectory, String strSourceFileName, String strCurrentFileName) throws IOException {
		try {
			File baseDirectory = new File(strTargetDirectory);
			File test = new File(strTargetDirectory + "/" + strSourceFileName);
			// A missing source, or one whose canonical path leaves the target directory, throws
			// and is caught at the end, so the copy is skipped silently.
			if (test.exists() == false || !isInsideDirectory(baseDirectory, test)) {
				throw new FileNotFoundException();
			}

			FileInputStream in = null;
			FileOutputStream out = null;
			File currentFile = null;

			try {
				currentFile = new File(strTargetDirectory + "/" + strCurrentFileName);
				// The copy must also resolve inside the target directory; for example "../x" is
				// rejected.
				if (!isInsideDirectory(baseDirectory, currentFile)) {
					throw new FileNotFoundException();
				}
				// createNewFile does not create parent directories, so a copy in a missing
				// subdirectory fails here and is skipped.
				if (!currentFile.exists()) {
					currentFile.createNewFile();
				}
				if (!currentFile.exists()) {
					throw new FileNotFoundException();
				}
				in = new FileInputStream(test);
				out = new FileOutputStream(currentFile);
				// Opening the target truncates it, so an existing copy is fully replaced by the
				// source contents.
				copyFile(in, out);

			} catch (IOException e) {

			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				}
			}

		} catch (FileNotFoundException e) {

		}
	}
	//==============================================================================================================================
	private static void unzipAssetToDirectory(Context context, String strAssetFileName, File targetDirectory) throws IOException{

		AssetManager am = context.getAssets();
		InputStream in = null; 
		// An archive that cannot be opened or read is swallowed here, so unzipAsset still writes
		// its marker.
		try {
			in  = am.open(strAssetFileName);
			if (in != null) 
			{
				unzip(in, targetDirectory);
			}
		} 
		catch(IOException e) {

		} 
		finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	//==============================================================================================================================
	private static void unzipFileToDirectory(Context context, String strZippedFileName, File targetDirectory) throws IOException{

		InputStream in = null;
		try {
			File file = new File(strZippedFileName);
			in  = new FileInputStream(file);
			// As with assets, any IOException during extraction is swallowed and the caller sees
			// no error.
			unzip(in, targetDirectory);
		}
		catch(IOException e) {

		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch(IOException e) {
			}
		}
	}

	//==============================================================================================================================
	private static void unzip(InputStream stream, File targetDirectory) throws IOException {
		// The caller owns the original stream, but closing the ZipInputStream in the finally block
		// also closes it; the caller's later close is then harmless.
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(stream));
		try {
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[10240];
			while ((ze = zis.getNextEntry()) != null) {
				// Entry names are resolved against the target directory and then checked through
				// isInsideDirectory.
				File file = new File(targetDirectory, ze.getName());
				// Example: with target /data/t, an entry "../x" resolves to /data/x and is
				// skipped, while "a/b.txt" resolves to /data/t/a/b.txt and is extracted.
				if (!isInsideDirectory(targetDirectory, file)) {
					Log.v(TAG, "Skipping zip entry outside target directory: " + ze.getName());
					continue;
				}
				// Directory entries create themselves; file entries create their parent, so
				// archives without explicit directory entries still extract.
				File dir = ze.isDirectory() ? file : file.getParentFile();
				// A directory that cannot be created throws, which ends the whole extraction, not
				// just this entry.
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " +
							dir.getAbsolutePath());
				if (ze.isDirectory())
					continue;
				// An existing file is removed before writing, so each entry fully replaces any
				// earlier content.
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream fout = new FileOutputStream(file);
				try {
					while ((count = zis.read(buffer)) != -1)
						fout.write(buffer, 0, count);
				} finally {
					fout.close();
				}
			}
		}
		finally {
			zis.close();
		}
	}

	//==============================================================================================================================
	private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		// Canonical paths resolve "." and ".." segments and symbolic links before the comparison.
		String basePath = baseDirectory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops false prefix matches. Example: base /data/app and file
		// /data/app2/x gives the prefix "/data/app/", which does not match, so the file is
		// outside.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base directory itself counts as inside.
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}

	//==============================================================================================================================
	private static void handleApplicationFreshInstallation(Context context) {
		// A fresh install only sets the flag; there is no cache to clear yet.
		bRunInstallationActions = true;
		Log.v(TAG, "APPLICATION FRESH INSTALLATION");
	}

	//==============================================================================================================================
	private static void handleApplicationUpgrade(Context context) {
		// Upgrade and downgrade both clear the caches as well as setting the flag, so cached data
		// from another version is not reused.
		bRunInstallationActions = true;
		deleteCache(context);
		Log.v(TAG, "APPLICATION UPGRADE");
	}

	//==============================================================================================================================
	private static void handleApplicationDowngrade(Context context) {
		bRunInstallationActions = true;
		deleteCache(context);
		Log.v(TAG, "APPLICATION DOWNGRADE");
	}

	//==============================================================================================================================
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies until end of stream and leaves both streams open; every caller closes them
		// itself.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	//==============================================================================================================================
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint("NewApi")
	private static void pdfToBitmap(Context context, File pdfFile) {
		try
		{
			// Cleared again here because this private method may run without
			// generatePixmapsFromPDF.
			aGeneratedPDFPages.clear();

			PdfRenderer renderer;
			ParcelFileDescriptor pdfDescriptor = null;
			try {
				// If the descriptor opens but the renderer rejects the file, the descriptor is
				// closed here; once the renderer is created it owns the descriptor and closes it
				// on renderer.close.
				pdfDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
				renderer = new PdfRenderer(pdfDescriptor);
			} catch (IOException ex) {
				if (pdfDescriptor != null) pdfDescriptor.close();
				Log.v(TAG, "NOT PDF: " + ex.toString());
				return;
			}

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// Every page bitmap is this width, the display width less 40 pixels, whatever the page
			// size.
			int minBmpWidth = windowManager.getDefaultDisplay().getWidth() - 40;

			final int pageCount = renderer.getPageCount();
			for (int pageNo = 0; pageNo < pageCount; pageNo++) {
				PdfRenderer.Page page = null;
				try {
					page = renderer.openPage(pageNo);
					// Page sizes are in points, 72 per inch, so this converts to pixels at the
					// screen density. Example: at 320 dpi a 612 x 792 point page is 2720 x 3520
					// px.
					int imageWidthPx = context.getResources().getDisplayMetrics().densityDpi * page.getWidth() / 72;
					int imageHeightPx = context.getResources().getDisplayMetrics().densityDpi * page.getHeight() / 72;
					// Height is scaled to keep the page's aspect ratio at the fixed width.
					// Example: 3520 * 1040 / 2720 = 1345 with integer division, for a
					// 1080-pixel-wide display.
					int minBmpHeight = imageHeightPx * minBmpWidth / imageWidthPx;
					Bitmap bitmap = Bitmap.createBitmap(minBmpWidth, minBmpHeight, Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.WHITE);
					page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					// A page that fails is logged and skipped, so after a failure the list index
					// no longer matches the PDF page number.
					aGeneratedPDFPages.add(bitmap);
				}
				catch (Exception ex2)
				{
					Log.v(TAG, "pdfToBitmap, next page EXCEPTION! " + ex2.toString());
				}
				finally
				{
					// A page left open would make every later openPage fail.
					if (page != null) page.close();
				}
			}

			// Closing the renderer also releases the file descriptor it took over.
			renderer.close();
		}
		catch(Exception e)
		{
			// A failure outside the per-page handling discards every page rendered so far, so
			// callers see an empty list.
			aGeneratedPDFPages.clear();
			Log.v(TAG, "PDF2BMP: " + e.toString());
		}

	}
	//==============================================================================================================================
	private static String capitalize(String s) {
		// Null and empty both give an empty string.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			// Only the first character changes. Example: "acme" gives "Acme", and "ACME" is
			// returned as it is.
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}

/*=== EOF =======================================================================================================================*/
