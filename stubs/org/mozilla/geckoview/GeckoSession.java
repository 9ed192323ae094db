// Stand-in for GeckoView's GeckoSession: GeckoView, the engine, is not served here. loadUri asks
// the navigation delegate and, unless the load is denied, reports the new location; it fetches
// and draws no page and reports no title.
package org.mozilla.geckoview;

import java.util.List;

public class GeckoSession {
    private NavigationDelegate navigationDelegate;
    private ContentDelegate contentDelegate;
    private boolean open;

    /**
     * The settings are dropped here, whereas GeckoView's session keeps them and returns them from
     * getSettings.
     */
    public GeckoSession(GeckoSessionSettings settings) {
    }

    /**
     * The runtime is ignored, whereas GeckoView attaches the session to it.
     */
    public void open(GeckoRuntime runtime) {
        open = true;
    }

    public void close() {
        open = false;
    }

    public void loadUri(String uri) {
        NavigationDelegate navigation = navigationDelegate;
        if (!open || navigation == null) return;
        GeckoResult<AllowOrDeny> decision = navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (decision == null) decision = GeckoResult.fromValue(AllowOrDeny.ALLOW);
        decision.accept(answer -> {
            if (answer != AllowOrDeny.DENY && open) navigation.onLocationChange(this, uri, List.of(), false);
        }, null);
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                this.uri = uri;
            }
        }
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {
        }

        default void onExternalResponse(GeckoSession session, WebResponse response) {
        }
    }

    public interface PermissionDelegate {
        class ContentPermission {
        }
    }
}
