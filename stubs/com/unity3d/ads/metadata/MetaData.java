/*
 * Stand-in for com.unity3d.ads.metadata.MetaData: key/value settings for the SDK. Values collect in the
 * object and take effect, for the whole process, on commit.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetaData {
    static final Map<String, Object> COMMITTED = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        pending.put(key, value);
    }

    public void commit() {
        COMMITTED.putAll(pending);
        pending.clear();
    }
}
