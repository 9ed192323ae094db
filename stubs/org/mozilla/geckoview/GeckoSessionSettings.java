// Stand-in for GeckoView's GeckoSessionSettings: GeckoView is not served here.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    /**
     * Nothing here reads these back, unlike GeckoView, whose settings expose them through getters.
     */
    private final String contextId;
    private final boolean privateMode;

    private GeckoSessionSettings(String contextId, boolean privateMode) {
        this.contextId = contextId;
        this.privateMode = privateMode;
    }

    public static final class Builder {
        private String contextId;
        private boolean privateMode;

        public Builder contextId(String value) {
            contextId = value;
            return this;
        }

        public Builder usePrivateMode(boolean flag) {
            privateMode = flag;
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings(contextId, privateMode);
        }
    }
}
