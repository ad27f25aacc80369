/*
 * Stand-in for LibVLC's Media: a file to play, with its length read where Java can read its format.
 */
package org.videolan.libvlc;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class Media {
    private final long duration;

    public Media(LibVLC libVLC, String path) {
        duration = readDuration(path);
    }

    /**
     * The length in milliseconds, or -1 where Java can't read the file's format, as LibVLC gives
     * before a media is parsed.
     */
    public long getDuration() {
        return duration;
    }

    private static long readDuration(String path) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path));
            float frameRate = format.getFormat().getFrameRate();
            if (format.getFrameLength() < 0 || frameRate <= 0) {
                return -1;
            }
            return (long) (format.getFrameLength() * 1000L / frameRate);
        } catch (Exception e) {
            return -1;
        }
    }
}
