/*
 * Checks the context-menu entries that make a track the ringtone, the notification sound or the
 * alarm sound. Each test long-presses a row to open its menu dialog and clicks an entry by its
 * text. pump() then lets the copy finish, and defaultFile checks the outcome through
 * RingtoneManager's default URI and the last insert the shadow content resolver recorded. @Before
 * mounts storage, grants the storage permission and allows the write-settings app op. Each refusal
 * test then removes exactly one of these and checks for a toast or prompt, with no default set.
 */
package com.privano.song.devpersia;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Ringtone, notification sound and alarm sound from a row's context menu: the screen's checks
 * and prompts, then SetRingtoneService copying the track and making it the default.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The permission names sent back in the simulated answer to the permission request.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void start() {
        // Robolectric's media provider models scoped storage, which refuses DATA; this app
        // (targetSdk 28) has legacy storage, so the resolver just records the media store rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Storage is mounted by default, and noExternalStorage switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The host starts only after storage, permission and app op are set, so the screen sees
        // them from the first check.
        host = Host.start();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's own uid and package. The screen reads this
     * mode to decide whether it may change system sounds.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Long-presses the row and returns its context menu's entries. */
    private ListView menu(int position) {
        RecyclerView list = host.screen().findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is measured and laid out. At 4000 px
        // tall, every row through position 4 gets a child, and getChildAt(position) matches the
        // adapter position because nothing has scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertTrue(list.getChildAt(position).performLongClick());
        // The context menu is the latest dialog, and its ListView holds the entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static boolean offers(ListView entries, String entry) {
        ListAdapter adapter = entries.getAdapter();
        // Entries are matched by the toString() of each adapter item, which is the text shown.
        for (int i = 0; i < adapter.getCount(); ++i)
            if (entry.equals(adapter.getItem(i).toString()))
                return true;
        return false;
    }

    private void click(ListView entries, String entry) {
        ListAdapter adapter = entries.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (entry.equals(adapter.getItem(i).toString())) {
                // No view is passed. The position and the id are both the index, which is enough
                // for the menu's click listener.
                entries.performItemClick(null, i, i);
                host.pump();
                return;
            }
        }
        // Reached only when no entry has that text, so a renamed or hidden entry fails the test
        // here.
        fail("no " + entry);
    }

    private void pick(int position, String entry) {
        click(menu(position), entry);
    }

    /** The folder and name of the default sound's file, a media store row of that type holding the track's bytes. */
    private String defaultFile(int type, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // No default URI means nothing was set, so assertNothingSet can pass a null asset that is
        // never read.
        if (uri == null)
            return null;
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the last recorded insert is checked, which is the row the latest set call wrote.
        ContentValues row = rows.get(rows.size() - 1).getContentValues();
        // Picks the flag column for the requested type: IS_RINGTONE, IS_NOTIFICATION or IS_ALARM.
        assertTrue(row.getAsBoolean(type == TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION : MediaStore.Audio.AudioColumns.IS_ALARM));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        try (InputStream in = app.getAssets().open("Audio526316/playlist_0/" + asset)) {
            // The copy must be as long as the bundled asset, measured with available() on a
            // freshly opened asset stream.
            assertEquals(in.available(), file.length());
        }
        // Returns the parent folder and file name, for example "Ringtones/morning_tone.ogg".
        return file.getParentFile().getName() + "/" + file.getName();
    }

    private void assertNothingSet() throws Exception {
        for (int type : new int[]{TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM})
            assertNull(defaultFile(type, null));
    }

    @Test
    public void ringtone() throws Exception {
        pick(0, "Set as ringtone");
        // Row 0's asset is copied into a Ringtones folder under its own file name.
        assertEquals("Ringtones/morning_tone.ogg", defaultFile(TYPE_RINGTONE, "morning_tone.ogg"));
    }

    @Test
    public void notificationSound() throws Exception {
        pick(1, "Set as notification sound");
        assertEquals("Notifications/evening_tone.ogg", defaultFile(TYPE_NOTIFICATION, "evening_tone.ogg"));
    }

    @Test
    public void alarmSound() throws Exception {
        pick(2, "Set as alarm sound");
        assertEquals("Alarms/chime.ogg", defaultFile(TYPE_ALARM, "chime.ogg"));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // Row 4 is a live stream, which has no file to copy, so only a toast follows.
        pick(4, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void ringtoneNeedsTelephony() throws Exception {
        // The menu opens while telephony is still present, so the entry is offered. The phone type
        // is removed before the click, so the check made at click time refuses it.
        ListView entries = menu(0);
        shadowOf(host.screen().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(entries, "Set as ringtone");
        assertEquals("This device has no telephony: unable to set the ringtone", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
        // Once telephony is gone, a newly opened menu no longer offers the ringtone entry.
        assertFalse(offers(menu(0), "Set as ringtone"));
    }

    @Test
    public void noExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(1, "Set as notification sound");
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    /** The system's answer to the storage permission prompt of the alarm entry (request code 3). */
    private void answerStoragePrompt(int result) {
        // The alarm entry asks for storage with request code 3, and the answer must use the same
        // code.
        assertEquals(3, shadowOf(host.screen()).getLastRequestedPermission().requestCode);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Delivers the answer as the framework does, through an activity result under the
        // requestPermissions key, so the screen's permission callback runs.
        shadowOf(host.screen()).internalCallDispatchActivityResult("@android:requestPermissions:", 3, Activity.RESULT_OK, answer);
        host.pump();
    }

    @Test
    public void storagePermissionPrompt() throws Exception {
        // With the permission denied, the alarm entry prompts first, and a denied answer leaves
        // all defaults unset.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(2, "Set as alarm sound");
        answerStoragePrompt(PackageManager.PERMISSION_DENIED);
        assertNothingSet();

        pick(2, "Set as alarm sound");
        // The grant is made before the answer is sent, so the screen's own check after the
        // callback also sees it.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerStoragePrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals("Alarms/chime.ogg", defaultFile(TYPE_ALARM, "chime.ogg"));
    }

    /** Picks the entry, confirms the write-settings prompt and comes back from the settings screen. */
    private void throughWriteSettings(int position, String entry, int mode) {
        pick(position, entry);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(host.screen()).getNextStartedActivityForResult().intent;
        // The settings intent targets this package's own entry, as "package:" plus the package
        // name.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.privano.song.devpersia",
                settings.getAction() + " " + settings.getData());
        // The new mode is set before the screen returns, so its check on result sees it.
        allowWriteSettings(mode);
        // Request code 50 is the one the screen uses when it starts the settings screen.
        shadowOf(host.screen()).callOnActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
    }

    @Test
    public void writeSettingsAccess() throws Exception {
        // Errored from the start, so the entry shows the prompt. Returning still errored sets
        // nothing.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        throughWriteSettings(1, "Set as notification sound", AppOpsManager.MODE_ERRORED);
        assertNothingSet();

        throughWriteSettings(1, "Set as notification sound", AppOpsManager.MODE_ALLOWED);
        assertEquals("Notifications/evening_tone.ogg", defaultFile(TYPE_NOTIFICATION, "evening_tone.ogg"));
    }
}
