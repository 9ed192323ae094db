/*
 * Hands every received broadcast intent, unchanged, to BrowserUpdater.handleInstallStatus for
 * install-status processing.
 */
package io.galmerix.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BrowserUpdater.handleInstallStatus(intent);
    }
}
