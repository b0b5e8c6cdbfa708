// Stand-in for the Google Cast queue item: media plus play options; the receiver gives it an item id.
package com.google.android.gms.cast;

public final class MediaQueueItem {
    public static final int INVALID_ITEM_ID = 0;

    private final MediaInfo media;
    private boolean autoplay;
    private double preloadTime;
    private int itemId = INVALID_ITEM_ID;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public int getItemId() {
        return itemId;
    }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) {
            item = new MediaQueueItem(media);
        }

        // A copy of an item, as the receiver keeps it.
        public Builder(MediaQueueItem source) {
            item = new MediaQueueItem(source.media);
            item.autoplay = source.autoplay;
            item.preloadTime = source.preloadTime;
            item.itemId = source.itemId;
        }

        public Builder setAutoplay(boolean autoplay) {
            item.autoplay = autoplay;
            return this;
        }

        public Builder setPreloadTime(double preloadTime) {
            item.preloadTime = preloadTime;
            return this;
        }

        // Used by the receiver stand-in (VideoCastManager) to give a queued item its id.
        public Builder setItemId(int itemId) {
            item.itemId = itemId;
            return this;
        }

        public MediaQueueItem build() {
            return item;
        }
    }
}
