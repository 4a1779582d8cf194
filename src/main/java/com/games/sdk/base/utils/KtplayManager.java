/*
 * Drives the KTPlay community entirely through reflection, so the SDK compiles and runs without
 * that library. Every call looks the class up by name and logs failures without throwing. Plain
 * actions go through call, which invokes a no-argument static method. Listeners go through
 * setListener, which builds a dynamic proxy of the setter's parameter interface and forwards its
 * callbacks to the game's listener. showBBS starts the library before the first show, and later
 * calls skip the start.
 */
package com.games.sdk.base.utils;

import android.app.Activity;
import android.content.Context;

import com.games.sdk.SdkKtplayListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The KTPlay community, reached by reflection like the SDK's other optional modules (callers
 * check SdkUtils2.isKTPlayAvailable first): com.ktplay.open.KTPlay's static startWithAppKey, show,
 * logout, release and its sound and availability listeners.
 */
public class KtplayManager {
    private static final String KTPLAY = "com.ktplay.open.KTPlay";

    /**
     * Process-wide flag that becomes true only after startWithAppKey succeeds; it is not reset by
     * logout or release.
     */
    private static boolean started;

    /** Starts KTPlay once with the app's key (settings ktplay_app_key, ktplay_app_secret), then opens it. */
    public static void showBBS(Activity activity) {
        // When the start throws, started stays false, so the next showBBS tries to start again;
        // show is still attempted this time.
        if (!started) {
            try {
                // The key and secret are read as string resources looked up by name, so both must
                // exist in the app's resources.
                Class.forName(KTPLAY).getMethod("startWithAppKey", Context.class, String.class, String.class)
                        .invoke(null, activity, activity.getString(SdkUtils.getResourceId("string", "ktplay_app_key")),
                                activity.getString(SdkUtils.getResourceId("string", "ktplay_app_secret")));
                started = true;
            } catch (Exception e) {
                SdkUtils.logError("KtplayManager", "startWithAppKey: " + e);
            }
        }
        call("show");
    }

    public static void logout() {
        call("logout");
    }

    public static void release() {
        call("release");
    }

    public static void setOnSoundStartListener(final SdkKtplayListener.OnSoundStartListener listener) {
        setListener("setOnSoundStartListener", new Runnable() {
            @Override
            public void run() {
                listener.onSoundStart();
            }
        }, null);
    }

    public static void setOnSoundStopListener(final SdkKtplayListener.OnSoundStopListener listener) {
        setListener("setOnSoundStopListener", new Runnable() {
            @Override
            public void run() {
                listener.onSoundStop();
            }
        }, null);
    }

    public static void setOnStatusChangeListener(final SdkKtplayListener.OnStatusChangedListener listener) {
        // The status listener, not a Runnable, is passed, so the proxy turns KTPlay's availability
        // callback into a boolean.
        setListener("setOnAvailabilityChangedListener", null, listener);
    }

    private static void call(String name) {
        try {
            // Only public static methods with no parameters can be reached this way; a missing
            // class or method is logged.
            Class.forName(KTPLAY).getMethod(name).invoke(null);
        } catch (Exception e) {
            SdkUtils.logError("KtplayManager", name + ": " + e);
        }
    }

    /**
     * Registers a KTPlay listener (the one-parameter static setter of that name) whose callbacks
     * reach the game's listener.
     */
    private static void setListener(String setter, final Runnable onEvent,
                                    final SdkKtplayListener.OnStatusChangedListener statusListener) {
        try {
            // Methods are matched by name and arity only, because the listener interface type is
            // known only at run time.
            for (Method m : Class.forName(KTPLAY).getMethods()) {
                if (!m.getName().equals(setter) || m.getParameterTypes().length != 1) {
                    continue;
                }
                Class<?> type = m.getParameterTypes()[0];
                // The proxy implements the setter's own parameter interface, so KTPlay can accept
                // it as a listener.
                Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object p, Method method, Object[] args) {
                                // Methods inherited from Object are answered here and never reach
                                // the game's listener.
                                if (method.getDeclaringClass() == Object.class) {
                                    return null;
                                }
                                // Every interface method triggers the callback, whatever its name.
                                // A first argument of Boolean.TRUE means available, and any other
                                // value or no arguments means unavailable.
                                if (statusListener != null) {
                                    statusListener.onStatusChanged(args != null && args.length > 0
                                            && Boolean.TRUE.equals(args[0]));
                                } else if (onEvent != null) {
                                    onEvent.run();
                                }
                                return null;
                            }
                        });
                m.invoke(null, proxy);
                // Only the first matching setter is used.
                return;
            }
            // Reached when the loop finds no static setter with this name and one parameter.
            SdkUtils.logError("KtplayManager", setter + " not found");
        } catch (Exception e) {
            SdkUtils.logError("KtplayManager", setter + ": " + e);
        }
    }
}
