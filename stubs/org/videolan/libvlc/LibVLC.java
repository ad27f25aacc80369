/*
 * Stand-in for LibVLC, which plays through native Android libraries that don't load on the JVM.
 * Only what SoundPlayer calls.
 */
package org.videolan.libvlc;

public class LibVLC {
}
