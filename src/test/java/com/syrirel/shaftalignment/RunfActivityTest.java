/*
 * Robolectric tests for RunfActivity's static helpers, in an app whose launch intent is replayed
 * on a fresh activity before every test. setUp backs the documents provider with two temporary
 * folders: a primary volume holding Documents/Arc_comm, and a USB stick volume. A test first calls
 * a helper that starts a picker, then calls pick to answer it, so the grant flags on the result
 * can reach the activity. Calls to the Qt core are checked through QtCoreLog in call order, and
 * file effects are checked on the real temporary folders. A helper called without a grant is
 * expected to do nothing, return null or fall back.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

import host.StorageDocumentsProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class RunfActivityTest
{
    /**
     * Volume id of the stick; document ids on it take the form STICK + ":" + path, as stickTree
     * builds them.
     */
    static final String STICK = "1A2B-3C4D";
    /**
     * Tree URI whose document id decodes to "primary:Documents" (%3A is an encoded colon); helper
     * subfolder names such as "Arc_comm" are resolved under it.
     */
    static final String DOCUMENTS_TREE = "content://com.android.externalstorage.documents/tree/primary%3ADocuments";

    /**
     * JUnit deletes this folder after each test, so the volumes and reports never carry over.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    RunfActivity activity;
    Context context;
    /**
     * Matches DOCUMENTS_TREE plus "Arc_comm", so files written here are the ones the Documents
     * helpers see through the provider.
     */
    File arcComm;
    File stick;

    /**
     * The activity is built from the package's launch intent, so the test also proves that this
     * intent resolves to RunfActivity.
     */
    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(RunfActivity.class, launch).setup().get();
        File primary = temp.newFolder("primary");
        arcComm = new File(primary, "Documents/Arc_comm");
        arcComm.mkdirs();
        stick = temp.newFolder("stick");
        // The provider's volume table is static, so it is cleared before this test's two folders
        // are added.
        StorageDocumentsProvider.clearVolumes();
        StorageDocumentsProvider.addVolume("primary", primary);
        StorageDocumentsProvider.addVolume(STICK, stick);
        // The provider is registered only after its volumes exist, with MANAGE_DOCUMENTS as both
        // read and write permission.
        register(StorageDocumentsProvider.class, StorageDocumentsProvider.AUTHORITY, Manifest.permission.MANAGE_DOCUMENTS);
    }

    /**
     * Creates and attaches the provider under the authority. grantUriPermissions is set so URI
     * grants on picker results can apply, and permission may be null for a provider open to all.
     */
    static void register(Class<? extends ContentProvider> provider, String authority, String permission)
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = permission;
        Robolectric.buildContentProvider(provider).create(info);
    }

    /** The picker that the activity started last answers with the given URI. */
    void pick(Uri picked)
    {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult removes the request it returns, so each pick consumes
        // one started picker. With no picker pending, the result is null and this line throws.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // The result carries both read and write grant flags, as a system picker would return
        // them.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /**
     * Gives the activity the Documents tree grant. The Documents file helpers need it before they
     * act.
     */
    void grantDocuments()
    {
        RunfActivity.openDocumentTree(activity);
        pick(Uri.parse(DOCUMENTS_TREE));
    }

    /**
     * An empty path gives the stick's root tree; any other path gives a folder below it, which
     * need not exist.
     */
    static Uri stickTree(String path)
    {
        return DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, STICK + ":" + path);
    }

    /**
     * The system bars are drawn over the content, and regaining window focus sets the status bar
     * back to transparent after the test has changed it to red.
     */
    @Test
    public void launchIntentStartsRunfActivityWithTheSystemBarsHidden()
    {
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(0x80000000, activity.getWindow().getNavigationBarColor());
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        activity.getWindow().setStatusBarColor(Color.RED);
        activity.onWindowFocusChanged(true);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void documentsTreeGrantIsPersistedAndStored()
    {
        RunfActivity.openDocumentTree(activity);
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(RunfActivity.OPEN_DOC_TREE_REQ, request.requestCode);
        // Nothing is stored before the first pick, so the check must fail.
        assertFalse(RunfActivity.hasValidPersistentDocumentsUri(context));

        // The pick answers the request started just above; the granted tree is then both stored
        // and held as a persisted permission.
        pick(Uri.parse(DOCUMENTS_TREE));
        assertEquals(DOCUMENTS_TREE, RunfActivity.getPersistentDocumentUri(context));
        assertTrue(RunfActivity.hasValidPersistentDocumentsUri(context));
        assertTrue(RunfActivity.hasPersistedUriPermission(context, Uri.parse(DOCUMENTS_TREE)));

        // A second pick replaces the stored tree; a Download tree is not the Documents tree, so
        // the check fails again.
        RunfActivity.openDocumentTree(activity);
        pick(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload"));
        assertFalse(RunfActivity.hasValidPersistentDocumentsUri(context));
    }

    @Test
    public void documentsSubfolderIsListedAsJsonOnlyWithTheGrant() throws Exception
    {
        RunfToolsTest.write(new File(arcComm, "a.txt"), "a");
        // Without a grant the listing is null even though the folder has a file.
        assertNull(RunfActivity.readAllFilesInDocumentsSubdirectory(context, "Arc_comm"));
        grantDocuments();
        // The subfolder is made after the grant; since only one entry is expected, folders must
        // not appear in the listing.
        new File(arcComm, "sub").mkdir();
        JSONObject json = new JSONObject(RunfActivity.readAllFilesInDocumentsSubdirectory(context, "Arc_comm"));
        // The JSON maps each file name to its document URI; here the only key is "a.txt".
        assertEquals(Collections.singletonList("a.txt"), Arrays.asList(json.names().getString(0)));
        assertEquals(1, json.length());
        assertEquals(RunfActivity.getUriToDocumentsSubdir(DOCUMENTS_TREE, "Arc_comm/a.txt").toString(), json.getString("a.txt"));
    }

    @Test
    public void filesInDocumentsAreRemovedAndCopied() throws Exception
    {
        RunfToolsTest.write(new File(arcComm, "report.txt"), "report");
        // These calls come before any grant, so the folder must still hold only the original
        // report afterwards.
        RunfActivity.copyFileInDocumentsDir(context, "Arc_comm", "report.txt", "copy.txt");
        RunfActivity.removeFileFromDocuments(context, "Arc_comm", "report.txt");
        assertArrayEquals(new String[] { "report.txt" }, arcComm.list());
        grantDocuments();
        RunfActivity.copyFileInDocumentsDir(context, "Arc_comm", "report.txt", "copy.txt");
        assertEquals("report", RunfToolsTest.read(new File(arcComm, "copy.txt")));

        RunfActivity.removeFileFromDocuments(context, "Arc_comm", "report.txt");
        assertFalse(new File(arcComm, "report.txt").exists());
    }

    @Test
    public void fileIsCopiedToAppDataOrFallsBackToTheOneThere() throws Exception
    {
        // Before the grant the copy is expected to fall back to the file already in the app's
        // internal files directory.
        RunfToolsTest.write(new File(context.getFilesDir(), "first.xml"), "before the grant");
        RunfActivity.copyFileToAppDataDir(context, "Arc_comm", "first.xml", "", "first.copy", false);
        assertEquals("before the grant", RunfToolsTest.read(new File(context.getFilesDir(), "first.copy")));
        grantDocuments();
        RunfToolsTest.write(new File(arcComm, "setup.xml"), "from documents");
        // With the grant the source is read from Documents/Arc_comm and written to the internal
        // files directory.
        RunfActivity.copyFileToAppDataDir(context, "Arc_comm", "setup.xml", "", "setup.copy", false);
        assertEquals("from documents", RunfToolsTest.read(new File(context.getFilesDir(), "setup.copy")));

        File external = context.getExternalFilesDir(null);
        RunfToolsTest.write(new File(external, "old.xml"), "from app data");
        // With the last argument true, both the fallback source and the copy are in the app's
        // external files directory.
        RunfActivity.copyFileToAppDataDir(context, "Arc_comm", "old.xml", "", "old.copy", true);
        assertEquals("from app data", RunfToolsTest.read(new File(external, "old.copy")));
    }

    @Test
    public void reportIsCopiedToTheUsbStickThroughThePickerThenDirectly() throws Exception
    {
        // The report holds 2500 NUL characters, and the stick copy is expected to be 2500 bytes
        // long.
        File report = RunfToolsTest.write(new File(temp.getRoot(), "report.pdf"), new String(new char[2500]));
        // With no stick grant yet, the copy starts a folder picker with COPY_REQ instead of
        // writing.
        RunfActivity.CopyReportToUSBStick(activity, context, STICK, report.getPath(), false);
        assertEquals(RunfActivity.COPY_REQ, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        pick(stickTree(""));
        // Once the picker answers, the report is written to the stick's root and the source file
        // is deleted.
        assertEquals(2500, new File(stick, "report.pdf").length());
        assertFalse(report.exists());

        RunfToolsTest.write(report, "second");
        // The grant persists, so this call copies at once with no new picker. The name is taken,
        // so the new copy gets " (1)" before its extension, and the first file stays unchanged.
        RunfActivity.CopyReportToUSBStick(activity, context, STICK, report.getPath(), false);
        assertEquals(new String(new char[2500]), RunfToolsTest.read(new File(stick, "report.pdf")));
        assertEquals("second", RunfToolsTest.read(new File(stick, "report (1).pdf")));
        // One log line per copy, in call order: the first is the copy made through the picker, the
        // second the direct one.
        assertEquals(Arrays.asList("CReportSavedOnUSBStick(true, true, 2)", "CReportSavedOnUSBStick(false, true, 0)"), QtCoreLog.lines());
    }

    @Test
    public void reportThatCannotBeWrittenToTheStickIsKept() throws Exception
    {
        File report = RunfToolsTest.write(new File(temp.getRoot(), "report.pdf"), new String(new char[2500]));
        Uri onStick = DocumentsContract.buildDocumentUriUsingTree(stickTree(""), STICK + ":report.pdf");
        // Every write to the report's document on the stick throws, which stands for a full stick.
        shadowOf(context.getContentResolver()).registerOutputStream(onStick, new OutputStream()
        {
            @Override public void write(int b) throws IOException { throw new IOException("No space left on device"); }
        });
        RunfActivity.CopyReportToUSBStick(activity, context, STICK, report.getPath(), false);
        pick(stickTree(""));
        // The failed copy must leave the source report whole, at its 2500 bytes.
        assertEquals(2500, report.length());
        assertEquals(Arrays.asList("CReportSavedOnUSBStick(true, true, 0)"), QtCoreLog.lines());
    }

    @Test
    public void pickedStickFolderThatDoesNotExistAsksForAValidPath() throws Exception
    {
        File report = RunfToolsTest.write(new File(temp.getRoot(), "report.pdf"), "x");
        RunfActivity.CopyReportToUSBStick(activity, context, STICK, report.getPath(), false);
        // The picked folder does not exist on the stick, so the Qt core is asked for a valid path
        // and the report is kept.
        pick(stickTree("missing"));
        assertEquals(Arrays.asList("CSelectValidPath()"), QtCoreLog.lines());
        assertTrue(report.exists());
    }

    @Test
    public void onlyImagesAreCopiedAsLogosFromTheStick() throws Exception
    {
        RunfToolsTest.write(new File(stick, "logo.png"), "png");
        RunfToolsTest.write(new File(stick, "notes.txt"), "txt");
        File logos = temp.newFolder("logos");
        // The logos go to a plain file path, not through the documents provider.
        RunfActivity.CopyLogosFromUSBStick(activity, context, STICK, logos.getPath(), false);
        pick(stickTree(""));
        // Only the image is copied; the text file beside it on the stick is skipped.
        assertEquals(Arrays.asList("logo.png"), Arrays.asList(logos.list()));
        assertEquals("png", RunfToolsTest.read(new File(logos, "logo.png")));
        assertEquals(Arrays.asList("CUSBLogosCopied()"), QtCoreLog.lines());
    }

    @Test
    public void usbPermissionIsAskedPersistedAndCleared()
    {
        // With nothing stored for the stick, an empty string is returned, not null.
        assertEquals("", RunfActivity.GetSelectedUri(context, STICK));
        RunfActivity.AskForUSBPermissions(activity, context, STICK);
        // Asking for access starts the picker with ACCESS_REQ, and the picked tree is then stored
        // under the stick's id.
        assertEquals(RunfActivity.ACCESS_REQ, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        pick(stickTree(""));
        assertEquals(stickTree("").toString(), RunfActivity.GetSelectedUri(context, STICK));

        // Clears both the stored URI and every persisted permission, so later tests in the process
        // start without grants.
        RunfActivity.TestOnly_ClearUriPermissions(context);
        assertEquals("", RunfActivity.GetSelectedUri(context, STICK));
        assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void pickedImageBytesReachTheQtCore() throws Exception
    {
        // The picker is the system photo picker, not a documents picker.
        RunfActivity.pickImage(activity);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        RunfToolsTest.write(new File(stick, "photo.jpg"), new String(new char[1234]));
        // The picked document is read through the provider, and its 1234 bytes are passed to the
        // Qt core as the QImage source.
        pick(DocumentsContract.buildDocumentUri(StorageDocumentsProvider.AUTHORITY, STICK + ":photo.jpg"));
        assertEquals(Arrays.asList("CCreateQImage(1234 bytes)"), QtCoreLog.lines());
    }

    /**
     * Answers every query with three rows of mime type and value. MatrixCursor takes its columns
     * from the projection, so the rows fit only a query for exactly two columns.
     */
    public static class ProfileProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "vnd.android.cursor.item/email_v2", "ann@example.com" });
            cursor.addRow(new Object[] { "vnd.android.cursor.item/name", "Ann" });
            // The photo row has a null value; the test expects it to be left out of the JSON.
            cursor.addRow(new Object[] { "vnd.android.cursor.item/photo", null });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void ownerProfileAndAccountsAreReadAsJson() throws Exception
    {
        // Registered with no permission, so the contact data can be read without MANAGE_DOCUMENTS.
        register(ProfileProvider.class, ContactsContract.AUTHORITY, null);
        JSONObject profile = new JSONObject(RunfActivity.readUserContactData(context));
        assertEquals(2, profile.length());
        assertEquals("ann@example.com", profile.getString("vnd.android.cursor.item/email_v2"));
        assertEquals("Ann", profile.getString("vnd.android.cursor.item/name"));

        shadowOf(AccountManager.get(context)).addAccount(new Account("ann@example.com", "com.google"));
        // Accounts come out as one JSON object keyed by account type.
        assertEquals("{\"com.google\":\"ann@example.com\"}", RunfActivity.readUserAccounts(context));
    }

    @Test
    public void appUpdateIsReportedOnlyWhenTheStoreHasOne()
    {
        // In the default state there is no update, so no call reaches the Qt core.
        RunfActivity.checkIfAppUpdateIsAvailable(context);
        assertTrue(QtCoreLog.lines().isEmpty());
        try
        {
            // Update availability is static state; finally sets it back so later tests see no
            // update even if this call throws.
            AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE);
            RunfActivity.checkIfAppUpdateIsAvailable(context);
        }
        finally
        {
            AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        }
        assertEquals(Arrays.asList("CUpdateAvailable()"), QtCoreLog.lines());
    }

    @Test
    public void torchSwitchedByRunfFlashlightIsReportedToTheQtCore()
    {
        // The flash feature and camera "0" must both exist before the flashlight helpers can
        // switch the torch.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        assertTrue(RunfFlashlight.hasFlash(context));
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The torch listener is registered before the first switch, so both changes are reported.
        RunfActivity.listenForTorchChanges(context);
        RunfFlashlight.turnFlashlightOn(context);
        // Torch callbacks are posted to the main looper; without idling it, no line would be
        // logged before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        RunfFlashlight.turnFlashlightOff(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CUpdateTorchStatus(true)", "CUpdateTorchStatus(false)"), QtCoreLog.lines());
    }

    @Test
    public void urisOfDocumentsMapToPaths()
    {
        Uri subdir = RunfActivity.getUriToDocumentsSubdir(DOCUMENTS_TREE, "Arc_comm");
        // The subfolder URI keeps the tree and appends the subfolder to the tree's document id.
        assertEquals("primary:Documents/Arc_comm", DocumentsContract.getDocumentId(subdir));
        // Ids on the primary volume map under /sdcard; a file URI gives its own path; an id on any
        // other volume gives null.
        assertEquals("/sdcard/Documents/Arc_comm", RunfActivity.getRealPathFromUri(subdir));
        assertEquals("/data/x.pdf", RunfActivity.getRealPathFromUri(Uri.parse("file:///data/x.pdf")));
        assertNull(RunfActivity.getRealPathFromUri(stickTree("Reports")));
    }
}
