package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, play order and modes. The activity and the audio
 * service share one Playlist object while the service plays it.
 */
final class Playlist {

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum Type {
        AUTOMATIC
    }

    /**
     * MANUAL is a step the user asked for; AUTOMATIC follows the end of a track.
     */
    enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The assets folder that holds the playlist's bundled tracks.
     */
    static final String AUDIO_FOLDER = "audio";

    String id;
    String name;
    String audioFolder = AUDIO_FOLDER;
    String source;
    int version;
    int trackCount;
    long timestamp;
    Type type = Type.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    List<AudioItem> items;
    List<Integer> shuffleOrder;
    AudioService.State state = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes over the playlist a file task has loaded.
     */
    Playlist(FileTask fileTask, Context context) {
        Playlist loaded = fileTask.playlist;
        id = loaded.id;
        name = loaded.name;
        audioFolder = loaded.audioFolder;
        source = loaded.source;
        version = loaded.version;
        trackCount = loaded.trackCount;
        timestamp = loaded.timestamp;
        type = loaded.type;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        state = loaded.state;
        currentIndex = loaded.currentIndex;
    }

    /**
     * The app's playlist is handled as a file: loaded from it, or expanded from the track arrays
     * into it.
     */
    static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Nothing needs checking: playlists are built only by this app's own code.
     */
    static void verify() {
    }

    int size() {
        return (items == null) ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /**
     * @return The item, or null for an invalid index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /**
     * @return The current index, or -1 if there is none.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return True if the other playlist is the same logical playlist, though maybe another object.
     */
    boolean isSame(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /**
     * Draws a new play order for shuffling.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * @return The track index at the given place of the play order.
     */
    private int indexAt(int place) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return place;
        }
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleOrder.get(place);
    }

    /**
     * @return The place of the current track in the play order, or -1.
     */
    private int currentPlace() {
        for (int place = 0; place < size(); place++) {
            if (indexAt(place) == currentIndex) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end a manual step or ALL_TRACKS starts
     * over; after a track ends, ONE_TRACK stays on it and OFF stops after the last track.
     *
     * @return False if there is no next track to play.
     */
    boolean next(AdvanceMode mode) {
        if (size() == 0) {
            return false;
        }
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int place = currentPlace() + 1;
        if (place >= size()) {
            if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            place = 0;
        }
        currentIndex = indexAt(place);
        return true;
    }

    /**
     * Moves to the previous track of the play order; from the first it goes to the last.
     */
    void previous() {
        if (size() == 0) {
            return;
        }
        int place = currentPlace() - 1;
        currentIndex = indexAt((place < 0) ? size() - 1 : place);
    }

    static final class Builder {
        enum LoadState {
            LOADING,
            CANCELLED,
            LOADED
        }

        String id;
        String name;
        LoadState loadState = LoadState.LOADING;
        List<AudioItem> items;
        long timestamp;
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        Builder(Context context) {
        }

        /**
         * Without a timestamp the playlist is stamped with the time it is built.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.items = items;
            playlist.timestamp = (timestamp != 0) ? timestamp : System.currentTimeMillis();
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file.
     */
    static final class FileTask {
        enum FileState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        private static final int FORMAT = 1;

        volatile FileState state = FileState.PENDING;
        /**
         * The time the loaded playlist was stamped with.
         */
        long timestamp;
        private Playlist playlist;

        FileTask() {
        }

        FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Loads the playlist from the app's private file. A cancel leaves the task CANCELLED with
         * nothing loaded.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if the file can't be read as a playlist.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                if (in.readInt() != FORMAT) {
                    throw new IOException("Unknown playlist file format");
                }
                Playlist loaded = new Playlist();
                loaded.id = readString(in);
                loaded.name = readString(in);
                loaded.audioFolder = readString(in);
                loaded.source = readString(in);
                loaded.version = in.readInt();
                loaded.trackCount = in.readInt();
                loaded.timestamp = in.readLong();
                loaded.type = Type.valueOf(in.readUTF());
                loaded.repeatMode = RepeatMode.valueOf(in.readUTF());
                loaded.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                loaded.state = AudioService.State.valueOf(in.readUTF());
                loaded.currentIndex = in.readInt();
                int count = in.readInt();
                if (count >= 0) {
                    loaded.items = new ArrayList<>();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            return;
                        }
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = readString(in);
                        itemBuilder.title = readString(in);
                        itemBuilder.description = readString(in);
                        itemBuilder.album = readString(in);
                        itemBuilder.artist = readString(in);
                        itemBuilder.year = readString(in);
                        itemBuilder.type = AudioItem.Type.valueOf(in.readUTF());
                        loaded.items.add(itemBuilder.build());
                    }
                }
                count = in.readInt();
                if (count >= 0) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int index = 0; index < count; index++) {
                        loaded.shuffleOrder.add(in.readInt());
                    }
                }
                playlist = loaded;
                timestamp = loaded.timestamp;
                state = FileState.FINISHED;
            } catch (IllegalArgumentException e) {
                // a name that matches no constant
                throw new IOException("Bad playlist file", e);
            }
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(FORMAT);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.audioFolder);
            writeString(out, playlist.source);
            out.writeInt(playlist.version);
            out.writeInt(playlist.trackCount);
            out.writeLong(playlist.timestamp);
            out.writeUTF(playlist.type.name());
            out.writeUTF(playlist.repeatMode.name());
            out.writeUTF(playlist.shuffleMode.name());
            out.writeUTF(playlist.state.name());
            out.writeInt(playlist.currentIndex);
            out.writeInt((playlist.items == null) ? -1 : playlist.items.size());
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    writeString(out, item.uri);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.album);
                    writeString(out, item.artist);
                    writeString(out, item.year);
                    out.writeUTF(item.type.name());
                }
            }
            out.writeInt((playlist.shuffleOrder == null) ? -1 : playlist.shuffleOrder.size());
            if (playlist.shuffleOrder != null) {
                for (int index : playlist.shuffleOrder) {
                    out.writeInt(index);
                }
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist's items from the four parallel track arrays.
     */
    static final class ExpandTask {
        enum ExpandState {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        volatile ExpandState state = ExpandState.PENDING;
        int version;
        long timestamp;
        String source;
        int trackCount;
        private final String id;
        private final String name;
        private List<AudioItem> items;

        ExpandTask(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Entry i of each array describes track i; the type strings are AudioItem.Type names.
         * Arrays of different lengths, or an unknown type, leave no items.
         */
        ExpandTask expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            items = null;
            if ((files == null) || (titles == null) || (descriptions == null) || (trackTypes == null) ||
                    (files.length != titles.length) || (files.length != descriptions.length) ||
                    (files.length != trackTypes.length)) {
                state = ExpandState.FINISHED;
                return this;
            }
            List<AudioItem> expanded = new ArrayList<>(files.length);
            for (int index = 0; index < files.length; index++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.uri = files[index];
                itemBuilder.title = titles[index];
                itemBuilder.description = descriptions[index];
                try {
                    itemBuilder.type = AudioItem.Type.valueOf(trackTypes[index]);
                } catch (IllegalArgumentException e) {
                    state = ExpandState.FINISHED;
                    return this;
                }
                expanded.add(itemBuilder.build());
            }
            items = expanded;
            state = ExpandState.FINISHED;
            return this;
        }

        /**
         * @return The expanded playlist, or null if expansion left no items.
         */
        Playlist toPlaylist() {
            if (items == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.version = version;
            playlist.timestamp = timestamp;
            playlist.source = source;
            playlist.trackCount = trackCount;
            playlist.items = items;
            return playlist;
        }
    }
}
