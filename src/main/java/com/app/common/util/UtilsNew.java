/*
 * Finds a user's private storage root and stored object id, and maps paths under privateContents
 * to the matching paths under thumbnails. Paths are built as strings and split around the
 * Constants path segments, so the mapping helpers expect the layout that toRootDir produces.
 */
package com.app.common.util;

import android.content.Context;
import android.os.Environment;

import com.app.common.SharedPreferencesController;
import com.app.ui.R;
import com.parse.ParseUser;

import java.io.File;

public class UtilsNew {

    /**
     * Returns the privateContents child of <external>/.cache/.<base_path><userId> only when that
     * user directory exists, otherwise null; the child itself is not checked. A null userId is
     * treated as empty.
     */
    public static File toRootDir(Context context,  String userId){

        userId = userId == null?"":userId;

        String basePath = context.getResources().getString(R.string.base_path);
        basePath += userId;

        String userBasePathFileStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.cache/." + basePath;

        File userBasePathFile = new File(userBasePathFileStr);
        if (userBasePathFile.exists()) {
            return new File(userBasePathFile, Constants.PRIVATE_CONTENTS);
        } else {
            return null;
        }
    }

    /**
     * An authenticated Parse user's object id is returned whatever loginMode is; otherwise offline
     * reads the USER_OBJECT_ID_<userName> preference, skip gives "" and any other mode gives null.
     */
    public static String getUserId(Context context, String userName, int loginMode) {

        ParseUser currentUser = ParseUser.getCurrentUser();
        String  userObjectId;
        if(currentUser != null && currentUser.isAuthenticated()) {
            userObjectId = currentUser.getObjectId();
        } else {
            if(loginMode == Constants.LOGIN_MODE_OFFLINE) {
                SharedPreferencesController sp = SharedPreferencesController.getInstance(context);

                String key = Constants.USER_OBJECT_ID + "_" + userName;
                userObjectId = sp.getValueFromShPreferences(key);
            } else if(loginMode == Constants.LOGIN_MODE_SKIP) {
                userObjectId = "";
            } else {
                userObjectId = null;
            }
        }

        return userObjectId;
    }

    /*
     *   Maps a file under privateContents to the matching file under thumbnails,
     *   with the given prefix put before the file name:
     *
     *   cache/.abc/privateContents/a/b/c/xyz.png  -----------> cache/.abc/thumbnails/a/b/c/<prefix>xyz.png
     */

    public static File mapActualFileToThumbnailWithOutDot(File actualFile, String prefix) {

        // split takes a regular expression, and the path must contain /privateContents, otherwise
        // paths has one element and paths[1] throws; text after a second occurrence is dropped.
        String[] paths = actualFile.getAbsolutePath().split(Constants.PRIVATE_CONTENTS_PATH);

        StringBuilder b = new StringBuilder();
        b.append(paths[0]);
        b.append(Constants.PRIVATE_THUMBNAIL_PATH);
        b.append(paths[1]);

        File thumbnailFile = new File(b.toString());

        File newThumbnailFile = new File(thumbnailFile.getParentFile(), prefix+thumbnailFile.getName());
        return newThumbnailFile;
    }

    public static File mapToThumbnailDirWithoutDot(File privateShownDir, String userId) {

        // split drops trailing empty strings, so a path ending in <userId>/privateContents gives
        // one element, the root case; with userId u1, /s/.bu1/privateContents/a becomes
        // /s/.bu1/thumbnails/a.
        String[] paths = privateShownDir.getAbsolutePath().split(userId + Constants.PRIVATE_CONTENTS_PATH);

        String pathAfterThumbnail;
        if(paths.length == 1) { // PrivateContent
            pathAfterThumbnail = "";
        } else {
            pathAfterThumbnail = paths[1]; // /a/b/c/d
        }
        StringBuilder b = new StringBuilder();
        b.append(paths[0]);
        b.append(userId +Constants.PRIVATE_THUMBNAIL_PATH);
        b.append(pathAfterThumbnail);

        File thumbnailFile = new File(b.toString());
        if(!thumbnailFile.exists()) {
            thumbnailFile.mkdirs();
        }
        return thumbnailFile;
    }

    public UtilsNew() {
    }

}
