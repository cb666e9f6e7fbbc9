/*
 * Holds a playlist's id, name, metadata and four track arrays, with two helpers around it.
 * PlaylistLoader writes it to a private app file and reads it back: an 8-byte header, a long save
 * time, six strings, then four counted string arrays, each string preceded by a presence boolean.
 * Reading needs open first, then read; a cancel is checked between fields and array entries.
 * PlaylistExpander collects tracks through addTracks and copies them into a new Playlist in build.
 * Both helpers expose their progress through started and finished flags read by isPending and
 * isRunning.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: its id, name and metadata, and four parallel track arrays. PlaylistLoader reads and
 * writes it as a file in the app's files folder; PlaylistExpander builds one from added tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String folder;
    public String album;
    public String artist;
    public String genre;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /** The first bytes of every playlist file. */
    private static final byte[] HEADER = {'P', 'L', 'A', 'Y', 'L', 'I', 'S', 'T'};

    /**
     * Reads a playlist file (open, then read) or saves a playlist. A file starts with the header,
     * then the time it was saved (timestamp), then the playlist.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Volatile so that another thread can set CANCEL while a read runs; it is checked at open,
         * before each array, between array entries and at the end of read.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * Set only by open, from the long that save wrote with System.currentTimeMillis().
         */
        public long timestamp;

        /**
         * Used only by save, so save needs a loader made with a playlist; the no-argument
         * constructor leaves it null.
         */
        private final Playlist playlist;
        private DataInputStream input;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header and the timestamp. A missing file throws FileNotFoundException; a file
         * that does not start as a playlist's makes isFailed() true.
         */
        public void open(Context context, String filename) throws IOException {
            // Set before the cancel check, so a loader cancelled before opening reports neither
            // pending nor running.
            started = true;
            if (isCancelled()) {
                finished = true;
                return;
            }
            input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                byte[] header = new byte[HEADER.length];
                input.readFully(header);
                // The timestamp is still read after a header mismatch; a file too short for header
                // or timestamp throws EOFException and is marked failed the same way.
                failed = !Arrays.equals(header, HEADER);
                timestamp = input.readLong();
            } catch (EOFException e) {
                failed = true;
            }
            // A failed open closes the stream, so read may only follow an open that neither failed
            // nor was cancelled.
            if (failed) {
                finish();
            }
        }

        /** Reads the playlist after open; a cancel stops it and gives null. */
        public Playlist read(Context context) throws IOException {
            try {
                Playlist read = new Playlist();
                read.id = readString(input);
                read.name = readString(input);
                read.folder = readString(input);
                read.album = readString(input);
                read.artist = readString(input);
                read.genre = readString(input);
                read.files = readStrings(input);
                read.titles = readStrings(input);
                read.descriptions = readStrings(input);
                read.trackTypes = readStrings(input);
                // A cancel during reading can leave arrays null or partly filled, so the half-read
                // playlist is dropped and null returned.
                return isCancelled() ? null : read;
            } finally {
                // Runs on success, cancel or exception alike, closing the stream; a loader reads
                // its file once.
                finish();
            }
        }

        /** Writes the header, the current time and the playlist this loader was made with. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                output.write(HEADER);
                output.writeLong(System.currentTimeMillis());
                writeString(output, playlist.id);
                writeString(output, playlist.name);
                writeString(output, playlist.folder);
                writeString(output, playlist.album);
                writeString(output, playlist.artist);
                writeString(output, playlist.genre);
                writeStrings(output, playlist.files);
                writeStrings(output, playlist.titles);
                writeStrings(output, playlist.descriptions);
                writeStrings(output, playlist.trackTypes);
            } finally {
                output.close();
                // Finished is set even when a write throws, after the stream is closed.
                finished = true;
            }
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        private void finish() throws IOException {
            finished = true;
            if (input != null) {
                input.close();
                input = null;
            }
        }

        private String[] readStrings(DataInputStream in) throws IOException {
            if (isCancelled()) {
                return null;
            }
            String[] strings = new String[in.readInt()];
            // A cancel stops the loop early and leaves the remaining entries null; read then
            // discards the result.
            for (int i = 0; (i < strings.length) && !isCancelled(); i++) {
                strings[i] = readString(in);
            }
            return strings;
        }

        private static String readString(DataInputStream in) throws IOException {
            // Mirrors writeString: false means null, true is followed by writeUTF's
            // length-prefixed modified UTF-8, so null strings come back as null.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
            if (strings == null) {
                // A null array is written with count 0, so it reads back as an empty array rather
                // than null.
                strings = new String[0];
            }
            out.writeInt(strings.length);
            for (String string : strings) {
                writeString(out, string);
            }
        }

        private static void writeString(DataOutputStream out, String string) throws IOException {
            out.writeBoolean(string != null);
            if (string != null) {
                out.writeUTF(string);
            }
        }
    }

    /**
     * Builds a playlist with an id, a name and metadata, from the tracks it holds (none counts as
     * empty) and those that addTracks appends.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public String album;
        public String artist;
        public String genre;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Each of the four arrays grows on its own; for example 2 files plus 3 added files gives
         * 5, and a null argument adds nothing to its array.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /** Gives no playlist once cancelled. */
        public Playlist build() {
            // Marks the expander both started and finished, so isRunning is true only between the
            // first addTracks and build.
            started = true;
            finished = true;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            // Appending nothing yields a new array, so the playlist shares no array with the
            // expander, and a never-filled array becomes empty.
            playlist.files = append(files, null);
            playlist.titles = append(titles, null);
            playlist.descriptions = append(descriptions, null);
            playlist.trackTypes = append(trackTypes, null);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * Always returns a new array; for {"a","b"} and {"c"}, copyOf gives {"a","b",null} and
         * arraycopy fills index 2 to give {"a","b","c"}.
         */
        private static String[] append(String[] tracks, String[] added) {
            String[] first = (tracks != null) ? tracks : new String[0];
            String[] second = (added != null) ? added : new String[0];
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }
}
