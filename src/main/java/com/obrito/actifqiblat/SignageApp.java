/*
 * Application subclass that adds nothing to SignageApplication's own startup work.
 */
package com.obrito.actifqiblat;

import com.obrito.signagelib.SignageApplication;

public class SignageApp extends SignageApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
