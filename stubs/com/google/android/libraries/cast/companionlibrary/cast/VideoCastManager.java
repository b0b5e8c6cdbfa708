// Stand-in for the Cast Companion Library manager: one receiver the user has already chosen, connected
// once initialized. It keeps the media and queue it is sent, gives queue items ids and tells its
// consumers; it plays and fetches nothing. Calls are synchronous on the caller's thread.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {
    public static final int QUEUE_OPERATION_LOAD = 1;
    private static final int QUEUE_OPERATION_INSERT_ITEMS = 2;
    private static final int QUEUE_OPERATION_APPEND = 9;

    private static VideoCastManager instance;

    private final CastConfiguration configuration;
    private final List<VideoCastConsumer> consumers = new ArrayList<>();
    private final List<MediaQueueItem> queue = new ArrayList<>();
    /**
     * Always true from construction, unlike the library, where the receiver connection can be
     * missing or drop, so checkConnectivity here never throws.
     */
    private final boolean connected;
    private MediaInfo media;
    private MediaQueueItem currentItem;
    private int repeatMode;
    private int nextItemId = 1;
    private long[] activeTrackIds;

    private VideoCastManager(CastConfiguration configuration) {
        this.configuration = configuration;
        this.connected = true;
    }

    public static VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) {
            instance = new VideoCastManager(configuration);
        }
        return instance;
    }

    public static VideoCastManager getInstance() {
        // Gives null before initialize in this stub, while the library throws
        // IllegalStateException.
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    /**
     * autoPlay and position are ignored here, while the library sends them to the receiver with
     * the load request.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        this.media = media;
        queue.clear();
        currentItem = null;
        for (VideoCastConsumer consumer : new ArrayList<>(consumers)) {
            consumer.onMediaQueueUpdated(new ArrayList<>(queue), null, repeatMode, false);
        }
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return media;
    }

    /**
     * customData is dropped here, while the library passes it to the receiver.
     */
    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        queue.clear();
        for (MediaQueueItem item : items) {
            queue.add(received(item));
        }
        this.repeatMode = repeatMode;
        play(queue.get(startIndex));
        queueChanged(QUEUE_OPERATION_LOAD);
    }

    public void queueAppendItem(MediaQueueItem item, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        queue.add(received(item));
        queueChanged(QUEUE_OPERATION_APPEND);
    }

    public void queueInsertItems(MediaQueueItem[] items, int insertBeforeItemId, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        int index = indexOf(insertBeforeItemId);
        for (MediaQueueItem item : items) {
            queue.add(index++, received(item));
        }
        queueChanged(QUEUE_OPERATION_INSERT_ITEMS);
    }

    public void queueInsertBeforeCurrentAndPlay(MediaQueueItem item, int currentItemId, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        MediaQueueItem inserted = received(item);
        queue.add(indexOf(currentItemId), inserted);
        play(inserted);
        queueChanged(QUEUE_OPERATION_INSERT_ITEMS);
    }

    public void setActiveTrackIds(long[] trackIds) {
        activeTrackIds = trackIds;
    }

    // The receiver keeps its own copy of an item, under a fresh id.
    private MediaQueueItem received(MediaQueueItem item) {
        return new MediaQueueItem.Builder(item).setItemId(nextItemId++).build();
    }

    // Position of the item with this id, or the end of the queue when there is none.
    private int indexOf(int itemId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getItemId() == itemId) return i;
        }
        return queue.size();
    }

    private void play(MediaQueueItem item) {
        currentItem = item;
        media = item.getMedia();
    }

    private void queueChanged(int operationId) {
        List<VideoCastConsumer> listeners = new ArrayList<>(consumers);
        for (VideoCastConsumer consumer : listeners) {
            consumer.onMediaQueueUpdated(new ArrayList<>(queue), currentItem, repeatMode, false);
        }
        for (VideoCastConsumer consumer : listeners) {
            // Every operation reports status 0, success, at once on the caller's thread, while the
            // library reports the status the receiver returns.
            consumer.onMediaQueueOperationResult(operationId, 0);
        }
    }
}
