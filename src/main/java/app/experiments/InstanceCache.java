/*
 * Lazily creates one FirebaseABTesting per namespace from a shared context and analytics provider,
 * and returns the cached one on later calls.
 */
package app.experiments;

import android.content.Context;

import androidx.annotation.GuardedBy;
import androidx.annotation.VisibleForTesting;

import com.google.firebase.abt.FirebaseABTesting;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.inject.Provider;

import java.util.HashMap;
import java.util.Map;

public class InstanceCache {

    public final Context context;
    public final Provider<AnalyticsConnector> provider;

    @GuardedBy("this")
    public final Map<String, FirebaseABTesting> instances = new HashMap<>();

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public InstanceCache(Context context, Provider<AnalyticsConnector> provider) {
        this.context = context;
        this.provider = provider;
    }

    @VisibleForTesting
    public FirebaseABTesting createInstance(String namespace) {
        return new FirebaseABTesting(this.context, this.provider, namespace);
    }

    /**
     * Synchronized so two threads asking for the same new namespace cannot both create an
     * instance; a null namespace is a valid HashMap key and is cached like any other.
     */
    public synchronized FirebaseABTesting getInstance(String namespace) {
        if (!this.instances.containsKey(namespace)) {
            this.instances.put(namespace, createInstance(namespace));
        }
        return this.instances.get(namespace);
    }
}
