/*
 * Keeps the audio cache's per-URI entries in insertion order in a LinkedHashMap bounded by
 * capacity. Setters go through obtain, which adds an empty entry on first use, and status changes
 * reach statusListener after the lock is released. Evicting the oldest entry hands its file to
 * FileDeleteTask, whose result goes to deleteListener. read and write convert between the map and
 * tab-separated lines in an app-private file, and mergeFrom copies another map's entries in.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by id (the remote URI), oldest first. The service changes the map on
 * the main thread while the loader, saver and updater read or write it on their worker threads, so
 * every access holds the map's lock. Beyond its capacity the oldest entry is dropped and its file
 * deleted. Setters create a missing entry; getters of a missing entry give an empty item's values.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String id, String path, boolean success);
    }

    /**
     * With capacity 0, each entry added is removed again right after the put, so this map stays
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheDeleteListener deleteListener;
    volatile StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put. For example, with capacity 2, adding a
                // third id makes size 3, so the first id added is removed, and its file is deleted
                // only if it is cached with a non-empty path.
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached && eldest.getValue().path.length() > 0) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return true;
            }
        };
    }

    /**
     * The listener is read when the task reports, not when the deletion starts, so the result goes
     * to whichever listener is set at that moment.
     */
    private void deleteFile(final String id, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleteFinished(boolean success) {
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(id, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Used only under the map's lock, by the setters. Because the empty item is stored, the first
     * setter on an unknown id creates its entry, which may push out the eldest.
     */
    private CacheItem obtain(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = CacheItem.empty();
            items.put(id, item);
        }
        return item;
    }

    public synchronized boolean contains(String id) {
        return items.containsKey(id);
    }

    /**
     * A present id returns the stored item itself, so changes made to it go into the map; a
     * missing id gets a new empty item that is not stored.
     */
    public synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getStatus(String id) {
        return getItem(id).state;
    }

    public synchronized boolean isCached(String id) {
        return getItem(id).cached;
    }

    public synchronized String getPath(String id) {
        return getItem(id).path;
    }

    public synchronized String getFileName(String id) {
        return getItem(id).fileName;
    }

    public String getDirectory() {
        return AudioCacheSettings.getDirectory();
    }

    /**
     * The file for id in the cache folder, named after the URI's last segment; when another entry
     * already has that name, the id's hash goes in front of it.
     */
    public synchronized String createPath(String id) {
        // Example: an id ending in /song.mp3 gives song.mp3. If a different id already has that
        // fileName, the name becomes the hex hash of this id followed by _song.mp3.
        String name = URLUtil.guessFileName(id, null, null);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(id) && name.equals(entry.getValue().fileName)) {
                name = Integer.toHexString(id.hashCode()) + "_" + name;
                break;
            }
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String id, String path) {
        CacheItem item = obtain(id);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setFlag(String id, boolean flag) {
        obtain(id).cached = flag;
    }

    public synchronized void setSize(String id, int size) {
        obtain(id).size = size;
    }

    /**
     * The listener is called after the lock is released, so it can call back into the map without
     * this thread holding the lock.
     */
    public void setStatus(String id, CacheItem.State status) {
        synchronized (this) {
            obtain(id).state = status;
        }
        reportStatus(id, status);
    }

    public void setSizeAndStatus(String id, int size, CacheItem.State status) {
        synchronized (this) {
            CacheItem item = obtain(id);
            item.size = size;
            item.state = status;
        }
        reportStatus(id, status);
    }

    private void reportStatus(String id, CacheItem.State status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(id, status);
        }
    }

    /**
     * Copies the entries of other into this map; an entry of other replaces this map's entry of
     * the same id.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock first and then applied under this
        // map's lock, so the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = CacheItem.empty();
                item.path = from.path;
                item.fileName = from.fileName;
                item.size = from.size;
                item.cached = from.cached;
                item.state = from.state;
                // Removing before putting moves the id to the newest place, whereas a plain put
                // would keep its old position. Merged entries count against this map's capacity
                // and can push out older ones.
                items.remove(entry.getKey());
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Reads the app-private file fileName written by write: one line per entry, its fields
     * separated by tabs (id, path, size, cached, state).
     */
    void read(Context context, String fileName) throws IOException {
        // Entries are added to what the map already holds and keep the file's order, oldest first.
        // Each put takes the lock on its own, and lines beyond capacity push out the earliest
        // ones.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // With limit -1, empty fields are kept, so a line with an empty path still has
                // five fields. Any other count ends the read, keeping the entries read so far.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed audio cache entry: " + line);
                }
                CacheItem item = CacheItem.empty();
                try {
                    // parseInt's NumberFormatException and valueOf's exception are both
                    // IllegalArgumentException, so either one becomes an IOException that names
                    // the line.
                    item.size = Integer.parseInt(fields[2]);
                    item.state = CacheItem.State.valueOf(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Malformed audio cache entry: " + line, e);
                }
                item.path = fields[1];
                item.fileName = new File(fields[1]).getName();
                item.cached = Boolean.parseBoolean(fields[3]);
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        } finally {
            reader.close();
        }
    }

    void write(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        // The text is built under the lock and the file is written after it is released, so file
        // I/O does not hold up other callers of the map.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.path).append('\t').append(item.size)
                        .append('\t').append(item.cached).append('\t').append(item.state.name()).append('\n');
            }
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
