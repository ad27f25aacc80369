/*
 * Lists audio files from fixed folders under the external storage root and wires them to a player,
 * a navigation drawer and playback controls. Each folder change goes through update(), which
 * resets the views and the fields for the current folder, then updateFilesInThread() scans that
 * folder on a background thread, sorts the files by default_sort and fills a fresh list. The
 * result is posted to mainHandler, whose runnable calls finishUpdate() to bind a new adapter and
 * then shows the list or an empty-folder message. Scanning starts only once both storage
 * permissions are granted.
 */
package co.evdavik.soundexplorer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import co.evdavik.soundexplorer.tools.ListClickListener;
import co.evdavik.soundexplorer.tools.ListItem;
import co.evdavik.soundexplorer.tools.MyAdapter;
import co.evdavik.soundexplorer.tools.SortButton;
import co.evdavik.soundexplorer.tools.SoundPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * Folder suffixes appended to the external storage root held in path, e.g. path +
     * VOICE_NOTES_PATH gives the voice-notes folder.
     */
    public static final String VOICE_NOTES_PATH = "/WhatsApp/Media/WhatsApp Voice Notes/";
    public static final String RECEIVED_WHATSAPP_PATH = "/WhatsApp/Media/WhatsApp Audio/";
    public static final String SENT_WHATSAPP_PATH = "/WhatsApp/Media/WhatsApp Audio/Sent/";
    public static final String FAVOURITE_PATH = "/SoundsExplorer/Favorites/";

    /**
     * Sort codes compared against default_sort in sortFiles(); a value outside 0–5 matches no
     * branch and leaves the scan order.
     */
    public static final int SORT_BY_NAME_DESC = 0;
    public static final int SORT_BY_NAME_ASC = 1;
    public static final int SORT_BY_DATE_DESC = 2;
    public static final int SORT_BY_DATE_ASC = 3;
    public static final int SORT_BY_SIZE_DESC = 4;
    public static final int SORT_BY_SIZE_ASC = 5;

    /**
     * Toolbar titles set alongside each matching folder load.
     */
    public static final String TITLE_FAVORITES = "Favorites";
    public static final String TITLE_SENT = "Sent WhatsApp Audio";
    public static final String TITLE_RECEIVED = "Received WhatsApp Audio";
    public static final String TITLE_VOICE_NOTES = "All Voice Notes";

    private DrawerLayout drawerLayout;
    private String[] drawerTitles;
    private ListView drawerList;

    private ArrayList<ListItem> files;
    private ListView listView;
    private SoundPlayer soundPlayer;
    private MyAdapter myAdapter;
    private String path;
    private Thread filethread;
    private Handler mainHandler;
    private Runnable runnable;
    private Runnable empty_folder_runnable;

    /**
     * First visible row to restore after the next load; the runnable applies it and resets it to
     * 0, so only a reload started from updateItem() keeps the position.
     */
    private int scroll;
    public String default_path;
    public int default_sort = SORT_BY_DATE_ASC;
    public boolean default_boolean = false;
    /**
     * Last firstVisibleItem seen by the scroll listener, used to tell scrolling down from
     * scrolling up.
     */
    private int scroll_direction_detector = 0;

    private boolean thread_finished = false;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Handler handles the thread's results
        mainHandler = new Handler(getMainLooper());

        //This runnable is in the UI thread
        runnable = new Runnable() {
            @Override
            public void run() {
                // Must come first: finishUpdate() assigns listView, which setSelection() below
                // uses.
                finishUpdate();
                findViewById(R.id.loadingbar).setVisibility(View.INVISIBLE);
                findViewById(R.id.loadingbg).setVisibility(View.INVISIBLE);
                findViewById(R.id.list).setVisibility(View.VISIBLE);
                listView.setSelection(scroll);
                scroll = 0;

                // files stays empty when the folder is missing, unreadable or has no matching
                // files, so this case shows the empty-folder views instead.
                if (files.size() == 0 ) {
                    findViewById(R.id.emptyfolder).setVisibility(View.VISIBLE);
                    findViewById(R.id.folderempty).setVisibility(View.VISIBLE);
                    findViewById(R.id.loadingbar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.loadingbg).setVisibility(View.INVISIBLE);
                }
            }
        };

        /**
         * Set the right stream to control volume with VOLUME keys
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_main);

        soundPlayer = new SoundPlayer(this);
        setAudioClickListeners();

        path = (Environment.getExternalStorageDirectory().getPath());

        // Without both permissions the first scan is deferred to onRequestPermissionsResult().
        if (checkPermissions()) {
            // Voice notes are searched through all subfolders; the other destinations list only
            // the folder itself.
            update(path + VOICE_NOTES_PATH, true);
            ((Toolbar) findViewById(R.id.toolbar)).setTitle(TITLE_VOICE_NOTES);
        } else {
            requestPermissions();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        //Managing navigation drawer options
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // A null tint list keeps each drawer icon's own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Handle navigation view item clicks here.
                int id = menuItem.getItemId();

                // Each folder branch closes the drawer, reloads with its own path and subfolder
                // flag, and retitles the toolbar to match.
                if (id == R.id.go_whatsapp) {
                    drawer.closeDrawers();
                    update(path + RECEIVED_WHATSAPP_PATH, false);
                    ((Toolbar)findViewById(R.id.toolbar)).setTitle(TITLE_RECEIVED);
                }

                if(id == R.id.go_favorites) {
                    drawer.closeDrawers();
                    update(path + FAVOURITE_PATH, false);
                    ((Toolbar)findViewById(R.id.toolbar)).setTitle(TITLE_FAVORITES);
                }

                if (id == R.id.go_whatsapp_sent) {
                    drawer.closeDrawers();
                    update(path + SENT_WHATSAPP_PATH, false);
                    ((Toolbar)findViewById(R.id.toolbar)).setTitle(TITLE_SENT);
                }

                if (id == R.id.go_voicenotes) {
                    drawer.closeDrawers();
                    update(path + VOICE_NOTES_PATH, true);
                    ((Toolbar)findViewById(R.id.toolbar)).setTitle(TITLE_VOICE_NOTES);
                }

                // Info and help open separate activities and leave the current list as it is.
                if (id == R.id.go_info) {
                    Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                    MainActivity.this.startActivity(intent);
                }

                if (id == R.id.go_help) {
                    Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                    MainActivity.this.startActivity(intent);
                }
                // Returning false means the tapped drawer item is not shown as selected.
                return false;
            }
        });

        // Instantiate sort button.
        new SortButton(this);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are not read; the permissions are checked again, and
        // if either is still missing the activity closes.
        if (checkPermissions()) {
            update(path + VOICE_NOTES_PATH, true);
            ((Toolbar) findViewById(R.id.toolbar)).setTitle(TITLE_VOICE_NOTES);
        } else {
            finish();
        }
    }


    /**
     * Starts a reload. The path and flag are stored in public fields so updateItem() can reload
     * the same folder later, and files is replaced by a new list so a result still pending from an
     * older scan fails the identity check in updateFilesInThread() and is dropped.
     */
    public void update(String path, boolean also_subfolders) {

        default_path = path;
        default_boolean = also_subfolders;
        files = new ArrayList<>();

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingbar);
        // MULTIPLY with light grey tints the spinner of the loading bar grey.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFCCCCCC, android.graphics.PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingbg).setVisibility(View.VISIBLE);
        findViewById(R.id.list).setVisibility(View.INVISIBLE);
        findViewById(R.id.emptyfolder).setVisibility(View.INVISIBLE);
        findViewById(R.id.folderempty).setVisibility(View.INVISIBLE);

        thread_finished = false;
        updateFilesInThread();
    }



    /**
     * Builds a new adapter over the current files on each load, and hands the same player, list
     * and adapter to the item click listener.
     */
    public void finishUpdate (){

        listView = (ListView) findViewById(R.id.list);

        //Data, Bindings, Events
        myAdapter = new MyAdapter(this, getApplicationContext(), files);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new ListClickListener(this, soundPlayer, listView, myAdapter));

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Hide / Show SortButton on scroll
                if (scroll_direction_detector < firstVisibleItem) {
                    ((FloatingActionButton) findViewById(R.id.sort_button)).hide();
                } else if (scroll_direction_detector > firstVisibleItem || firstVisibleItem == 0) {
                    ((FloatingActionButton) findViewById(R.id.sort_button)).show();
                }
                scroll_direction_detector = firstVisibleItem;
            }
        });
    }

    /**
     * Updates the filelist in another thread.
     * When finished, it updates the UI
     * The handler handles the results in the UI thread.
     */
    public void updateFilesInThread() {
        // Taken here, as update() sets them, so a later update() can't change what this pass
        // loads or fills; each pass also keeps its own file and filelist.
        final String default_path = this.default_path;
        final boolean default_boolean = this.default_boolean;
        final ArrayList<ListItem> load_files = files;
        Thread filethread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ListItem> files = load_files;
                // Set here and at the end of the scan; nothing in this file reads it.
                thread_finished = false;
                File file = new File(default_path);
                // A missing folder skips the scan entirely, leaving the list empty.
                if(file.exists()) {
                    ArrayList<File> filelist = new ArrayList<>();
                    if (!default_boolean) {

                        File[] flist = file.listFiles();
                        // null when the folder can't be listed; it then shows as empty.
                        if (flist == null) flist = new File[0];
                        for (File f : flist) {
                            // Skips .nomedia and any name containing ".1.aac" in any letter case,
                            // e.g. "Note.1.AAC" is lowercased and left out.
                            if (f.isFile() && !Objects.equals(f.getName(),".nomedia")) {
                                if (!f.getName().toLowerCase().contains(".1.aac")) {
                                    filelist.add(f);
                                }
                            }
                        }
                    } else {
                        // Recursive variant that fills filelist through every subfolder with the
                        // same filter.
                        listAllFiles(default_path, filelist);
                    }
                    // Sorted by the current default_sort, read at scan time rather than taken with
                    // the other values above.
                    sortFiles(filelist);

                    if(filelist.size() != 0) {
                        if (files == null) {

                            files = new ArrayList<>();
                        } else {
                            // Clearing keeps the same list object that the check in the posted
                            // runnable compares against.
                            files.clear();
                        }


                        try {
                            for (File f : filelist) {
                                if (!f.isDirectory()) {
                                    files.add(new ListItem(f.getName(), f.getPath(), f.isDirectory(), f.lastModified()));
                                }
                            }
                        } catch (RuntimeException e) {
                            // A runtime error stops adding at that file; the items added so far
                            // are still shown.
                            System.out.println(e);

                        }
                    }
                }
                thread_finished = true;
                // Views may only be touched on the main thread, so the result is handed to
                // mainHandler rather than applied here, unless a later update() has replaced it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this.files == load_files) runnable.run();
                    }
                });
            }
        });
        filethread.start();
    }

    /**
     * Removes the tapped row's entry and refreshes the adapter. If the row is not in the list, its
     * position is -1 and remove() throws; the exception is printed and the list stays as it was.
     */
    public void deleteItem(View row) {
        try {
            files.remove(listView.getPositionForView(row));
            myAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void updateItem(View row, String new_name, String new_path) {
            // The position is restored by the runnable after the folder is rescanned in full.
            scroll = listView.getFirstVisiblePosition();
            update(default_path, default_boolean);
    }

    public void setAudioClickListeners () {

        ImageView playpause = (ImageView)findViewById(R.id.playpause);
        playpause.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles playback from the player's current state.
                if (!soundPlayer.isPlaying()) {
                    soundPlayer.play();
                }else {
                    soundPlayer.pause();
                }
            }
        });

        SeekBar seekBar = (SeekBar)findViewById(R.id.trackbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Passes the bar position as a fraction, e.g. progress 30 of max 100 gives 0.3;
                // this fires on every change, whether from the user or from code.
                soundPlayer.setSeconds((float) seekBar.getProgress() / seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking uses the same fraction but only when the user releases the thumb.
                soundPlayer.setTrackPosition((float) seekBar.getProgress() / seekBar.getMax());
            }});

    }

    /**
     * Both read and write access must be granted; either one missing returns false.
     */
    public boolean checkPermissions () {
        String permission1 = "android.permission.WRITE_EXTERNAL_STORAGE";
        String permission2 = "android.permission.READ_EXTERNAL_STORAGE";
        int res1 = this.checkCallingOrSelfPermission(permission1);
        int res2 = this.checkCallingOrSelfPermission(permission2);
        return (res1 == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermissions () {
        String permission1 = "android.permission.READ_EXTERNAL_STORAGE";
        String permission2 = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Request code 1 is not checked when the result arrives.
        requestPermissions(new String[] { permission1, permission2 }, 1);

    }

    private void changeSort(int new_sort) {
        default_sort = new_sort;
    }

    /**
     * At most one branch matches default_sort. String compareTo is case-sensitive, so uppercase
     * names sort before lowercase ones; the default SORT_BY_DATE_ASC puts the newest file first.
     */
    private void sortFiles(ArrayList<File> filelist) {

        if(default_sort == SORT_BY_DATE_DESC) {
            Collections.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                   // Orders by last-modified time with the oldest file first.
                   return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });
        }
        if (default_sort == SORT_BY_DATE_ASC) {
            Collections.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Orders with the newest file first.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
        }
        if(default_sort == SORT_BY_NAME_DESC) {
            Collections.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Orders names A to Z.
                    return f1.getName().compareTo(f2.getName());
                }
            });
        }
        if (default_sort == SORT_BY_NAME_ASC) {
            Collections.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Orders names Z to A.
                    return f2.getName().compareTo(f1.getName());
                }
            });
        }

        if(default_sort == SORT_BY_SIZE_DESC) {
            Collections.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Orders with the smallest file first.
                    return Long.valueOf(f1.length()).compareTo(f2.length());
                }
            });
        }
        if (default_sort == SORT_BY_SIZE_ASC) {
            Collections.sort(filelist, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Orders with the largest file first.
                    return Long.valueOf(f2.length()).compareTo(f1.length());
                }
            });
        }
    }


    /**
     * Depth-first walk that appends matching files into the caller's list, so files from all
     * levels end up in one list to be sorted together.
     */
    public void listAllFiles(String directoryName, ArrayList<File> files) {
        File directory = new File(directoryName);
        File[] fList = directory.listFiles();
        // null when the folder can't be listed; its files are then left out.
        if (fList == null) return;

        for (File file : fList) {
            if (file.isFile() && !Objects.equals(file.getName(),".nomedia")) {
                if (!file.getName().toLowerCase().contains(".1.aac")) {
                    files.add(file);
                }
            } else if (file.isDirectory()) {
                listAllFiles(file.getAbsolutePath(), files);
            }
        }
    }
}
