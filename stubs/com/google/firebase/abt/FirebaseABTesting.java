// Stand-in for the Firebase A/B Testing SDK's FirebaseABTesting: keeps what it was made with (no experiment service here)
package com.google.firebase.abt;

import android.content.Context;

import inject.Provider;
import payload.ExperimentPayload;

public class FirebaseABTesting {

    public final Context context;
    public final Provider<ExperimentPayload> provider;
    public final String namespace;

    public FirebaseABTesting(Context context, Provider<ExperimentPayload> provider, String namespace) {
        this.context = context;
        this.provider = provider;
        this.namespace = namespace;
    }
}
