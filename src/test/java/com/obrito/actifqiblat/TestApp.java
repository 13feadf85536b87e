package com.obrito.actifqiblat;

import android.content.Context;

import com.bravivex.lib.BravivexApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test helper: starts SignageApp again as a new process would, on the same data. The process-wide
 * state that BravivexApplication keeps in static fields (the database helpers, the device id) is
 * cleared first, since Robolectric keeps it from one test to the next.
 */
public final class TestApp {

    private TestApp() {
    }

    public static SignageApp restart() throws Exception {
        // Both database helper fields are nulled so the new app cannot reuse the helpers that the
        // previous test's app opened.
        for (String name : new String[]{"instance", "quran_instance"}) {
            set(name, null);
        }
        set("deviceId", "");
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        SignageApp app = new SignageApp();
        // attachBaseContext is protected, so it is called through reflection; it must run before
        // onCreate, in the same order Android uses.
        Method attach = BravivexApplication.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, base);
        app.onCreate();
        return app;
    }

    private static void set(String name, Object value) throws Exception {
        Field field = BravivexApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
