/*
 * Wraps a LibVLC player around the activity's play/pause icon, time text and seek bar. setTrack
 * loads a file and shows its name. play resumes from the seek bar's share of the track, and
 * position events keep the time text and bar in step on a scale of 0 to 10000. At the end of a
 * track the same file is reloaded and paused, ready to start over.
 */
package co.evdavik.soundexplorer.tools;

import android.support.v4.media.session.MediaSessionCompat;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.evdavik.soundexplorer.MainActivity;
import co.evdavik.soundexplorer.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class SoundPlayer{
    private SimpleDateFormat dformat;
    private TextView trackseconds;
    private LibVLC lib;
    private Media media;
    private SeekBar trackbar;
    private ImageView playbutton;
    private MainActivity mainActivity;
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    private String track_path;
    private String lenght;

    public SoundPlayer(final MainActivity mainActivity){
        this.mainActivity = mainActivity;
        playbutton = (ImageView) mainActivity.findViewById(R.id.playpause);
        trackseconds = (TextView) mainActivity.findViewById(R.id.trackseconds);
        trackbar = (SeekBar) mainActivity.findViewById(R.id.trackbar);

        // These local objects exist only to build the MediaPlayer. The media field stays unset
        // until setTrack, and setMedia(null) at the end keeps play from starting anything before a
        // track is chosen.
        LibVLC lib = new LibVLC();
        Media media = new Media(lib, "/path/");
        mediaPlayer = new MediaPlayer(media);
        dformat = new SimpleDateFormat("m:ss");
        // Lengths, not times of day, so no zone offset is added.
        dformat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                if (event.type == MediaPlayer.Event.PositionChanged) {
                    // Hours are shown only for tracks of an hour or more: 3900000 ms gives "1:05:00".
                    dformat.applyPattern(getTrackLenght() < 3600000 ? "m:ss" : "H:mm:ss");
                    trackseconds.setText(dformat.format(getPosition()) + " - " + dformat.format(getTrackLenght()));
                    // Position over length, times 10000: 30000 ms of 120000 ms sets progress 2500.
                    trackbar.setProgress((int) ((float)getPosition() / (float)getTrackLenght()*10000));
                }
                if (event.type == MediaPlayer.Event.EndReached) {
                    trackbar.setProgress(trackbar.getMax());
                    // setTrack reloads the file and puts the bar back at 1, and pause switches the
                    // icon to play, so the next play starts near the beginning.
                    setTrack(track_path);
                    pause();
                }
            }
        });

        mediaPlayer.setMedia(null);
    }

    public void setTrack(String path){
        track_path = path;
        // The old track is stopped before a fresh LibVLC and Media replace it.
        mediaPlayer.stop();
        LibVLC lib = new LibVLC();
        media = new Media(lib, path);
        mediaPlayer.setMedia(media);
        // play turns this progress into a start position of progress divided by the bar's max, so
        // 1 means very near the start.
        trackbar.setProgress(1);

        TextView title = (TextView) mainActivity.findViewById(R.id.tracktitle);
        // Shows the file name without folder or extension; a name with no dot is shown whole.
        String name = path.substring(path.lastIndexOf("/") + 1);
        title.setText(name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name);
    }

    public void setTrackPosition(float pos){
        // pos is a 0 to 1 share of the track length, not a time.
        mediaPlayer.setPosition(pos);
    }

    public boolean isPlaying(){
        return mediaPlayer.isPlaying();
    }

    public void pause(){
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
        // The icon changes even when nothing was playing, so it always shows play after this call.
        playbutton.setImageResource(R.drawable.playbtn);
    }

    public void play(){
        // Does nothing until setTrack has given the player a media.
        if (this.mediaPlayer.getMedia() != null) {
            this.mediaPlayer.play();
            // A bar left at its max after a finished track would resume at the very end, so
            // playback restarts from 1.
            if(trackbar.getProgress()==trackbar.getMax()){
                trackbar.setProgress(1);
            }
            setTrackPosition((float) trackbar.getProgress()/trackbar.getMax());
            playbutton.setImageResource(R.drawable.pausebtn);
        }
    }

    public long getTrackLenght(){
        // Length in milliseconds, the unit the time text formats.
        return media.getDuration();
    }

    public long getPosition(){
        // Current playback time in milliseconds.
        return this.mediaPlayer.getTime();
    }

    public void setSeconds(float fraction){
        // fraction is a 0 to 1 share of the length: 0.25 of 200000 ms shows "0:50".
        this.trackseconds.setText(dformat.format(getTrackLenght() * fraction) + " - " + dformat.format(getTrackLenght()));
    }

}
