// Stand-in for GeckoView's GeckoRuntime: GeckoView is not served here. It runs no engine; it only
// keeps the activity delegate that the app registers.
package org.mozilla.geckoview;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GeckoRuntime {
    private ActivityDelegate activityDelegate;

    private GeckoRuntime() {
    }

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime();
    }

    public void setActivityDelegate(ActivityDelegate delegate) {
        activityDelegate = delegate;
    }

    public ActivityDelegate getActivityDelegate() {
        return activityDelegate;
    }

    public interface ActivityDelegate {
        GeckoResult<Intent> onStartActivityForResult(PendingIntent intent);
    }
}
