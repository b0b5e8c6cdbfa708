// Stand-in for the Cast Companion Library consumer: hears queue changes from the receiver.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public interface VideoCastConsumer {
    void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle);

    void onMediaQueueOperationResult(int operationId, int statusCode);
}
