// Stand-in for the ad verification SDK's holder of the app Context (no verification service here)
package bridge;

import android.content.Context;

public class AppContextProvider {

    public static AppContextProvider instance = new AppContextProvider();

    /** Set by whoever starts the SDK. */
    public Context context;

    public static AppContextProvider getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
