/*
 * Drives MainActivity through Robolectric as a user would, with one test for each job: asking for
 * storage permissions, loading each drawer folder, sorting, playing, renaming, deleting, copying
 * to favourites, sharing, and opening the info and help screens. Each test builds its files under
 * a fresh temporary storage root and launches the activity through App. It then acts on views and
 * checks the list, the toolbar title, dialogs, toasts and started intents. Steps that reload the
 * list wait through App.waitForLoad, directly or through select, before they assert. The static
 * helpers file, select, names and openEditDialog are shared with RulesTest.
 */
package co.evdavik.soundexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, each through MainActivity as a user starts and uses it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test its own empty storage root, which is deleted when the test ends, so files
     * from one test never reach another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File voiceNotes;
    private File received;

    /**
     * Runs before each test, so both folders exist even in tests that never put files in them.
     * mkdirs returns false for a folder that already exists, so the assertion also confirms that
     * the root started empty.
     */
    @Before
    public void makeFolders() {
        voiceNotes = new File(storage.getRoot(), MainActivity.VOICE_NOTES_PATH);
        received = new File(storage.getRoot(), MainActivity.RECEIVED_WHATSAPP_PATH);
        assertTrue(voiceNotes.mkdirs() && received.mkdirs());
    }

    /**
     * Puts the JVM back on its default zone after the playback test sets Asia/Kolkata, so the zone
     * does not carry over to later tests.
     */
    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(null);
    }

    /**
     * Starts without granting the permissions first, so the activity has to request them itself;
     * the grant and the permission result are then delivered by hand.
     */
    @Test
    public void startAsksForStoragePermissionsAndLoadsVoiceNotesOnceGranted() throws IOException {
        file(voiceNotes, "PTT-1.opus", 10, 1000);
        App.setStorage(storage.getRoot());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The shadow application must really hold the permissions before the result arrives, or a
        // permission check made during the load would still fail.
        App.grantStoragePermissions();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        App.waitForLoad(activity);

        assertEquals("All Voice Notes", title(activity));
        assertEquals(Arrays.asList("PTT-1.opus"), names(activity));
    }

    @Test
    public void startClosesWhenPermissionsAreRefused() {
        App.setStorage(storage.getRoot());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsLoadTheirFolders() throws IOException {
        // The voice note sits one level down, in the 2026 subfolder, so this checks that the
        // voice-notes list reaches into subfolders.
        file(new File(voiceNotes, "2026"), "PTT-2.opus", 10, 1000);
        file(received, "AUD-1.mp3", 10, 1000);
        // Sent is a subfolder of the received folder, yet it has its own drawer item; the received
        // list must not include AUD-2.mp3.
        file(new File(received, "Sent"), "AUD-2.mp3", 10, 1000);
        file(new File(storage.getRoot(), MainActivity.FAVOURITE_PATH), "fav.mp3", 10, 1000);
        MainActivity activity = App.launch(storage.getRoot());

        assertLoads(activity, R.id.go_whatsapp, "Received WhatsApp Audio", "AUD-1.mp3");
        assertLoads(activity, R.id.go_whatsapp_sent, "Sent WhatsApp Audio", "AUD-2.mp3");
        assertLoads(activity, R.id.go_favorites, "Favorites", "fav.mp3");
        assertLoads(activity, R.id.go_voicenotes, "All Voice Notes", "PTT-2.opus");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.folderempty).getVisibility());

        // Choosing another folder while one still loads shows only the one chosen last.
        for (int i = 0; i < 500; i++) {
            file(received, "n" + i + ".mp3", 10, 1000);
        }
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.go_favorites, 0);
        select(activity, R.id.go_whatsapp);
        // The expected 501 rows are the 500 new files plus AUD-1.mp3; AUD-2.mp3 in Sent is not
        // counted.
        assertEquals(501, names(activity).size());
        assertEquals("Received WhatsApp Audio", title(activity));
    }

    @Test
    public void aMissingOrEmptyFolderShowsTheEmptyFolderViews() throws IOException {
        MainActivity activity = App.launch(storage.getRoot());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyfolder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.folderempty).getVisibility());

        select(activity, R.id.go_favorites);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.folderempty).getVisibility());
        assertTrue(names(activity).isEmpty());

        // A folder that can't be listed (here a file stands in its place) shows as empty too.
        assertTrue(voiceNotes.delete() && received.delete() && voiceNotes.createNewFile() && received.createNewFile());
        assertLoads(activity, R.id.go_whatsapp, "Received WhatsApp Audio");
        assertLoads(activity, R.id.go_voicenotes, "All Voice Notes");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.folderempty).getVisibility());
    }

    @Test
    public void sortButtonReordersTheListAndHidesWhileScrollingDown() throws IOException {
        for (int i = 0; i < 30; i++) {
            // File i gets a modified time of 1000 × (i + 1) ms, so n29 is the newest and n00 the
            // oldest; String.format pads the numbers so the names sort in numeric order.
            file(voiceNotes, String.format("n%02d.opus", i), 10, 1000 * (i + 1));
        }
        MainActivity activity = App.launch(storage.getRoot());
        // The default order puts the newest file first, and the dialog shows that order through
        // radioButtonDateA.
        assertEquals("n29.opus", names(activity).get(0));

        activity.findViewById(R.id.sort_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonDateA)).isChecked());
        // Picking radioButtonNameD and pressing sort is expected to close the dialog and put n00
        // first.
        dialog.findViewById(R.id.radioButtonNameD).performClick();
        dialog.findViewById(R.id.sort).performClick();
        App.waitForLoad(activity);
        assertFalse(dialog.isShowing());
        assertEquals("n00.opus", names(activity).get(0));

        activity.findViewById(R.id.sort_button).performClick();
        // Reopening the dialog shows the order chosen last; cancel then closes it without a
        // reload.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonNameD)).isChecked());
        dialog.findViewById(R.id.sort_cancel).performClick();
        assertFalse(dialog.isShowing());

        ListView list = (ListView) activity.findViewById(R.id.list);
        // Thirty rows are enough that row 20 lies below the first screen. The looper is idled for
        // a second so that any delayed show or hide has run before the check.
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.sort_button).getVisibility());
        list.setSelection(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_button).getVisibility());
    }

    @Test
    public void tappingARowPlaysItToTheEnd() throws Exception {
        // Times show the same in a zone whose offset isn't whole hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The note file has no extension and is 10 zero bytes.
        file(voiceNotes, "note", 10, 1000);
        File wav = new File(voiceNotes, "PTT-3.wav");
        // The format is 8000 frames per second, 8-bit mono. The 16000 bytes make 16000 frames,
        // which is 16000 × 1000 / 8000 = 2000 ms, shown as 0:02.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 16000),
                AudioFileFormat.Type.WAVE, wav);
        // The WAV was written just now, so it is newer than note at 1000 ms and is listed first,
        // at row 0.
        MainActivity activity = App.launch(storage.getRoot());
        ListView list = (ListView) activity.findViewById(R.id.list);
        ImageView playpause = (ImageView) activity.findViewById(R.id.playpause);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.trackbar);
        TextView time = (TextView) activity.findViewById(R.id.trackseconds);

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The track title is the file name without its extension.
        assertEquals("PTT-3", ((TextView) activity.findViewById(R.id.tracktitle)).getText().toString());
        assertEquals(R.drawable.playbtn, drawable((ImageView) list.getChildAt(0).findViewById(R.id.image)));
        assertEquals(R.drawable.pausebtn, drawable(playpause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01 - 0:02", time.getText().toString());
        // After 1000 ms of a 2000 ms track, the time reads 0:01 and the bar is half full, which
        // the test expects as 5000 (±200).
        assertEquals(5000, bar.getProgress(), 200);

        playpause.performClick();
        assertEquals(R.drawable.playbtn, drawable(playpause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // While paused, another second on the clock must leave the bar where it was.
        assertEquals(5000, bar.getProgress(), 200);

        // Setting the bar to 2500, a quarter of the 5000 that marks half the track, points at 500
        // ms, which is shown as 0:00. The seek itself is applied only when onStopTrackingTouch
        // runs.
        bar.setProgress(2500);
        assertEquals("0:00 - 0:02", time.getText().toString());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        playpause.performClick();
        assertEquals(R.drawable.pausebtn, drawable(playpause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Resuming from 500 ms and running 1000 ms reaches 1500 ms, which shows as 0:01 and a bar
        // of 7500.
        assertEquals("0:01 - 0:02", time.getText().toString());
        assertEquals(7500, bar.getProgress(), 200);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(R.drawable.playbtn, drawable(playpause));
        // The next second goes past 2000 ms. At that point playback ends, the play icon returns
        // and the bar reads 1.
        assertEquals(1, bar.getProgress());

        // Tapping the unreadable note still switches the title to it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("note", ((TextView) activity.findViewById(R.id.tracktitle)).getText().toString());
    }

    @Test
    public void saveRenamesTheFileKeepingItsExtension() throws IOException {
        File old = file(received, "AUD-1.mp3", 10, 1000);
        file(received, "note", 10, 500);
        MainActivity activity = App.launch(storage.getRoot());
        select(activity, R.id.go_whatsapp);

        Dialog dialog = openEditDialog(activity, 0);
        EditText name = (EditText) dialog.findViewById(R.id.namefield);
        // The name field leaves out the extension, while the path field shows the full path of the
        // file.
        assertEquals("AUD-1", name.getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.popupinfo)).getText().toString().startsWith("Modified: "));
        assertEquals(old.getPath(), ((TextView) dialog.findViewById(R.id.popuppath)).getText().toString());
        name.setText("song");
        dialog.findViewById(R.id.save).performClick();
        App.waitForLoad(activity);

        assertFalse(old.exists());
        assertTrue(new File(received, "song.mp3").exists());
        assertFalse(dialog.isShowing());
        // The renamed file keeps its place at the top of the list.
        assertEquals(Arrays.asList("song.mp3", "note"), names(activity));

        dialog = openEditDialog(activity, 1);
        name = (EditText) dialog.findViewById(R.id.namefield);
        // A name without an extension is shown whole, and its new name is saved without one.
        assertEquals("note", name.getText().toString());
        name.setText("memo");
        dialog.findViewById(R.id.save).performClick();
        App.waitForLoad(activity);
        assertTrue(new File(received, "memo").exists());
    }

    @Test
    public void deleteRemovesTheFileOnlyWhenConfirmed() throws IOException {
        File first = file(received, "a.mp3", 10, 2000);
        File second = file(received, "b.mp3", 10, 1000);
        MainActivity activity = App.launch(storage.getRoot());
        select(activity, R.id.go_whatsapp);

        openEditDialog(activity, 1).findViewById(R.id.delete).performClick();
        // The negative button of the confirmation must leave both the file and the list unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(second.exists());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(activity));

        openEditDialog(activity, 1).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here only the main looper is idled, not waitForLoad, yet the list is expected to have
        // lost b.mp3 afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals("File b.mp3 deleted succesfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a.mp3"), names(activity));
    }

    @Test
    public void moveCopiesTheFileToFavoritesOnce() throws IOException {
        File sound = file(received, "AUD-1.mp3", 10, 1000);
        // FAVOURITE_PATH is joined straight to the file name, so this relies on the constant
        // ending with a separator.
        File favorite = new File(storage.getRoot(), MainActivity.FAVOURITE_PATH + "AUD-1.mp3");
        MainActivity activity = App.launch(storage.getRoot());
        select(activity, R.id.go_whatsapp);

        Dialog dialog = openEditDialog(activity, 0);
        dialog.findViewById(R.id.move).performClick();
        assertTrue(favorite.exists() && sound.exists());
        // The copy has the same 10 bytes as the source, and the source stays in place.
        assertEquals(10, favorite.length());
        assertEquals("File AUD-1.mp3 copied succesfully to favourites!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        dialog = openEditDialog(activity, 0);
        dialog.findViewById(R.id.move).performClick();
        // A second copy is refused with a toast, and the dialog stays open.
        assertEquals("File AUD-1.mp3 already exists in Favorites.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        select(activity, R.id.go_favorites);
        // Files already in favourites show no move button.
        assertEquals(View.GONE, openEditDialog(activity, 0).findViewById(R.id.move).getVisibility());
    }

    @Test
    public void shareOffersTheFileToOtherApps() throws IOException {
        File sound = file(received, "AUD-1.mp3", 10, 1000);
        MainActivity activity = App.launch(storage.getRoot());
        select(activity, R.id.go_whatsapp);

        openEditDialog(activity, 0).findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Opening the URI through the content resolver must reach the same file, which is checked
        // by matching its 10-byte size.
        assertEquals(sound.length(), activity.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
    }

    @Test
    public void infoItemOpensTheInfoScreen() {
        assertOpens(R.id.go_info, InfoActivity.class);
    }

    @Test
    public void helpItemOpensTheHelpScreen() {
        assertOpens(R.id.go_help, HelpActivity.class);
    }

    private static void assertLoads(MainActivity activity, int item, String title, String... names) {
        select(activity, item);
        assertEquals(title, title(activity));
        assertEquals(Arrays.asList(names), names(activity));
    }

    /**
     * Launches the activity, picks the drawer item, then checks that the intent names the screen's
     * class and that the screen, set up from that intent, has a content view.
     */
    private void assertOpens(int item, Class<? extends android.app.Activity> screen) {
        MainActivity activity = App.launch(storage.getRoot());
        select(activity, item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(screen, intent).setup().get().findViewById(android.R.id.content));
    }

    /**
     * Creates parent folders as needed and writes size zero bytes. The modified time is set in
     * milliseconds and asserted, because the list's date order depends on it.
     */
    static File file(File folder, String name, int size, long modified) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        java.nio.file.Files.write(file.toPath(), new byte[size]);
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /**
     * performIdentifierAction acts as a drawer tap, and waitForLoad then runs the load that the
     * tap starts.
     */
    static void select(MainActivity activity, int item) {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        App.waitForLoad(activity);
    }

    /**
     * String.valueOf turns a null title into the text null, so a missing title fails the
     * comparison without throwing.
     */
    static String title(MainActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Asks the adapter for a fresh row at each position, so rows off screen are read too, such as
     * all 501 in the drawer test.
     */
    static List<String> names(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /** Taps the popup button of the row at position, shown in the list, and returns its dialog. */
    static Dialog openEditDialog(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Idling for 100 ms lets the list lay out its child rows before one is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts from the first row on screen, so the position is shifted by
        // getFirstVisiblePosition; the row must be on screen.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.popupbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Returns the resource id the image's drawable was created from, so icons can be compared by
     * resource.
     */
    private static int drawable(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
