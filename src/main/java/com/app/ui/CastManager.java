/*
 * Serves local media files to a cast receiver from an HTTP server on this device, and builds the
 * MediaInfo and queue requests that point the receiver at that server. The build methods store
 * each file's absolute path in SharedPreferences under a key such as video plus a hash number, and
 * put that key in the URL's path query. The server's GET handler reads the key back, checks its
 * shape, looks up the stored path and sends the file. getInstance(Context) must run once before
 * toMediaInfo, because toMediaInfo reads the server address and port through getInstance().
 * showPopup decides whether to cast a photo directly, load a new one-item queue, or offer a menu
 * that inserts the file into the receiver's queue.
 */
package com.app.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.app.common.SharedPreferencesController;
import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.app.common.util.Utils;
import com.app.queue.QueueDataProvider;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CastManager {
    /**
     * Single instance created by getInstance(Context); it stays null until that method runs.
     */
    private static CastManager mInstance;
    static private String TAG = "CastManager";

    /**
     * Set once by findIP in the constructor. It stays empty when no non-loopback IPv4 address is
     * found, and the built URLs then have no host.
     */
    private String localServerIp = "";
    /**
     * Fixed port that the server listens on and that every built URL names.
     */
    private int mServerPort = 4325;

    /**
     * Kept for the request handler, which reads SharedPreferences through it on each request.
     */
    private Context mContext = null;

    private CastManager(Context context) {
        this.mContext = context;
        buildServer();
    }


    /**
     * Returns null if getInstance(Context) has never run; toMediaInfo needs it to be non-null.
     */
    static public CastManager getInstance() {
        return mInstance;
    }

    /**
     * Only the context from the first call is kept; contexts passed in later calls are ignored.
     */
    static public CastManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CastManager(context);
        }
        return mInstance;
    }

    private void buildServer() {
        // get local IP address for server
        localServerIp = findIP(true);
        Logger.i(TAG, "Local IP address : [" + localServerIp + "]");
        if (localServerIp.equals(""))
            Logger.e(TAG, "Unable to find IP address of machine");

        // create web server using asynchronous sockets, for that we use
        // AsyncHttpServer
        AsyncHttpServer localServer = new AsyncHttpServer();

        // listening for request coming from GET method
        localServer.get("/", new HttpServerRequestCallback() {

            @Override
            public void onRequest(AsyncHttpServerRequest request,
                                  AsyncHttpServerResponse response) {
                // The path query holds a preference key, not a file path, e.g. path=video12345.
                // The handler reads no other query parameter, so type, source and time have no
                // effect here.
                String path = request.getQuery().getString("path");
                // Only keys of the shapes the build methods write are looked up, so other stored
                // preferences are never read as file paths. A request without the parameter gives
                // null and gets a 404.
                if (!isServedKey(path)) {
                    response.code(404).end();
                    return;
                }
                SharedPreferencesController sp = SharedPreferencesController.getInstance(mContext);
                // Maps the key to the absolute path saved by one of the build methods or by
                // toMediaInfo; an unknown key yields null.
                path = sp.getValueFromShPreferences(path, null);
                if (path == null || path.equals("")) {
                    response.code(404).end();
                    return;
                }

                // A stored path whose file no longer exists also gets a 404.
                File file = new File(path);
                if (file.exists()) {
                    Logger.i(TAG, "Got request of:" + path);
                    response.sendFile(file);
                } else {
                    response.code(404).end();
                }
            }
        });

        // The server object is not kept in a field, so this class never stops it.
        localServer.listen(mServerPort);
    }

    /**
     * Accepts ph, or video, icon_large, icon_small or audio followed by one or more digits. For
     * example, video2147483643 passes, while video, video-5 and null do not. A negative hash would
     * put a minus sign in the key and fail this check, which keyOf prevents.
     */
    private static boolean isServedKey(String key) {
        return "ph".equals(key) || (key != null && key.matches("(video|icon_large|icon_small|audio)\\d+"));
    }

    /** Each file is stored under keys of its own, so that the items of a queue keep their files. */
    private static String keyOf(String datapath) {
        // Masking the sign bit keeps the key non-negative, so it matches the digits that
        // isServedKey expects: a hash of -5 becomes 2147483643. The same path always yields the
        // same key, so casting a file again overwrites its entry with the same value.
        return String.valueOf(datapath.hashCode() & 0x7fffffff);
    }

    /**
     * Returns the first non-loopback address of the requested family, in enumeration order. It
     * returns an empty string when no address matches or when the lookup throws. buildServer calls
     * it only with ip4 set to true.
     */
    private String findIP(boolean ip4) {
        String address = "";
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf
                        .getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 text always contains a colon, so a missing colon marks IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (ip4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            // For example, fe80::1%wlan0 is returned as FE80::1.
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6
                                // scope suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr
                                        .substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Reached only when no address matched or an exception was swallowed.
        return address;
    }

    public String getLocalServerIp() {
        return localServerIp;
    }

    public int getServerPort() {
        return mServerPort;
    }


    static public MediaInfo buildVideoMediaInfo(Context context, String serverip, int serverport, String studio,
                                                String filename, String mimetype, String datapath, String iconpath, String artpath) {

        SharedPreferencesController sp = SharedPreferencesController.getInstance(context);
        String key = keyOf(datapath);
        sp.saveValueToShPreferences("video" + key, datapath);
        // Every URL built here gets the current time in milliseconds. The server ignores it, but
        // it makes the URLs of each build differ.
        long currnetmilli = new Date().getTime();
        String serverpath = "http://" + serverip + ":" + serverport
                + "?type=video&path=video" + key + "&time=" + currnetmilli;
        Logger.i(TAG, "Server path = " + serverpath);
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "sub title");
        movieMetadata.putString(MediaMetadata.KEY_TITLE, filename);
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, studio);


        if (iconpath != null && !iconpath.equals("")) {
            sp.saveValueToShPreferences("icon_large" + key, iconpath);
            sp.saveValueToShPreferences("icon_small" + key, artpath);
            movieMetadata.addImage(new WebImage(Uri.parse("http://" + serverip
                    + ":" + serverport + "?type=thumbnail&path=icon_large" + key + "&time=" + currnetmilli)));
            movieMetadata
                    .addImage(new WebImage(Uri.parse("http://" + serverip
                            + ":" + serverport + "?type=thumbnail&path=icon_small" + key + "&time=" + currnetmilli)));
        } else {
            movieMetadata
                    .addImage(new WebImage(Uri.parse("http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images_480x270/ElephantsDream.jpg&time=" + currnetmilli)));
            movieMetadata
                    .addImage(new WebImage(
                            Uri.parse("http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/images_780x1200/ElephantsDream-780x1200.jpg&time=" + currnetmilli)));
        }


        // Buffered stream whose content id is the local URL, so the receiver fetches the file from
        // this device's server.
        return new MediaInfo.Builder(serverpath)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimetype)
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * All photos share the single key ph, so the server serves only the photo whose MediaInfo was
     * built most recently.
     */
    static public MediaInfo buildPhotoMediaInfo(Context context, String serverip, int serverport, String filename
            , String mimetype, String datapath) {

        SharedPreferencesController sp = SharedPreferencesController.getInstance(context);
        sp.saveValueToShPreferences("ph", datapath);
        long currnetmilli = new Date().getTime();

        String serverpath = "http://" + serverip + ":" + serverport + "?type=photo&path=ph&time=" + currnetmilli;
        Logger.i(TAG, "Server path = " + serverpath);
        MediaMetadata photoMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);

        photoMetadata.putString(MediaMetadata.KEY_TITLE, filename);

        return new MediaInfo.Builder(serverpath)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimetype)
                .setMetadata(photoMetadata)
                .build();
    }

    /**
     * Saves datapath under audio plus its key, and names icon_large plus the same key for the
     * thumbnail without saving that key. The caller must store the thumbnail path there first, or
     * the image request gets a 404. Both images use the same thumbnail URL.
     */
    static public MediaInfo buildAudioMediaInfo(Context context, String serverip, int serverport, String filename
            , String mimetype, String datapath, String albumTitle) {

        String key = keyOf(datapath);
        SharedPreferencesController.getInstance(context).saveValueToShPreferences("audio" + key, datapath);
        long currnetmilli = new Date().getTime();
        String serverpath = "http://" + serverip + ":" + serverport + "?source=audio&path=audio" + key + "&time=" + currnetmilli;
        Logger.i(TAG, "Server path = " + serverpath);
        MediaMetadata musicMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        musicMetadata.putString(MediaMetadata.KEY_TITLE, filename);
        musicMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, albumTitle);

        String thumbnailURI = "http://" + serverip + ":" + serverport + "?source=thumbnail&path=icon_large" + key + "&time=" + currnetmilli;

        musicMetadata.addImage(new WebImage(Uri.parse(thumbnailURI)));
        musicMetadata.addImage(new WebImage(Uri.parse(thumbnailURI)));

        return new MediaInfo.Builder(serverpath)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimetype)
                .setMetadata(musicMetadata)
                .build();
    }

    /**
     * Registers a consumer for this load's result, then asks the receiver to load items starting
     * at startIndex. The consumer ignores other queue operations and removes itself once a load
     * result arrives, whatever its status.
     */
    public static void loadQueue(MediaQueueItem[] items, int startIndex) throws
            TransientNetworkDisconnectionException, NoConnectionException {
        final VideoCastManager castManager = VideoCastManager.getInstance();

        VideoCastConsumerImpl consumer = new VideoCastConsumerImpl() {
            @Override
            public void onMediaQueueOperationResult(int operationId, int statusCode)
            {
                // 1: queue load operation
                if (operationId == VideoCastManager.QUEUE_OPERATION_LOAD) {

                    // Status 0 means success; active tracks are then cleared with an empty id
                    // array.
                    if (statusCode == 0) {
                        castManager.setActiveTrackIds(new long[0]);
                    }

                    castManager.removeVideoCastConsumer(this);
                }
            }
        };
        castManager.addVideoCastConsumer(consumer);

        // repeat mode 0: repeat off; a load that fails to reach the receiver takes its consumer back
        try {
            castManager.queueLoad(items, startIndex, 0, null);
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            castManager.removeVideoCastConsumer(consumer);
            throw e;
        }
    }

    /**
     * Loads a single item outside the queue, with autoplay on, from position 0. A missing
     * connection only prints a stack trace, so the caller gets no sign of failure.
     */
    public static void castPhoto(MediaInfo media) {
        VideoCastManager castManager = VideoCastManager.getInstance();
        if (castManager == null) {
            Logger.w("", "castPhoto: Cast manager is NULL");
            return;
        }

        try {
            // Throws one of the two caught exceptions when no receiver is reachable, and loadMedia
            // is then skipped.
            castManager.checkConnectivity();
            castManager.loadMedia(media, true, 0);
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

    // type: 0 photo, 1 video, 2 audio
    @Nullable
    public static MediaInfo toMediaInfo(Context applicationContext, File file, File thumbnailFile, int mediaType) {
        // Returns null when the mime type can't be determined, or when mediaType matches none of
        // the three constants. For video and audio, thumbnailFile must be non-null; photos ignore
        // it.
        MediaInfo mediaInfo = null;

        String mimetype = Utils.getHiddenFileMimeType(file);
        if (mimetype == null) {
            return null;
        }
        mimetype = mimetype.toLowerCase();
        String applicationName = applicationContext.getString(R.string.app_name);


        if (mediaType == Constants.FILE_TYPE_VIDEO) {
            // The thumbnail path is passed as both icon and art, so icon_large and icon_small
            // resolve to the same file.
            mediaInfo = buildVideoMediaInfo(applicationContext,
                    CastManager.getInstance().getLocalServerIp(),
                    CastManager.getInstance().getServerPort(),
                    applicationName,
                    file.getName(),
                    mimetype,
                    file.getAbsolutePath(),
                    thumbnailFile.getAbsolutePath(),
                    thumbnailFile.getAbsolutePath());

        } else if (mediaType == Constants.FILE_TYPE_AUDIO) {
            // The audio's thumbnail is served under the icon_large key that its MediaInfo names.
            SharedPreferencesController.getInstance(applicationContext).saveValueToShPreferences("icon_large" + keyOf(file.getAbsolutePath()), thumbnailFile.getAbsolutePath());
            mediaInfo = buildAudioMediaInfo(applicationContext,
                    CastManager.getInstance().getLocalServerIp(),
                    CastManager.getInstance().getServerPort(),
                    file.getName(),
                    mimetype,
                    file.getAbsolutePath(),
                    applicationName);
        } else if (mediaType == Constants.FILE_TYPE_IMAGE) {
            mediaInfo = buildPhotoMediaInfo(applicationContext,
                    CastManager.getInstance().getLocalServerIp(),
                    CastManager.getInstance().getServerPort(),
                    file.getName(),
                    mimetype,
                    file.getAbsolutePath());
        }
        return mediaInfo;
    }

    public static void showPopup(final Activity activity, View v, final File file, final File thumbnailFile, final int mediaType) {

        // With a receiver connected, an image empties the local queue model and is cast directly.
        // Otherwise, if the queue is detached or empty, the file is loaded as a new one-item
        // queue. In any other case the extended menu is inflated, and the listener below acts on
        // the user's choice. The popup is shown in every case, but only that last case gives it
        // items.
        final VideoCastManager castManager = VideoCastManager.getInstance();
        final QueueDataProvider provider = QueueDataProvider.getInstance();


        PopupMenu popup = new PopupMenu(activity, v);
        if (castManager.isConnected()) {

            if (mediaType == Constants.FILE_TYPE_IMAGE) {
                provider.removeAll();
                MediaInfo mediaInfo = CastManager.toMediaInfo(activity, file, thumbnailFile, mediaType);
                if (mediaInfo == null) {
                    Toast.makeText(activity, activity.getString(R.string.invalid_media_type), Toast.LENGTH_SHORT).show();
                    return;
                }
                CastManager.castPhoto(mediaInfo);
            }
            else if (provider.isQueueDetached() || provider.getCount() == 0) {
                MediaInfo mediaInfo = CastManager.toMediaInfo(activity, file, thumbnailFile, mediaType);
                if (mediaInfo == null) {
                    Toast.makeText(activity, activity.getString(R.string.invalid_media_type), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Autoplay is on and the preload time is 20 seconds; the same settings are used in
                // the click listener.
                MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo)
                        .setAutoplay(true)
                        .setPreloadTime(20.0)
                        .build();

                MediaQueueItem[] newItemArray = new MediaQueueItem[1];
                newItemArray[0] = queueItem;


                // Stays null if the load throws, so a failure shows no toast.
                String toastMessage = null;
                try {
                    CastManager.loadQueue(newItemArray, 0);
                    toastMessage = activity.getString(R.string.queue_item_added_to_queue);
                } catch (NoConnectionException | TransientNetworkDisconnectionException e) {
                    Logger.e(CastManager.TAG, "Failed to add item to queue or play remotely", e);
                }

                if (toastMessage != null) {
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                }
            } else {
                popup.getMenuInflater()
                        .inflate(R.menu.popup_add_to_queue_extended, popup.getMenu());
            }
        }

        PopupMenu.OnMenuItemClickListener clickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Read again at click time, so the listener works on the queue as it is when the
                // item is chosen.
                QueueDataProvider provider = QueueDataProvider.getInstance();

                // Rebuilt on each click, which saves the file's preference entries again.
                MediaInfo mediaInfo = CastManager.toMediaInfo(activity, file, thumbnailFile, mediaType);
                if (mediaInfo == null) {
                    Toast.makeText(activity, activity.getString(R.string.invalid_media_type), Toast.LENGTH_SHORT).show();
                    return true;
                }

                MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo)
                        .setAutoplay(true)
                        .setPreloadTime(20.0)
                        .build();

                MediaQueueItem[] newItemArray = new MediaQueueItem[1];
                newItemArray[0] = queueItem;

                try {



                    // A detached queue that holds items is replaced by a full reload of those
                    // items plus the new one. Play next is not handled in this case and returns
                    // false.
                    if (provider.isQueueDetached() && provider.getCount() > 0) {
                        int itemID = item.getItemId();
                        if (itemID == R.id.action_play_now || itemID == R.id.action_add_to_queue) {
                            MediaQueueItem[] items =
                                    com.google.android.libraries.cast.companionlibrary.utils.Utils
                                            .rebuildQueueAndAppend(provider.getItems(), queueItem);
                            // The appended item sits at index getCount(). With 3 queued items it
                            // is at index 3, so playback starts on the new item for both play now
                            // and add to queue.
                            CastManager.loadQueue(items, provider.getCount());
                        } else {
                            return false;
                        }
                        return true;
                    }

                    String toastMessage = null;
                    // Loading into an empty queue shows no toast.
                    if (provider.getCount() == 0) {
                        CastManager.loadQueue(newItemArray, 0);
                    } else {
                        // Id of the item playing now; play now and play next are placed relative
                        // to it.
                        final int prevItemId = provider.getCurrentItemId();
                        int itemID = item.getItemId();


                        if (itemID == R.id.action_play_now) {
                            castManager.queueInsertBeforeCurrentAndPlay(queueItem, prevItemId, null);

                        } else if (itemID == R.id.action_play_next) {
                            // For example, with the current item at position 1 of 4, the new item
                            // is inserted before the one at position 2 and plays next. When the
                            // current item is last, there is nothing to insert before, so the new
                            // item is appended.
                            int position = provider.getPositionByItemId(prevItemId);
                            if (position == provider.getCount() - 1) {
                                // just append it to the end of the queue
                                castManager.queueAppendItem(queueItem, null);
                            } else {
                                int nextItemId = provider.getItem(position + 1).getItemId();
                                castManager.queueInsertItems(newItemArray, nextItemId, null);
                            }
                            toastMessage = activity.getString(R.string.queue_item_added_to_play_next);

                        } else if (itemID == R.id.action_add_to_queue) {
                            castManager.queueAppendItem(queueItem, null);
                            toastMessage = activity.getString(R.string.queue_item_added_to_queue);
                        } else {
                            // Menu ids other than the three actions are left unhandled.
                            return false;
                        }
                    }
                    if (toastMessage != null) {
                        Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (NoConnectionException | TransientNetworkDisconnectionException e) {
                    // Failures are logged, and the click still counts as handled.
                    Logger.e(CastManager.TAG, "Failed to add item to queue or play remotely", e);
                }
                return true;
            }
        };

        popup.setOnMenuItemClickListener(clickListener);
        popup.show();
    }

}
