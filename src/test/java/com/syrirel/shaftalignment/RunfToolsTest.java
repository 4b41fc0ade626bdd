/*
 * Robolectric tests for the static helpers of RunfTools: device identity, first-run version
 * handling, asset and file copying, cache removal, installer and settings intents, system bars,
 * kiosk detection, device broadcasts, PDF rendering, wallpaper and restart. Each test calls
 * RunfTools against the shadowed application and reads the result back from the shadows, the file
 * system or the package's preferences. RunfTools keeps state in static flags that outlive a single
 * call, so setUp and some tests set those flags first to choose the path the helpers take. Tests
 * that touch real host paths remove them again in finally blocks.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RunfToolsTest
{
    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so files written there need no
     * cleanup.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The first-run check counts as done and installation actions as off for every test; only
        // firstRunUpgradeAndDowngradeAreToldApart clears these to exercise the check itself.
        RunfTools.bApplicationVersionChecked = true;
        RunfTools.bRunInstallationActions = false;
    }

    /**
     * Creates missing parent folders first, then writes the text as UTF-8 over any earlier
     * content, and returns the same file so calls can be chained.
     */
    static File write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceIdentityComesFromPropertiesInOrder()
    {
        // Every serial property the lookups read is blanked; an empty value counts as absent, so
        // both lookups fall past all of them.
        for (String key : new String[] { "ril.serialnumber", "gsm.sn1", "sys.serialnumber", "ro.serialno", "ro.boot.serialno",
                "ro.kernel.androidboot.serialno", "ro.boot.device.hwid", "persist.sys.uuid", "ro.vendor.zebra.hardware.uuid", "ro.boot.device" })
        {
            ShadowSystemProperties.override(key, "");
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("", RunfTools.getDeviceSerialNumber(app));
        // With no serial found, the unique number comes from ANDROID_ID in upper case: abc123
        // becomes ABC123.
        assertEquals("ABC123", RunfTools.getDeviceUniqueNumber(app));
        // Both properties are set but SN-3 wins, which shows sys.serialnumber is read before
        // ro.boot.serialno.
        ShadowSystemProperties.override("ro.boot.serialno", "SN-5");
        ShadowSystemProperties.override("sys.serialnumber", "SN-3");
        assertEquals("SN-3", RunfTools.getDeviceUniqueNumber(app));

        ShadowSystemProperties.override("ro.product.name", "shaft");
        assertEquals("shaft", RunfTools.getDeviceModel(app));
        // A lower-case manufacturer is capitalised and put before the model; when the model
        // already starts with the manufacturer, as in the second case, the name is not repeated.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        assertEquals("Samsung SM-G991B", RunfTools.getDeviceName(app));
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google Pixel");
        assertEquals("Google Pixel", RunfTools.getDeviceName(app));
        // Only the major number of the release string is returned: 8.1.0 gives 8.
        ShadowBuild.setVersionRelease("8.1.0");
        assertEquals(8, RunfTools.getAndroidVersionCode());
    }

    @Test
    public void firstRunUpgradeAndDowngradeAreToldApart() throws Exception
    {
        // The version name ends with the version code, 18570, which the loop compares with the
        // stored code.
        assertEquals("3.0.18570", RunfTools.getApplicationVersion());
        assertEquals(18570, RunfTools.getApplicationVersionCode());
        // -1 means nothing stored (first run), 18570 the same version, 100 an older code and 99999
        // a newer one; -1 must stay first, since every pass stores 18570 and later passes always
        // find a value.
        for (int stored : new int[] { -1, 18570, 100, 99999 })
        {
            // A cache file is recreated on each pass to see whether the check empties the cache.
            File cached = write(new File(app.getCacheDir(), "old"), "x");
            if (stored != -1) app.getSharedPreferences("ShaftPreferencesFile", 0).edit().putInt("version_code", stored).commit();
            // The flags set in setUp are cleared so checkFirstApplicationRun checks again instead
            // of skipping.
            RunfTools.bApplicationVersionChecked = false;
            RunfTools.bRunInstallationActions = false;
            RunfTools.checkFirstApplicationRun(app);
            // Installation actions are due on every pass except the same version, first run
            // included.
            assertEquals(stored != 18570, RunfTools.bRunInstallationActions);
            // The cache is cleared only when a different code was stored, not on a first run or on
            // the same version.
            assertEquals(stored == 100 || stored == 99999, !cached.exists());
            assertEquals(18570, app.getSharedPreferences("ShaftPreferencesFile", 0).getInt("version_code", 0));
        }
    }

    @Test
    public void assetsAreUnzippedOnceWithTheirDuplicatesAndMoviesCopied() throws Exception
    {
        // pack.zip is read from the test application's assets.
        File target = temp.newFolder("target");
        RunfTools.unzipAsset(app, "pack.zip", target.getPath());
        // b/y.txt is expected next to b/x.txt with the same content.
        assertEquals("x", read(new File(target, "b/x.txt")));
        assertEquals("x", read(new File(target, "b/y.txt")));
        // A pack.zip.done marker is left in the target; with it present, the second call below
        // leaves the edited a/x.txt untouched.
        assertTrue(new File(target, "pack.zip.done").exists());
        write(new File(target, "a/x.txt"), "changed");
        RunfTools.unzipAsset(app, "pack.zip", target.getPath());
        assertEquals("changed", read(new File(target, "a/x.txt")));

        // The movie asset is written under its own name into the target folder.
        RunfTools.copyMovieAsset(app, "intro.mp4", target.getPath());
        assertEquals("movie", read(new File(target, "intro.mp4")));
    }

    @Test
    public void filesAreUnzippedCopiedAndDeleted() throws Exception
    {
        File zip = temp.newFile("in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            // The first entry's name climbs out of the target folder; each entry holds its own
            // name as its text.
            for (String name : new String[] { "../evil.txt", "ok.txt" })
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        File target = temp.newFolder("out");
        // ok.txt is extracted, while ../evil.txt lands neither in the target nor beside it in the
        // temporary root.
        RunfTools.unzipFile(app, zip.getPath(), target.getPath());
        assertEquals("ok.txt", read(new File(target, "ok.txt")));
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());

        File copy = new File(target, "sub/copy.txt");
        // copySingleFile is given an existing parent folder, so the test creates sub first.
        copy.getParentFile().mkdirs();
        RunfTools.copySingleFile(app, new File(target, "ok.txt").getPath(), copy.getPath());
        assertEquals("ok.txt", read(copy));
        RunfTools.deleteSingleFile(copy.getPath());
        assertFalse(copy.exists());
        // Only files are deleted, not folders: sub stays although it is now empty, so list()
        // returns just sub.
        RunfTools.deleteFilesInDirectory(target.getPath());
        assertArrayEquals(new String[] { "sub" }, target.list());
        // The object is held only weakly, so once the collector has run the reference must be
        // cleared.
        WeakReference<Object> unreachable = new WeakReference<>(new Object());
        RunfTools.callGarbageCollector();
        assertNull(unreachable.get());
    }

    @Test
    public void cachesAreDeleted() throws Exception
    {
        // One nested file in the internal cache and one in the external cache check that both
        // trees are emptied, subfolders included.
        File internal = write(new File(app.getCacheDir(), "a/b.bin"), "b");
        File external = write(new File(app.getExternalCacheDir(), "c.bin"), "c");
        RunfTools.deleteCache(app);
        assertFalse(internal.exists() || external.exists());
    }

    @Test
    public void zebraKioskSettingsAreCopiedByTheShell() throws Exception
    {
        // A path on the host's file system; made records whether the test created it, so cleanup
        // removes the folder and its parent only in that case.
        File dir = new File("/enterprise/usr");
        boolean made = dir.mkdirs();
        File settings = new File(dir, "enterprisehomescreen.xml");
        try
        {
            // The source holds the 8-byte text <kiosk/>.
            write(new File(dir, "ehs.bin"), "<kiosk/>");
            RunfTools.copyZebraKioskSettings(app);
            // The copy runs through a shell command and may finish later, so the test polls every
            // 50 ms, at most 100 times (about 5 s), until the file exists with all 8 bytes.
            for (int i = 0; i < 100 && !(settings.exists() && settings.length() == 8); i++) Thread.sleep(50);
            assertEquals("<kiosk/>", read(settings));
        }
        finally
        {
            new File(dir, "ehs.bin").delete();
            settings.delete();
            if (made) { dir.delete(); dir.getParentFile().delete(); }
        }
    }

    @Test
    public void apkIsHandedToTheInstallerThroughTheFileProvider() throws Exception
    {
        File apk = write(temp.newFile("update.apk"), "apk bytes");
        // The intent carries a content URI from the app's file provider rather than a file path,
        // along with the APK mime type and a read grant for the installer.
        RunfTools.installApk(app, apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.syrirel.shaftalignment.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI back through the content resolver gives the APK's bytes, which shows the
        // provider maps it to the given file.
        assertEquals("apk bytes", new String(app.getContentResolver().openInputStream(intent.getData()).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void systemUiIsHiddenAndShownAndStorageMeasured()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // Mask of the status and navigation bar types, so only these bits of the requested visible
        // types are compared.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        RunfTools.hideSystemUI(activity);
        // Hiding clears both bits and lets a swipe show the bars for a moment; showing sets both
        // bits again.
        assertEquals(0, controller.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        RunfTools.showSystemUI(activity);
        assertEquals(bars, controller.getRequestedVisibleTypes() & bars);

        // Total space is reported in KiB: the files folder's total bytes divided by 1024, rounded
        // down.
        assertEquals(app.getFilesDir().getTotalSpace() / 1024, RunfTools.getInternalStorageTotalSpace(app));
        assertTrue(RunfTools.getInternalStorageFreeSpace(app) > 0);
    }

    @Test
    public void kioskAppsAreDetectedAndZebraScreensStarted()
    {
        // The kiosk lookups cache their answers in these statics, so both the checked and the
        // result flags are reset before the lookups run.
        RunfTools.bSureLockApplicationChecked = RunfTools.bZebraKioskApplicationChecked = false;
        RunfTools.bSureLockApplicationExists = RunfTools.bZebraKioskApplicationExists = RunfTools.bZebraKioskApplicationEnabled = false;
        // With the kiosk home-screen package installed and resolving the HOME intent, both its
        // existing and enabled checks answer true; the other kiosk app is never installed, so its
        // check is false.
        PackageInfo ehs = new PackageInfo();
        ehs.packageName = "com.zebra.mdna.enterprisehomescreen";
        shadowOf(app.getPackageManager()).installPackage(ehs);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = ehs.packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        assertFalse(RunfTools.isSureLockApplicationExisting(app));
        assertTrue(RunfTools.isZebraKioskApplicationExisting(app));
        assertTrue(RunfTools.isZebraKioskApplicationEnabled(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each helper starts one activity from the given activity, and getNextStartedActivity
        // takes them off in order.
        RunfTools.showZebraRegulatory(activity);
        assertEquals("com.zebra.regulatory.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        RunfTools.showZebraEULA(activity);
        assertEquals("com.symbol.zebraeula", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        RunfTools.callSystemDateTimeSettings(activity);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deviceCommandsAreSent() throws Exception
    {
        // Broadcasts collect on the application in send order, so indices 0 and 1 are the single
        // and multi kiosk requests and 2 is the media broadcast below; any other broadcast sent
        // earlier in this test would shift them.
        RunfTools.zebraSetSingleKioskMode(app);
        RunfTools.zebraSetMultiKioskMode(app);
        Intent single = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.zebra.mdna.enterprisehomescreen.actions.MODIFY_KIOSK_MODE", single.getAction());
        assertTrue(single.getBooleanExtra("enable", false));
        assertFalse(shadowOf(app).getBroadcastIntents().get(1).getBooleanExtra("enable", true));

        // The path is both handed to the media scanner and broadcast as a file URI.
        RunfTools.updateMTPFile(app, "/sdcard/Documents/r.pdf");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Documents/r.pdf"));
        assertEquals(Uri.fromFile(new File("/sdcard/Documents/r.pdf")), shadowOf(app).getBroadcastIntents().get(2).getData());

        RunfTools.rebootSystem(app);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The shadow is made to report a vibrator before the call.
        shadowOf(vibrator).setHasVibrator(true);
        RunfTools.customVibratePattern(app);
        // The pattern starts at once and alternates 400 ms on and 200 ms off for three pulses;
        // repeat -1 plays it once.
        assertArrayEquals(new long[] { 0, 400, 200, 400, 200, 400 }, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void pdfPagesBecomeBitmapsOfTheDisplayWidth() throws Exception
    {
        File pdf = temp.newFile("report.pdf");
        try (PDDocument document = new PDDocument())
        {
            // A Letter page is 612 by 792 points; the 100-point square from 256,346 is centred on
            // 306,396, the middle of the page.
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page))
            {
                // a dark mark around the page's centre, on no background
                content.addRect(256, 346, 100, 100);
                content.fill();
            }
            // A second page of 200 by 100 points checks scaling for a page of another aspect.
            document.addPage(new PDPage(new PDRectangle(200, 100)));
            document.save(pdf);
        }
        RunfTools.generatePixmapsFromPDF(app, pdf.getPath());
        // Pages are rendered 40 pixels narrower than the display, and each height is scaled by the
        // same factor in integer arithmetic: at a width of 320 the Letter page becomes 792 * 320 /
        // 612 = 414 pixels high and the 200 by 100 page 160.
        int width = RunfDisplay.getDisplayWidth(app) - 40;
        assertEquals(2, RunfTools.getNumberOfGeneratedPageFromPDF());
        Bitmap first = RunfTools.getGeneratedPageFromPDF(0);
        assertEquals(width, first.getWidth());
        assertEquals(792 * width / 612, first.getHeight());
        // The corner is white although the page draws no background, and the centre shows the
        // square in the default black fill.
        assertEquals(Color.WHITE, first.getPixel(0, 0));
        assertEquals(Color.BLACK, first.getPixel(first.getWidth() / 2, first.getHeight() / 2));
        assertEquals(width / 2, RunfTools.getGeneratedPageFromPDF(1).getHeight());
        // An index past the last page gives null instead of throwing.
        assertNull(RunfTools.getGeneratedPageFromPDF(2));
    }

    @Test
    public void wallpaperIsSavedAndSetBack() throws Exception
    {
        // The name is kept in strWallpaperName, while the later calls take the name as an
        // argument.
        RunfTools.setApplicationWallpaper("shaft_wallpaper");
        assertEquals("shaft_wallpaper", RunfTools.strWallpaperName);
        WallpaperManager manager = WallpaperManager.getInstance(app);
        manager.setStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null, true, WallpaperManager.FLAG_SYSTEM);
        // The current system wallpaper, bytes 1, 2, 3, is saved under the given name in the app's
        // files folder.
        RunfTools.savePruftechnikWallpaper(app, "shaft_wallpaper");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(app.getFilesDir(), "shaft_wallpaper").toPath()));

        // A different wallpaper is set, then the saved file is written back, so the system
        // wallpaper holds 1, 2, 3 again.
        manager.setStream(new ByteArrayInputStream(new byte[] { 9 }), null, true, WallpaperManager.FLAG_SYSTEM);
        RunfTools.updatePruftechnikSystemWallpaper(app, "shaft_wallpaper");
        assertArrayEquals(new byte[] { 1, 2, 3 }, new ParcelFileDescriptor.AutoCloseInputStream(manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)).readAllBytes());
    }

    @Test
    public void restartStartsTheLaunchActivityAsANewTaskThenExits()
    {
        // System.exit is intercepted: checkExit records the code and throws, so the test JVM keeps
        // running, and checkPermission allows everything else, which lets the finally block put
        // back the earlier manager.
        SecurityManager before = System.getSecurityManager();
        int[] status = { -1 };
        System.setSecurityManager(new SecurityManager()
        {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit intercepted"); }
        });
        try
        {
            RunfTools.restartApplication(app);
        }
        finally
        {
            System.setSecurityManager(before);
        }
        // The relaunch targets RunfActivity in a new task, and status 0 shows the exit was
        // requested with a normal code.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RunfActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, status[0]);
    }
}
