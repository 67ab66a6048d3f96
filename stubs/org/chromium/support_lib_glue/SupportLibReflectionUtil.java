// Stand-in for the installed WebView's support-library glue (what a phone's Android System WebView
// ships): the multi-profile side that androidx.webkit talks to. Compiled for the tests and the
// start only. Each profile gets its own cookie store, so account spaces do not share cookies.
package org.chromium.support_lib_glue;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class SupportLibReflectionUtil {
    private static final Factory FACTORY = new Factory();

    private SupportLibReflectionUtil() {}

    /** Called by androidx.webkit's WebViewGlueCommunicator through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return handler(FACTORY);
    }

    /** Calls the same-named public method of a plain object, as a boundary interface would. */
    static InvocationHandler handler(Object target) {
        return (proxy, method, arguments) -> {
            int count = arguments == null ? 0 : arguments.length;
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method.getName()) && candidate.getParameterCount() == count) {
                    try {
                        return candidate.invoke(target, arguments);
                    } catch (InvocationTargetException failure) {
                        throw failure.getCause();
                    }
                }
            }
            throw new UnsupportedOperationException("WebView stand-in lacks " + method.getName());
        };
    }

    public static final class Factory {
        private final Map<WebView, InvocationHandler> providers = new WeakHashMap<>();
        private final Map<WebView, Provider> profiles = new WeakHashMap<>();
        private final Store store = new Store(this);

        public String[] getSupportedFeatures() {
            // Only these two features are reported, so androidx.webkit treats every other feature
            // as unsupported.
            return new String[] {"MULTI_PROFILE", "MULTI_PROCESS_QUERY"};
        }

        public InvocationHandler getStatics() { return handler(new Statics()); }

        public synchronized InvocationHandler createWebView(WebView web) {
            return providers.computeIfAbsent(web, key -> {
                Provider provider = new Provider(store);
                profiles.put(key, provider);
                return handler(provider);
            });
        }

        public InvocationHandler getProfileStore() { return handler(store); }

        synchronized boolean inUse(String name) {
            for (Map.Entry<WebView, Provider> entry : profiles.entrySet()) {
                ShadowWebView shadow = Shadow.extract(entry.getKey());
                if (name.equals(entry.getValue().name) && !shadow.wasDestroyCalled()) return true;
            }
            return false;
        }
    }

    public static final class Statics {
        /**
         * This is fixed at true, whereas the installed WebView reports whether its renderer runs
         * in a separate process.
         */
        public boolean isMultiProcessEnabled() { return true; }
    }

    public static final class Provider {
        private final Store store;
        private String name;

        Provider(Store store) { this.store = store; }

        public void setProfile(String profile) {
            store.getOrCreateProfile(profile);
            name = profile;
        }

        public InvocationHandler getProfile() {
            return store.getOrCreateProfile(name == null ? "Default" : name);
        }
    }

    public static final class Store {
        private final Factory factory;
        private final Map<String, Profile> profiles = new LinkedHashMap<>();

        Store(Factory factory) { this.factory = factory; }

        public synchronized InvocationHandler getOrCreateProfile(String name) {
            return handler(profiles.computeIfAbsent(name, Profile::new));
        }

        /**
         * The Default profile exists here only once it has been created, so until then this gives
         * null, while androidx.webkit always has a Default profile.
         */
        public synchronized InvocationHandler getProfile(String name) {
            Profile profile = profiles.get(name);
            return profile == null ? null : handler(profile);
        }

        public synchronized List<String> getAllProfileNames() { return new ArrayList<>(profiles.keySet()); }

        /**
         * Any name can be removed here, including Default, which androidx.webkit refuses to
         * delete.
         */
        public synchronized boolean deleteProfile(String name) {
            if (!profiles.containsKey(name)) return false;
            if (factory.inUse(name)) throw new IllegalStateException("Profile " + name + " is in use");
            profiles.remove(name);
            return true;
        }
    }

    public static final class Profile {
        private final String name;
        private final CookieManager cookies = new RoboCookieManager();

        Profile(String name) { this.name = name; }

        public String getName() { return name; }

        public CookieManager getCookieManager() { return cookies; }
    }
}
