package com.app.queue;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors the queue of the Cast receiver. Until the receiver sends a queue the list is detached:
 * nothing on the receiver backs it.
 */
public class QueueDataProvider {

    private static QueueDataProvider mInstance;

    private final List<MediaQueueItem> mQueue = new ArrayList<>();
    private int mCurrentItemId = MediaQueueItem.INVALID_ITEM_ID;
    private boolean mDetachedQueue = true;

    private QueueDataProvider() {
        VideoCastManager.getInstance().addVideoCastConsumer(new VideoCastConsumerImpl() {
            @Override
            public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle) {
                synchronized (mQueue) {
                    mQueue.clear();
                    if (queueItems != null) {
                        mQueue.addAll(queueItems);
                    }
                    mCurrentItemId = item == null ? MediaQueueItem.INVALID_ITEM_ID : item.getItemId();
                    mDetachedQueue = false;
                }
            }
        });
    }

    public static synchronized QueueDataProvider getInstance() {
        if (mInstance == null) {
            mInstance = new QueueDataProvider();
        }
        return mInstance;
    }

    public boolean isQueueDetached() {
        return mDetachedQueue;
    }

    public int getPositionByItemId(int itemId) {
        synchronized (mQueue) {
            for (int i = 0; i < mQueue.size(); i++) {
                if (mQueue.get(i).getItemId() == itemId) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void removeAll() {
        synchronized (mQueue) {
            mQueue.clear();
            mCurrentItemId = MediaQueueItem.INVALID_ITEM_ID;
            mDetachedQueue = true;
        }
    }

    public int getCount() {
        return mQueue.size();
    }

    public MediaQueueItem getItem(int position) {
        return mQueue.get(position);
    }

    public List<MediaQueueItem> getItems() {
        return mQueue;
    }

    public int getCurrentItemId() {
        return mCurrentItemId;
    }
}
