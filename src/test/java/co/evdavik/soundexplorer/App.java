package co.evdavik.soundexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as a user opens it, on a storage folder of the caller's. */
final class App {

    private App() {
    }

    static void setStorage(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
    }

    static void grantStoragePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Launches MainActivity with both permissions granted and waits for its first load. */
    static MainActivity launch(File storage) {
        setStorage(storage);
        grantStoragePermissions();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForLoad(activity);
        return activity;
    }

    /** The list loads on a worker thread and lands through the main looper: runs it until done. */
    static void waitForLoad(MainActivity activity) {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.findViewById(R.id.loadingbar).getVisibility() != View.VISIBLE) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("the list did not load");
    }
}
