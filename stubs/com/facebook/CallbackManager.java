// Stand-in for the Facebook SDK (CallbackManager): the stand-in dialogs answer their callbacks directly, so no activity result is Facebook's
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
