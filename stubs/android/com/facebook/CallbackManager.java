// Stand-in for the Facebook SDK's sign-in: no Facebook activity runs, so results come straight from
// LoginManager and nothing arrives here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
