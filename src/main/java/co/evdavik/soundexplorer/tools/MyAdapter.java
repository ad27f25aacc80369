/*
 * Feeds ListItem data to the ListView: each row shows the name, an icon, the modified time and the
 * path, and its menu button is wired to one shared CustomFragment. Selection lives in the items
 * themselves, so setSelected followed by a data-changed notification moves the play icon to the
 * chosen row. Rows are recycled, so getView resets every field for the current position.
 */
package co.evdavik.soundexplorer.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.evdavik.soundexplorer.MainActivity;
import co.evdavik.soundexplorer.R;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {

    Context context;
    ArrayList<ListItem> data;
    private CustomFragment mFragment;
    /**
     * Static, so each new adapter replaces the inflater used by all instances.
     */
    private static LayoutInflater inflater=null;
    private MainActivity mainActivity;
    public MyAdapter(MainActivity mainActivity, Context context, ArrayList<ListItem> data) {
        this.context = context;
        this.data = data;
        this.mainActivity = mainActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Here the fragment acts only as a click listener. It is given the activity so that its
        // dialogs and list updates work.
        mFragment = new CustomFragment();
        mFragment.giveMainActivity(mainActivity);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids shift when items are inserted or removed.
        return i;
    }

    /**
     * Leaves exactly one item selected. An index outside the list throws after all flags have been
     * cleared.
     */
    public void setSelected(int i){
        for(int a=0;a<data.size();a++){
            data.get(a).setSelected(false);
        }
        data.get(i).setSelected(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            convertView = inflater.inflate(R.layout.row, null);
        }

        TextView text = (TextView) convertView.findViewById(R.id.text);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);

        text.setText(data.get(position).getName());

        // Icon rule: a selected item shows the play button, any other folder shows the folder
        // icon, and any other file shows the disk icon. The icon is set on every bind because a
        // recycled view keeps its last one.
        if (data.get(position).isDir()) {
            image.setImageResource(R.drawable.folder);
        }else{
            image.setImageResource(R.drawable.disk);
        }

        if (data.get(position).isSelected()){
            image.setImageResource(R.drawable.playbtn);
        }else if (!data.get(position).isDir()){
            image.setImageResource(R.drawable.disk);
        }

        TextView text2 = (TextView) convertView.findViewById(R.id.info);
        text2.setText(data.get(position).lastModified());

        TextView text3 = (TextView) convertView.findViewById(R.id.filepath);
        // The path goes into a row view that CustomFragment and ListClickListener read back to
        // find the file.
        text3.setText(data.get(position).getPath());

        View button = convertView.findViewById(R.id.popupbtn);
        button.setOnClickListener(mFragment);

        return convertView;
    }
    public void notifyDataChanges() {
        this.notifyDataSetChanged();
    }
}
