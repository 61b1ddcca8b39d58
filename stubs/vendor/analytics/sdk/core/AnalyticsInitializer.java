// Stand-in for the analytics SDK's initializer (vendor.analytics.sdk.core), which can't be had
// here. It only logs that the app started analytics after the user agreed to the policy.
package vendor.analytics.sdk.core;

import android.app.Application;

import com.welbebex.RpLogger;

public class AnalyticsInitializer {
    public static void initialize(Application application) {
        RpLogger.logInfo("AnalyticsInitializer initialize");
    }
}
