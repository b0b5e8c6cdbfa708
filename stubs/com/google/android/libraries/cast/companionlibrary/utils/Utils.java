// Stand-in for the Cast Companion Library utilities: queue rebuilding.
package com.google.android.libraries.cast.companionlibrary.utils;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public final class Utils {
    private Utils() {
    }

    // The given items, then currentItem appended.
    public static MediaQueueItem[] rebuildQueueAndAppend(List<MediaQueueItem> items, MediaQueueItem currentItem) {
        if (items == null || items.isEmpty()) {
            return new MediaQueueItem[]{currentItem};
        }
        MediaQueueItem[] result = items.toArray(new MediaQueueItem[items.size() + 1]);
        result[items.size()] = currentItem;
        return result;
    }
}
