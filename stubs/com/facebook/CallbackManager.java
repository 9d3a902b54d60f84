/* Stand-in for the Facebook SDK's CallbackManager: hands the login result on to LoginManager (plain sign-in stand-in, see README). */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    /** Returns true when the result was the sign-in's (request code 64206) and was handed on. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LoginManager.LOGIN_REQUEST_CODE) {
                        return false;
                    }
                    return LoginManager.getInstance().onActivityResult(resultCode, data);
                }
            };
        }
    }
}
