/*
 * Starts playback when a list row is tapped. The row's filepath text is loaded into the
 * SoundPlayer and played. That position then becomes the only selected item, so the adapter
 * redraws its icon as a play button.
 */
package co.evdavik.soundexplorer.tools;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.evdavik.soundexplorer.MainActivity;
import co.evdavik.soundexplorer.R;

public class ListClickListener implements AdapterView.OnItemClickListener {
    private MainActivity mainActivity;
    private SoundPlayer soundPlayer;
    private MyAdapter myAdapter;
    private ListView listView;

    public ListClickListener(MainActivity mainActivity, SoundPlayer soundPlayer, ListView listView, MyAdapter myAdapter){
        this.mainActivity = mainActivity;
        this.listView = listView;
        this.soundPlayer = soundPlayer;
        this.myAdapter = myAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        TextView tv3 = (TextView) view.findViewById(R.id.filepath);
        soundPlayer.setTrack(String.valueOf(tv3.getText()));
        soundPlayer.play();
        // setSelected clears every other item first, and notifyDataSetChanged makes the visible
        // rows rebind with the new icons.
        myAdapter.setSelected(i);
        myAdapter.notifyDataSetChanged();
    }
}
