/*
 * Holds the app-wide constant values: request and status codes, file type codes, preference and
 * database key names, file extensions, path segments and user-facing status messages. Most members
 * are static final, so their int, boolean and String values are compile-time constants that Java
 * copies into each class reading them, and changing one means recompiling those classes. Three
 * fields, isPremiumVersion, LAST_LOGIN_USER_ID and LOGIN_MODE_KEY, are static but not final and
 * act as reassignable process-wide state. Message and UtilsNew read several of these keys and path
 * segments.
 */
package com.app.common.util;

public class Constants {

    // File Sharing
    public static final String GALLERY_MODE = "galleryMode";
    public static final String CAMERA_MODE = "cameraMode";

    /**
     * These quick-access codes reuse 100 and 200, the same values as START_FOLDER_VIEW_ACTIVITY
     * and START_SHARE_ACTIVITY, so a receiver cannot tell the two groups apart by value alone.
     */
    public static final int QUICK_CAMERA_ACCESS  = 100;
    public static final int QUICK_GALLERY_ACCESS = 200;

    /**
     * Listed out of numeric order; with CAPTURE_ACTIVITY_REQUEST_CODE (400) and
     * PICK_FROM_GALLERY_REQUEST_CODE (700) these use ten distinct values from 100 to 1000, so a
     * new code should avoid all of them.
     */
    public static final int START_FOLDER_VIEW_ACTIVITY      = 100;
    public static final int START_SHARE_ACTIVITY            = 200;
    public static final int START_PHOTO_VIEWER_VIEW_ACTIVITY= 300;
    public static final int START_CAST_VIEWER_VIEW_ACTIVITY = 1000;
    public static final int START_IMPORT_ACTIVITY           = 500;
    public static final int START_MANAGE_FOLDERS_ACTIVITY   = 600;
    public static final int START_EXPLORER_VIEW_ACTIVITY    = 800;
    public static final int START_PRIVATE_FILE_EXPLORER     = 900;

    /**
     * -1 marks an unknown type; the concrete types take 0, 1, 2 and 4, and 3 is not assigned here.
     */
    public static final int FILE_TYPE_UNDEFINED     = -1;
    public static final int FILE_TYPE_IMAGE         = 0;
    public static final int FILE_TYPE_VIDEO         = 1;
    public static final int FILE_TYPE_AUDIO         = 2;
    public static final int FILE_TYPE_FOLDER        = 4;

    /**
     * Broad categories sit in their own range, 30 and 31, apart from the single-type values above.
     */
    public static final int FILE_TYPE_MEDIA      = 30;
    public static final int FILE_TYPE_NON_MEDIA  = 31;

    public static final String FILE_MIME_TYPE_UNDEFINED = "";

    public static final String BROADCAST_ACTION = "com.app.ui.BROADCAST";
    public static final String ACTION_STATUS    = "action_status";
    /**
     * These suffixes include the leading dot and can be appended straight to a name, unlike the
     * FILE_EXTENSION_ values further down, which hold the extension without its dot.
     */
    public static final String VAULT_FILE_EXTENSION = ".vlt";
    public static final String MP4_FILE_EXTENSION   = ".mp4";
    public static final String JPEG_FILE_EXTENSION  = ".jpg";
    /**
     * PRIVATE_CONTENTS is a bare name that UtilsNew.toRootDir uses as a child of the user
     * directory, while the two _PATH values below start with a slash because UtilsNew splits and
     * rebuilds absolute path strings with them.
     */
    public static final String PRIVATE_CONTENTS     = "privateContents";
    public static final String PRIVATE_THUMBNAIL_PATH = "/thumbnails";
    public static final String PRIVATE_CONTENTS_PATH = "/privateContents";
    public static final String EULA_ACCEPTED        = "EULA_ACCEPTED";
    public static final String HELP_DRAWER_SHOWN    = "HELP_DRAWER_SHOWN";

    // Config TABLE Keys
    public static final String LAST_CONFIG_TIME = "lastConfigTime";
    /**
     * 86400000 = 24 × 60 × 60 × 1000, so the value is in milliseconds.
     */
    public static final long CONFIG_REFRESH_TIME = 86400000L; // 24 hours
    public static final String PROMOTION_CHROMECAST = "PROMOTION_CHROMECAST";
    public static final String SKIP_COUNTER = "SKIP_COUNTER";

    public static final String TEMP_DIR                     = "/temp";
    public static final int    THUMBNAIL_IMAGE_WIDTH        = 512;
    public static final int    THUMBNAIL_IMAGE_HEIGHT       = 512;


