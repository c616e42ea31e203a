package app.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class KeyedHandler {

    /**
     * Runs posted callbacks on the main thread. A callback posted under a key carries its KeyedRef
     * as msg.obj and gives up one hold on it once the callback has run. Handler runs a posted
     * callback in dispatchMessage, without calling handleMessage, so the release is made there.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            final Runnable callback = msg.getCallback();
            if (callback != null) {
                callback.run();
                // A runnable posted under the empty key has no token.
                if (msg.obj != null) release((KeyedRef) msg.obj);
            } else {
                super.dispatchMessage(msg);
            }
        }
    };

    /**
     * Gives up one hold from acquire. At zero the key is unmapped, so the next acquire for that
     * key starts a fresh token.
     */
    public static void release(KeyedRef keyedRef) {
        synchronized (keyedRefs) {
            if (--keyedRef.refCount == 0) {
                final String key = keyedRef.key;
                KeyedRef removed = keyedRefs.remove(key);
                // Another token has since been registered under this key; keep it.
                if (removed != null && removed != keyedRef) {
                    keyedRefs.put(key, removed);
                }
            }
        }
    }

    /**
     * Guarded by its own monitor; refCount is read and changed only under that lock.
     */
    public static final Map<String, KeyedRef> keyedRefs = new HashMap<>();

    /** Reference-counted token shared by all callbacks posted under the same key. */
    public static final class KeyedRef {
        public final String key;
        public int refCount = 0;

        public KeyedRef(String key) {
            this.key = key;
        }
    }

    /**
     * Returns the live token for key, creating it on first use. Each call must be matched by
     * exactly one release.
     */
    public static KeyedRef acquire(String key) {
        synchronized (keyedRefs) {
            KeyedRef keyedRef = keyedRefs.get(key);
            if (keyedRef == null) {
                keyedRef = new KeyedRef(key);
                keyedRefs.put(key, keyedRef);
            }
            keyedRef.refCount++;
            return keyedRef;
        }
    }

    public static void postDelayed(String key,
                                   Runnable r,
                                   long uptimeDelayMillis) {
        // An empty key posts the runnable without a token.
        if ("".equals(key)) {
            mainHandler.postDelayed(r, uptimeDelayMillis);
            return;
        }
        // Absolute uptime deadline, e.g. uptime 10000 ms plus a delay of 250 gives 10250.
        long when = SystemClock.uptimeMillis() + uptimeDelayMillis;
        // The shared token is also the message token, so removeCallbacksAndMessages(token) cancels
        // every callback posted under that key at once.
        mainHandler.postAtTime(r, acquire(key), when);
    }
}
