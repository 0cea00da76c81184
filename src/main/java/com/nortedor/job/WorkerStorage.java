/*
 * Persisted registry of scheduled work, grouped by tag, where each entry records a request's tag,
 * input key-value map, delay, WorkManager id and uniqueness flag. The single instance is loaded
 * lazily from Settings and falls back to an empty store. add and both remove methods write the
 * whole registry back through Settings.saveWorkers, while removeAll saves null instead. Entry
 * fields carry Gson serialized names, so renaming those names changes the stored format.
 */
package com.nortedor.job;

import com.nortedor.util.Settings;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkerStorage {
    private static WorkerStorage INSTANCE;
    private Map<String, List<Entry>> mStorage;

    public static WorkerStorage getInstance() {
        if (INSTANCE == null) {
            // A stored instance can come back with no map, which is why the map gets its own null
            // check below.
            INSTANCE = Settings.getWorkers();
            if (INSTANCE == null) {
                INSTANCE = new WorkerStorage();
            }
            if (INSTANCE.mStorage == null) {
                INSTANCE.mStorage = new HashMap<>();
            }
        }
        return INSTANCE;
    }

    public void add(WorkerBuilder builder, long delay, UUID id, boolean unique) {
        List<Entry> entries = mStorage.get(builder.getTag());
        if (entries == null) {
            entries = new ArrayList<>();
            mStorage.put(builder.getTag(), entries);
        }
        // getData() is dereferenced here, so the builder must have input data set, as both
        // builders in this package do.
        entries.add(new Entry(builder.getTag(), builder.getData().getKeyValueMap(), delay, id, unique));
        mStorage.put(builder.getTag(), entries);
        Settings.saveWorkers(this);
    }

    public void removeByTag(String tag) {
        mStorage.remove(tag);
        Settings.saveWorkers(this);
    }

    public void removeById(UUID id) {
        for (List<Entry> entries : mStorage.values()) {
            if (entries == null) {
                continue;
            }
            for (Entry entry : entries) {
                // Returning right after the removal stops iteration over the just-modified list
                // and removes at most one matching entry.
                if (entry.mId.equals(id)) {
                    entries.remove(entry);
                    Settings.saveWorkers(this);
                    return;
                }
            }
        }
    }

    public void removeAll() {
        mStorage.clear();
        Settings.saveWorkers(null);
    }

    /**
     * The live map is returned, so edits made through it are not saved until a later mutating
     * call.
     */
    public Map<String, List<Entry>> getWorkers() {
        return mStorage;
    }

    public static class Entry {
        @SerializedName("tag")
        String mTag;
        @SerializedName("data")
        Map<String, Object> mData;
        @SerializedName("delay")
        long mDelay;
        @SerializedName("id")
        UUID mId;
        @SerializedName("unique")
        boolean mUnique;

        /**
         * The no-argument constructor lets Gson build entries when reading the stored registry.
         */
        public Entry() {

        }

        public Entry(String tag, Map<String, Object> data, long delay, UUID id, boolean unique) {
            mTag = tag;
            mData = data;
            mDelay = delay;
            mId = id;
            mUnique = unique;
        }
    }
}