    // DB Constants
    public static final String DB_TABLE_PRIVATE_FILE            = "TABLE_PRIVATE_FILE";
    public static final String DB_TABLE_PRIVATE_FILE_PRIMARY_KEY= "KEY";
    public static final String DB_SRC_FILE_PATH                 = "SRC_FILE_PATH";
    public static final String DB_PARENT_FILE_PATH              = "PARENT_FILE_PATH";
    public static final String DB_CURRENT_FILE_PATH             = "CURRENT_FILE_PATH";
    public static final String DB_CONTENT_TYPE                  = "CONTENT_TYPE";
    public static final String DB_EXTENSION                     = "EXTENSION";
    public static final String DB_THUMBNAIL_PATH                = "DB_THUMBNAIL_PATH";

    public static final int NO_CHANGE = 0;
    public static final int CHANGE    = 1;

    public static final String OPTIONS                 = "Option";
    /**
     * Each operation has a start, completed and aborted message, matching the started, aborted and
     * completed action codes below.
     */
    public static final String HIDING_PROCESS_START    = "Hiding process starts ...";
    public static final String HIDING_PROCESS_COMPLETED= "Hiding process complete successfully.";
    public static final String HIDING_PROCESS_ABORTED  = "Hiding process aborted.";

    public static final String UNHIDING_PROCESS_START    = "Unhiding process starts ...";
    public static final String UNHIDING_PROCESS_COMPLETED= "Unhiding process complete successfully.";
    public static final String UNHIDING_PROCESS_ABORTED  = "Unhiding process aborted.";

    public static final String DELETE_PROCESS_START    = "Deleting process starts ...";
    public static final String DELETE_PROCESS_COMPLETED= "Deleting process complete successfully.";
    public static final String DELETE_PROCESS_ABORTED  = "Deleting process aborted.";

    public static final String RENAME_PROCESS_START    = "Renaming process starts ...";
    public static final String RENAME_PROCESS_COMPLETED= "Renaming process complete successfully.";
    public static final String RENAME_PROCESS_ABORTED  = "Renaming process aborted.";


    public static final String MOVE_PROCESS_START    = "Moving process starts ...";
    public static final String MOVE_PROCESS_COMPLETED= "Moving process complete successfully.";
    public static final String MOVE_PROCESS_ABORTED  = "Moving process aborted.";

    /**
     * The hundreds digit names the operation (1 hide, 2 unhide, 3 rename, 4 move, 5 delete) and
     * the units digit the phase (0 started, 1 aborted, 2 completed); for example 302 is a
     * completed rename.
     */
    public static final int HIDE_ACTION_STARTED     = 100;
    public static final int HIDE_ACTION_ABORTED     = 101;
    public static final int HIDE_ACTION_COMPLETED   = 102;
    public static final int UNHIDE_ACTION_STARTED   = 200;
    public static final int UNHIDE_ACTION_ABORTED   = 201;
    public static final int UNHIDE_ACTION_COMPLETED = 202;
    public static final int RENAME_ACTION_STARTED   = 300;
    public static final int RENAME_ACTION_ABORTED   = 301;
    public static final int RENAME_ACTION_COMPLETED = 302;
    public static final int MOVE_ACTION_STARTED     = 400;
    public static final int MOVE_ACTION_ABORTED     = 401;
    public static final int MOVE_ACTION_COMPLETED   = 402;
    public static final int DELETE_ACTION_STARTED   = 500;
    public static final int DELETE_ACTION_ABORTED   = 501;
    public static final int DELETE_ACTION_COMPLETED = 502;

    public static final int ACTION_NONE = 0;
    public static final int APP_UPDATE_ACTION = 1;
    public static final int APP_MIGRATE_ACTION = 2;

    // Chromecast Status
    public static final int CC_STATE_CONNECTTED         = 4;
    /**
     * Cast states are not declared in numeric order; by value they run 0 not connected, 1 route
     * selected, 2 connecting, 3 waiting, 4 connected, 5 playing.
     */
    public static final int CC_STATE_WAITING            = 3;
    public static final int CC_STATE_CONNECTTING        = 2;
    public static final int CC_STATE_ROUTE_SELECTED     = 1;
    public static final int CC_STATE_NOT_CONNECTTED     = 0;
    public static final int CC_STATE_PLAYING            = 5;


    public static final int CC_ERROR_ON_ROUTE_UNSELECTED  = 1;
    public static final int CC_ERROR_SELECTED_DEVICE_IS_NULL= 2;
    public static final int CC_ERROR_FAIL_TO_CONNECT        = 3;

    public static final int SOURCE_TYPE_FILE        = 1;
    public static final int SOURCE_TYPE_DIRECTORY   = 2;

    /**
     * In date-pattern syntax HH is the 0 to 23 hour, so formatted times carry no AM/PM marker.
     */
    public static final String    FILE_DATE_FORMAT          = "yyyy-MM-dd HH:mm:ss";

    public static final String    FILE_EXTENSION_MP3    = "mp3";
    public static final String    FILE_EXTENSION_GIF    = "gif";

    public static final String    FILE_EXTENSION_MP4    = "mp4";

