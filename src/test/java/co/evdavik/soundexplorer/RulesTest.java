/*
 * Checks the list rules the jobs rely on, through the same launched MainActivity and the helpers
 * of MainActivityTest. One test runs all six orders over three files whose names, sizes and
 * modified times each rank differently. Another test compares what the voice-notes and WhatsApp
 * lists leave out. A third tries a rename onto a name that is already taken and checks the
 * numbered name offered in its place.
 */
package co.evdavik.soundexplorer;

import static co.evdavik.soundexplorer.MainActivityTest.file;
import static co.evdavik.soundexplorer.MainActivityTest.names;
import static co.evdavik.soundexplorer.MainActivityTest.openEditDialog;
import static co.evdavik.soundexplorer.MainActivityTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on: the list's orders and filter, and a rename onto a taken name. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Gives each test a fresh storage root that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void eachOfTheSixOrdersSortsTheList() throws IOException {
        File folder = new File(storage.getRoot(), MainActivity.RECEIVED_WHATSAPP_PATH);
        // Each rule ranks the files differently: by name a, b, c; by size c (10), a (20), b (30);
        // by modified time b (1000), c (2000), a (3000). This makes each of the six orders unique.
        file(folder, "a.mp3", 20, 3000);
        file(folder, "b.mp3", 30, 1000);
        file(folder, "c.mp3", 10, 2000);
        MainActivity activity = App.launch(storage.getRoot());
        // Indexed by the sort constant itself, so the loop relies on the constants running 0 to 5
        // in this order, from SORT_BY_NAME_DESC to SORT_BY_SIZE_ASC.
        List<List<String>> orders = Arrays.asList(
                Arrays.asList("a.mp3", "b.mp3", "c.mp3"),
                Arrays.asList("c.mp3", "b.mp3", "a.mp3"),
                Arrays.asList("b.mp3", "c.mp3", "a.mp3"),
                Arrays.asList("a.mp3", "c.mp3", "b.mp3"),
                Arrays.asList("c.mp3", "a.mp3", "b.mp3"),
                Arrays.asList("b.mp3", "a.mp3", "c.mp3"));

        for (int sort = MainActivity.SORT_BY_NAME_DESC; sort <= MainActivity.SORT_BY_SIZE_ASC; sort++) {
            activity.default_sort = sort;
            // Sets the order field directly and reloads the same folder, without going through the
            // sort dialog.
            activity.update(folder.getPath(), false);
            App.waitForLoad(activity);
            assertEquals("order " + sort, orders.get(sort), names(activity));
        }
    }

    @Test
    public void listsLeaveOutNomediaCopiesAndFoldersWithSubfoldersOnlyForVoiceNotes() throws IOException {
        File received = new File(storage.getRoot(), MainActivity.RECEIVED_WHATSAPP_PATH);
        File voiceNotes = new File(storage.getRoot(), MainActivity.VOICE_NOTES_PATH);
        for (File folder : Arrays.asList(received, voiceNotes)) {
            // Both folders get the same mix: a .nomedia file, names ending in .1 plus an extension
            // (in either case), and a subfolder holding one normal file and one such copy.
            file(folder, ".nomedia", 0, 1000);
            file(folder, "copy.1.AAC", 10, 1000);
            file(new File(folder, "sub"), "deep.mp3", 10, 2000);
            file(new File(folder, "sub"), "deep.1.aac", 10, 2000);
            file(folder, "top.mp3", 10, 1000);
        }
        MainActivity activity = App.launch(storage.getRoot());
        // The voice-notes list takes sub/deep.mp3 from the subfolder, and the newer time (2000)
        // puts it first. The .nomedia file and the .1 copies are left out.
        assertEquals(Arrays.asList("deep.mp3", "top.mp3"), names(activity));

        select(activity, R.id.go_whatsapp);
        // The WhatsApp list does not reach into subfolders, so only top.mp3 remains.
        assertEquals(Arrays.asList("top.mp3"), names(activity));
    }

    @Test
    public void renamingOntoATakenNameOffersTheFirstFreeNumberedName() throws IOException {
        File folder = new File(storage.getRoot(), MainActivity.RECEIVED_WHATSAPP_PATH);
        File sound = file(folder, "a.mp3", 10, 3000);
        file(folder, "b.mp3", 10, 2000);
        // Both b.mp3 and b-2.mp3 exist, so the first free numbered name is b-3.
        file(folder, "b-2.mp3", 10, 1000);
        MainActivity activity = App.launch(storage.getRoot());
        select(activity, R.id.go_whatsapp);

        Dialog dialog = openEditDialog(activity, 0);
        EditText name = (EditText) dialog.findViewById(R.id.namefield);
        name.setText("b");
        dialog.findViewById(R.id.save).performClick();

        // The rename is refused with a toast, and the field is filled with the suggestion instead.
        assertEquals("File b.mp3 already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals("b-3", name.getText().toString());
        assertTrue(sound.exists() && dialog.isShowing());
        // The folder still holds the three original files, and a.mp3 keeps its name.
        assertEquals(3, folder.list().length);
    }
}
