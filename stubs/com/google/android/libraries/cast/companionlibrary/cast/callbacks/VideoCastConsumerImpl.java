// Stand-in for the Cast Companion Library consumer with empty callbacks.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public class VideoCastConsumerImpl implements VideoCastConsumer {
    @Override
    public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle) {
    }

    @Override
    public void onMediaQueueOperationResult(int operationId, int statusCode) {
    }
}