    public static final String    FILE_EXTENSION_3GP    = "3gp";
    public static final String    FILE_EXTENSION_FLV    = "flv";
    public static final String    FILE_EXTENSION_WEBM   = "webm";

    public static final String    FILE_EXTENSION_JPEG   = "jpeg";
    public static final String    FILE_EXTENSION_JPG    = "jpg";
    public static final String    FILE_EXTENSION_PNG    = "png";

    public static final String    FOLDER_EXTENSION      = "DIR";

    public static final int DEVICE_PHONE = 1;
    public static final int DEVICE_LARGE_TABLET = 2;
    public static final int DEVICE_XLARGE_TABLET= 3;

    public static final double VOLUME_INCREMENT = 0.05;

    /**
     * These are preference keys; Message.showToast reads SHOW_INFO_MESSAGES and treats an unset
     * value as true.
     */
    public static final String SHOW_INFO_MESSAGES = "showToastOnHideAndUnhide";
    public static final String VIBRATE            = "vibrateOnHideAndUnhide";
    public static final String PLAY_SOUND         = "soundOnHideAndUnhide";
    public static final String UNHIDE_VISIBILITY  = "unhideVisibility";
    public static final String DELETE_CONFIRMATION= "showConfirmationMessageOnDelete";

    /**
     * As a final boolean this is a compile-time constant, so branches on it in other classes are
     * fixed when those classes are compiled.
     */
    public static final boolean AD_TEST_MODE_ENABLE = false;
    public static final String EVENT_CAPTURE_PHOTO  = "Capture Photo";
    public static final String EVENT_CAPTURE_VIDEO  = "Capture Video";
    public static final String EVENT_VIEW_SETTINGS  = "View Settings UI";
    public static final String EVENT_HIDE           = "Hide File";
    public static final String EVENT_HIDE_START     = "Hide Start";
    public static final String EVENT_HIDE_END       = "Hide End";
    public static final String EVENT_CLICK_BUY      = "Click Buy Button";

    /**
     * These hold the same values as FILE_TYPE_IMAGE, FILE_TYPE_VIDEO and FILE_TYPE_AUDIO (0, 1,
     * 2).
     */
    public static final int PHOTO_TYPE = 0;
    public static final int VIDEO_TYPE = 1;
    public static final int AUDIO_TYPE = 2;

    // USER flow Keys
    public static final String USER_OBJECT_ID                   = "USER_OBJECT_ID";
    /**
     * UtilsNew.getUserId joins USER_OBJECT_ID, an underscore and the user name into a per-user
     * preference key, so user u1 maps to USER_OBJECT_ID_u1.
     */
    public static final String USER_NAME                        = "USER_NAME";
    public static final String USER_PASSWORD                    = "USER_PASSWORD";
    public static final String USER_REQUESTED_PASSWORD_RESET    = "USER_REQUESTED_PASSWORD_RESET";
    public static final String USER_ALREADY_SIGN_UP             = "USER_ALREADY_SIGN_UP";

    /**
     * Not final: any code can reassign this flag, and every reader in the process sees the new
     * value.
     */
    public static boolean isPremiumVersion = false;
    public static String LAST_LOGIN_USER_ID = "LAST_LOGIN_USER_ID";
    public static final String ALL_LOGIN_USERS_NAME_ARRAY = "ALL_LOGIN_USERS_NAME_ARRAY";
    /**
     * The separator is the literal word COMMA, not a comma character.
     */
    public static final String USERNAME_SEPERATOR = "COMMA";

    public static String LOGIN_MODE_KEY = "loginMode";
    /**
     * UtilsNew.getUserId consults these modes only when no authenticated Parse user exists:
     * offline reads a stored id, skip gives an empty id, and online or any other value gives null.
     */
    public static final int LOGIN_MODE_OFFLINE  = 0; // Login flow
    public static final int LOGIN_MODE_ONLINE   = 1;
    public static final int LOGIN_MODE_SKIP     = 2;
    public static final int LOGIN_MODE          = 4; // Intent Key

    public static final int PICK_FOLDER_OLNY        = 1;
    public static final int PICK_FILE_AND_FOLDER    = 2;
    public static final int PICK_FILE_OLNY          = 3;

    public static final int CAPTURE_ACTIVITY_REQUEST_CODE = 400;
    public static final int PICK_FROM_GALLERY_REQUEST_CODE = 700;

    public static final String IS_PROBLEM_IN_CAPTURE = "isProblemInCapture";
    /**
     * Capture modes are strings, unlike the int PHOTO_TYPE and VIDEO_TYPE, so they are compared as
     * text.
     */
    public static final String MODE_PHOTO = "1";
    public static final String MODE_VIDEO = "2";

    public static final String WIND_EXPLORER_SP = "WIND_EXPLORER_SHARED_PREFERNCES";

    public Constants() {
    }

}
