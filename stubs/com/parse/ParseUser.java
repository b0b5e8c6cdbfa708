// Stand-in for the Parse SDK user: a sign-in service that keeps its users in the process.
// Callbacks are delivered on the main thread, as the real service does.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ParseUser {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, ParseUser> USERS = new HashMap<>();
    private static ParseUser currentUser;

    private final Map<String, Object> data = new HashMap<>();
    private String username;
    private String password;
    private String email;
    private String objectId;

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public String getObjectId() {
        return objectId;
    }

    public boolean isAuthenticated() {
        return this == currentUser;
    }

    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    public static void logOut() {
        currentUser = null;
    }

    /**
     * A successful sign-up here leaves currentUser unchanged, unlike Parse, where signing up also
     * logs the user in, and a taken email is not checked.
     */
    public void signUpInBackground(final SignUpCallback callback) {
        ParseException error = null;
        if (USERS.containsKey(username)) {
            error = new ParseException(ParseException.USERNAME_TAKEN, "username " + username + " already taken");
        } else {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 10; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            objectId = id.toString();
            USERS.put(username, this);
        }
        final ParseException e = error;
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(e);
            }
        });
    }

    public static void logInInBackground(String username, String password, final LogInCallback callback) {
        ParseUser user = USERS.get(username);
        if (user != null && user.password != null && user.password.equals(password)) {
            currentUser = user;
        } else {
            user = null;
        }
        final ParseUser u = user;
        final ParseException e = u == null ? new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters") : null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(u, e);
            }
        });
    }

    /**
     * Only checks that some user has this email and sends nothing, while Parse emails a reset
     * link.
     */
    public static void requestPasswordResetInBackground(String email, final RequestPasswordResetCallback callback) {
        boolean found = false;
        for (ParseUser user : USERS.values()) {
            if (user.email != null && user.email.equals(email)) found = true;
        }
        final ParseException e = found ? null : new ParseException(ParseException.EMAIL_NOT_FOUND, "no user found with email " + email);
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(e);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
