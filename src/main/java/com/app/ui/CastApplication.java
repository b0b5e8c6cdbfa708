/*
 * Runs once at process start. It sets the premium flag from a resource, then initializes Parse,
 * Crittercism, the image loader and the cast manager, in that order. The ad code in
 * BaseWithoutCastActivity reads the global flag set here. The static helpers loadQueue and
 * castPhoto use the VideoCastManager singleton, so they depend on onCreate having already called
 * initCastManager.
 */
package com.app.ui;

import android.app.Application;
import android.content.pm.PackageManager;

import com.app.common.util.Constants;
import com.app.common.util.Logger;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.Parse;

import java.util.Locale;

/**
 * The Application's class for this application. It is the first class that gets instantiated in the
 * application. We will use this class to initialize the CastManager with proper options.
 */
public class CastApplication extends Application {

    public static final double VOLUME_INCREMENT = 0.05;
    public static final int PRELOAD_TIME_S = 20;

    @Override
    public void onCreate() {

        super.onCreate();

        // The flag is reset to false first, so only the exact resource value "true" makes the
        // build premium.
        Constants.isPremiumVersion = false;
        if (getString(R.string.is_premium_version).equals("true")) {
            Constants.isPremiumVersion = true;
        }

        //Parse (data sync server)
        initParse();

        //Crittercism (error report)
        initCrittercism();

        //ImageLoader init
        initImageLoader();

        //CastManager init
        initCastManager();
    }


    private void initParse() {

        // The app id and client key both come from string resources.
        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
    }

    /**
     * ImageLoader init
     */
    private void initImageLoader() {

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(384, 512)
                .diskCacheExtraOptions(384, 512, null)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Decoded images are limited to 384x512 in memory and on disk. The disk cache holds 50 *
        // 1024 * 1024 = 52,428,800 bytes, with files named by MD5. LIFO order loads the most
        // recently requested image first. Threads run two steps below normal priority.
        ImageLoader.getInstance().init(config);
    }

    private void initCastManager() {

        String appId = getString(R.string.appliaction_cast_id);
        // The cast application id is read from a string resource. Reconnection, captions,
        // lock-screen and notification controls, and debug logging are all turned on.
        final CastConfiguration options = new CastConfiguration.Builder(appId)
                .enableAutoReconnect()
                .enableCaptionManagement()
                .enableDebug()
                .enableLockScreen()
                .enableNotification()
                .enableWifiReconnection()
                .setCastControllerImmersive(true)
                .setLaunchOptions(false, Locale.getDefault())
                .setNextPrevVisibilityPolicy(2)
                .addNotificationAction(5, false)
                .addNotificationAction(1, true)
                .addNotificationAction(4, true)
                .setForwardStep(10)
                .build();
        // Must run before any VideoCastManager.getInstance call, including the ones in the static
        // helpers below.
        VideoCastManager.initialize(this, options);
    }

    private void initCrittercism() {

        // Starts empty, so a failed package lookup still yields a version string that ends in "_".
        String manifestAppVersion = "";
        try {
            manifestAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionPreFix = "";

        // Amazon builds get an "amz-" prefix so their crash reports can be told apart.
        if (getResources().getString(R.string.is_for_amazon).equals("true")) {
            versionPreFix = "amz-";
        } else {
            versionPreFix = "";
        }

        CrittercismConfig config = new CrittercismConfig();
        // For example, with custom version "app" and versionName "1.2", this gives "amz-app_1.2"
        // in Amazon builds and "app_1.2" otherwise.
        String cv =  versionPreFix + getString(R.string.crittercism_app_custon_version) + "_" + manifestAppVersion;
        Logger.i("CV",cv);
        config.setCustomVersionName(cv);
        config.setVersionCodeToBeIncludedInVersionString(true);
        config.setLogcatReportingEnabled(true);
        Crittercism.initialize(getApplicationContext(), getString(R.string.crittercism_app_id), config);
    }

    /**
     * load playlist
     */
    public static void loadQueue(MediaQueueItem[] items, int startIndex)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        // Registers a one-shot consumer and then asks the receiver to load the whole queue
        // starting at startIndex.
        final VideoCastManager castManager = VideoCastManager.getInstance();

        VideoCastConsumerImpl consumer = new VideoCastConsumerImpl() {

            /**
             * After the queue load operation reports back, clears the active tracks on success
             * and unregisters this consumer.
             */
            @Override
            public void onMediaQueueOperationResult(int operationId, int status) {
                // The consumer ignores other queue operations and stays registered until a load
                // result arrives. On status 0 it clears the active tracks with an empty array.
                if (operationId == VideoCastManager.QUEUE_OPERATION_LOAD) {
                    if (status == 0) {
                        castManager.setActiveTrackIds(new long[0]);
                    }
                    castManager.removeVideoCastConsumer(this);
                }
            }
        };
        // Added before queueLoad so the result callback cannot arrive while no consumer is
        // listening.
        castManager.addVideoCastConsumer(consumer);
        // Connection exceptions from queueLoad go to the caller, after the consumer added above is
        // removed.
        try {
            // Passes repeat mode 0 and no custom data.
            castManager.queueLoad(items, startIndex, 0, null);
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            // Removing the consumer here keeps it from staying registered after a load that never
            // started.
            castManager.removeVideoCastConsumer(consumer);
            throw e;
        }
    }


    public static void castPhoto(MediaInfo media) {

        final VideoCastManager castManager = VideoCastManager.getInstance();

        // Logs and returns without casting if no manager instance is available.
        if (null == castManager) {
            Logger.w("", "castPhoto: Cast manager is NULL");
            return;
        }

        // Playback starts at once, from position 0.
        boolean shouldStartPlayback = true;
        int startPosition = 0;

        try {
            // checkConnectivity throws when the device is not connected, which skips loadMedia.
            // Both exceptions are only printed, so the caller learns nothing of the failure.
            castManager.checkConnectivity();
            castManager.loadMedia(media, shouldStartPlayback, startPosition);
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }
}
