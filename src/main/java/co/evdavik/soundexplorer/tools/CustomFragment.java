/*
 * Handles the menu button on each row of the sound list. A tap reads the row's name, modified text
 * and path, then opens an edit dialog whose buttons rename the file, delete it, copy it to the
 * Favorites folder or share it. The activity must be handed over through giveMainActivity before
 * any click, because every toast, dialog and list update goes through it. Rename goes through
 * moveFile, which either renames on disk and calls updateItem, or fills the name field with a free
 * suggestion. Delete asks for confirmation before deleteFile and deleteItem run, and the Favorites
 * copy uses copyFile.
 */
package co.evdavik.soundexplorer.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.evdavik.soundexplorer.MainActivity;
import co.evdavik.soundexplorer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class CustomFragment extends ListFragment implements View.OnClickListener {
    /**
     * Set by giveMainActivity. Each dialog, toast and list change needs it, so it must be set
     * before the first click.
     */
    private MainActivity mainActivity;
    /**
     * Root of external storage. The Favorites folder is built as base_path +
     * "/SoundsExplorer/Favorites/".
     */
    private String base_path  = Environment.getExternalStorageDirectory().getPath();

    public void giveMainActivity (MainActivity ma){
        mainActivity = ma;
    }

    @Override
    public void onClick(final View view) {
        // Posting queues the work to run later on the UI thread, after the current click has been
        // handled.
        view.post(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void run() {
                // The clicked button sits directly inside the row layout, so its parent holds the
                // text, info and filepath views that MyAdapter filled for this position.
                RelativeLayout row = (RelativeLayout) view.getParent();
                view.startAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.image_click));
                TextView tv = (TextView) row.findViewById(R.id.text);
                TextView tv2 = (TextView) row.findViewById(R.id.info);
                TextView tv3 = (TextView) row.findViewById(R.id.filepath);
                showPopup((String)tv.getText(), (String)tv2.getText(), (String)tv3.getText(), row);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showPopup(final String name, String info, final String path, final View row) {
        final Dialog dialog = new Dialog(mainActivity);

        dialog.setContentView(R.layout.edit_popup);

        final EditText et = (EditText) dialog.findViewById(R.id.namefield);
        // The name is split at its last dot, so "song.mp3" is edited as "song" and end keeps
        // ".mp3"; a name with no dot is edited whole, with an empty end.
        et.setText(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);

        final String end = name.contains(".") ? name.substring(name.lastIndexOf('.'), name.length()) : "";

        // The Move button is hidden when the path is exactly the Favorites copy of this name,
        // meaning the file already lives in Favorites.
        if (Objects.equals(path, base_path + "/SoundsExplorer/Favorites/" + name)) {
            Button move = (Button) dialog.findViewById(R.id.move);
            move.setVisibility(View.GONE);
        }

        TextView tv = (TextView) dialog.findViewById(R.id.popupinfo);
        tv.setText("Modified: " + info);

        TextView tv2 = (TextView) dialog.findViewById(R.id.popuppath);
        tv2.setText(path);

        // Cancel only closes the dialog and changes nothing on disk.
        View.OnClickListener cancellistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(cancellistener);

        // The local listener classes capture name, path, end and dialog from showPopup and keep
        // their own row, so each dialog acts on the row it was opened from.
        class DeleteListener implements View.OnClickListener {

            private View row;

            public DeleteListener(View row) {
                this.row = row;
            }

            @Override
            public void onClick(View v) {
                // Delete needs a second confirmation. Either answer closes both the confirmation
                // and the edit dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface this_dialog, int which) {
                        switch(which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // deleteItem runs only after the file is really gone, so the list
                                // never drops a row whose file remains.
                                if (deleteFile(path)) {
                                    Toast.makeText(mainActivity, "File " + name + " deleted succesfully.", Toast.LENGTH_SHORT).show();
                                    mainActivity.deleteItem(row);
                                } else {
                                    Toast.makeText(mainActivity, "Something went wrong. File not deleted.", Toast.LENGTH_LONG).show();
                                }
                                this_dialog.dismiss();
                                dialog.dismiss();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                this_dialog.dismiss();
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage("Are you sure you want to permanently delete this file? \n \n" + path)
                        .setPositiveButton("Delete", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();

            }
        }
        Button delete = (Button) dialog.findViewById(R.id.delete);
        delete.setOnClickListener(new DeleteListener(row));

        class SaveListener implements View.OnClickListener {

            private View row;

            public SaveListener(View row) {
                this.row = row;
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                EditText et = (EditText) dialog.findViewById(R.id.namefield);
                String new_name = String.valueOf(et.getText());
                try {
                    // Whatever the user typed after a last dot is replaced by the original
                    // extension: "mix.final" with end ".mp3" becomes "mix.mp3". With no dot,
                    // lastIndexOf gives -1, substring throws, and the catch appends end, so "mix"
                    // becomes "mix.mp3".
                    new_name = new_name.substring(0, new_name.lastIndexOf(".")) + end;
                } catch (Exception e) {
                    new_name = new_name + end;
                }
                // The new name stays in the file's current folder: "/a/b/song.mp3" saved as
                // "beat.mp3" gives "/a/b/beat.mp3".
                String new_path = path.substring(0, path.lastIndexOf('/')) + "/" + new_name;
                // On failure the dialog stays open, so the user can edit the suggested name that
                // moveFile may have placed in the field.
                if (moveFile(path, new_path, row, dialog)) {
                    dialog.dismiss();
                    Toast.makeText(mainActivity, "File " + new_name + " renamed succesfully.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        Button save = (Button) dialog.findViewById(R.id.save);
        save.setOnClickListener(new SaveListener(row));

        class MoveListener implements View.OnClickListener {

            private View row;

            public MoveListener(View row) {
                this.row = row;
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                String file_name = (String) ((TextView) this.row.findViewById(R.id.text)).getText();
                String path = (String) ((TextView) this.row.findViewById(R.id.filepath)).getText();
                // A file directly inside base_path + "/SoundsExplorer/Favorites/" cuts down to
                // that folder with a trailing slash and matches, so the click then does nothing
                // and shows no toast.
                if (!Objects.equals(path.substring(0, path.lastIndexOf("/")) + "/", base_path + "/SoundsExplorer/Favorites/")) {
                    String new_path = base_path + "/SoundsExplorer/Favorites/" + file_name;
                    File from = new File(path);
                    File to = new File(new_path);
                    // Creates the Favorites folder on first use; without it, copyFile's
                    // createNewFile would throw.
                    to.getParentFile().mkdirs();
                    try {
                        // The source file stays where it is. A false result means a file of that
                        // name is already in Favorites and copyFile has shown its own toast, so
                        // the dialog stays open.
                        if (copyFile(from, to)) {
                            Toast.makeText(mainActivity, "File " + from.getName() + " copied succesfully to favourites!", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    } catch (IOException e) {
                        // By this point, any partial copy made inside copyFile's try block has
                        // been deleted.
                        Toast.makeText(mainActivity, "Something went wrong :(", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        Button move = (Button) dialog.findViewById(R.id.move);
        move.setOnClickListener(new MoveListener(row));

        class ShareListener implements View.OnClickListener {

            private View row;

            public ShareListener(View row) {
                this.row = row;
            }

            @Override
            public void onClick(View v) {
                mainActivity.getPackageManager();
                String path = (String) ((TextView) this.row.findViewById(R.id.filepath)).getText();
                // A content URI from the app's FileProvider, which the receiving app may read.
                Uri uri = FileProvider.getUriForFile(mainActivity, "co.evdavik.soundexplorer.fileprovider", new File(path));
                // ACTION_SEND with an audio MIME type and the read grant lets the chosen app open
                // the file through the URI. The chooser lets the user pick the target app each
                // time.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                mainActivity.startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
            }
        }
        Button share = (Button) dialog.findViewById(R.id.share);
        share.setOnClickListener(new ShareListener(row));

        dialog.show();
    }

    /**
     * Returns File.delete's result, which is false when the file is missing or cannot be removed;
     * no exception is thrown.
     */
    public boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean moveFile(String old_path, String new_path, View row, Dialog dialog) {
        EditText et = (EditText) dialog.findViewById(R.id.namefield);
        File from = new File(old_path);
        File to = new File(new_path);
        String new_name = new_path.substring(new_path.lastIndexOf("/") + 1);
        // old_name keeps its leading "/". This does not affect end, since only the text from the
        // last dot is used.
        String old_name = old_path.substring(old_path.lastIndexOf("/"));
        String end = old_name.contains(".") ? old_name.substring(old_name.lastIndexOf('.'), old_name.length()) : "";

        // Saving the same name makes old_path equal new_path, so an existing target is not treated
        // as a clash and the code goes on to renameTo.
        if (to.exists() && !Objects.equals(old_path, new_path)) {
            Toast.makeText(mainActivity, "File " + new_name + " already exists.", Toast.LENGTH_SHORT).show();
            String path = new_path.substring(0, new_path.lastIndexOf('/')) + "/";

            // Suggest the first free "name-N" variant in the name field
            int count = 2;
            String better_name;

            // Example: with "beat.mp3" taken, this tries "beat-2.mp3". If the user submits
            // "beat-2.mp3" and it is taken too, the number after the last "-" is replaced, giving
            // "beat-3.mp3"; "my-beat.mp3" gives "my-beat-2.mp3".
            while (true) {
                better_name = new_name.contains(".") ? new_name.substring(0, new_name.lastIndexOf(".")) : new_name;
                try {
                    Integer.parseInt(better_name.substring(new_name.lastIndexOf("-") + 1));
                    better_name = better_name.substring(0, new_name.lastIndexOf("-")) + "-" + count + end;
                } catch (Exception e) {
                    better_name = better_name + "-" + count + end;
                }
                File to2 = new File(path + better_name);
                // A candidate equal to the file's own current path also ends the loop, since it
                // does not clash with anything.
                if (!to2.exists() || Objects.equals(old_path, path + better_name)) break;
                count = count + 1;
                System.out.println(count);
            }
            // Only the base name goes into the field; SaveListener adds the extension back on the
            // next Save.
            et.setText(better_name.contains(".") ? better_name.substring(0, better_name.lastIndexOf(".")) : better_name);
            return false;
        } else if (from.renameTo(to)) {
            mainActivity.updateItem(row, new_name, new_path);
            return true;

        } else {
            Toast.makeText(mainActivity, "Something went wrong :(", Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    /**
     * Returns false with a toast if destFile exists. Otherwise it creates the file and copies the
     * whole source in one transferFrom from position 0. IOExceptions reach the caller after the
     * unfinished copy is deleted and both channels are closed, and a normal return is always true.
     */
    public Boolean copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        } else {
            Toast.makeText(mainActivity, "File " + destFile.getName() + " already exists in Favorites.", Toast.LENGTH_SHORT).show();
            return false;
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } catch (IOException e) {
            destFile.delete();
            throw e;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }

        return true;
    }
}
