// Stand-in for GeckoView's WebResponse: GeckoView is not served here.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * No status code is kept here, whereas GeckoView's WebResponse also carries statusCode and
 * redirected.
 */
public class WebResponse {
    public final String uri;
    /** Header names compare without regard to case, as in HTTP. */
    public final Map<String, String> headers;
    public final InputStream body;

    private WebResponse(Builder builder) {
        uri = builder.uri;
        headers = builder.headers;
        body = builder.body;
    }

    public static class Builder {
        private final String uri;
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private InputStream body;

        public Builder(String uri) {
            this.uri = uri;
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Builder body(InputStream stream) {
            body = stream;
            return this;
        }

        public WebResponse build() {
            return new WebResponse(this);
        }
    }
}
