// Stand-in for the Parse SDK sign-up callback.
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}
