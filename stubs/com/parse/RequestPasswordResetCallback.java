// Stand-in for the Parse SDK password-reset callback.
package com.parse;

public interface RequestPasswordResetCallback {
    void done(ParseException e);
}
