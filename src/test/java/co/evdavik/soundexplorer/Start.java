package co.evdavik.soundexplorer;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric is its Android host. Opens MainActivity as a user does, with both
 * storage permissions granted and storage set to the folder that -Dstorage names, then prints the
 * toolbar's title and each listed row. The default test command doesn't run it; the README's does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = App.launch(new File(System.getProperty("storage", "storage")));
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        if (adapter.getCount() == 0) {
            System.out.println(((TextView) activity.findViewById(R.id.folderempty)).getText());
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.text)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.info)).getText());
        }
    }
}
