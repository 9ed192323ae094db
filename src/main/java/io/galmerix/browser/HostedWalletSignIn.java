package io.galmerix.browser;

/** Compatibility rules for retired web-profile sign-in paths. */
final class HostedWalletSignIn {
    private static final String WALLET_APPROVAL =
            "https://vault.harbor.example/app/tool-approval";
    private static final String WALLET_RETURN =
            "https://vault.harbor.example/app/browser-sign-in-return";

    private HostedWalletSignIn() {}

    /** Returns whether the URL points at a retired hosted wallet sign-in page. */
    static boolean isRetiredSignInUrl(String url) {
        if (url == null) return false;
        // Matches exactly, or with only a fragment or query appended, so longer paths sharing the
        // prefix do not count.
        if (url.equals(WALLET_RETURN)
                || url.startsWith(WALLET_RETURN + "#")
                || url.startsWith(WALLET_RETURN + "?")) {
            return true;
        }
        // The approval page counts only with this fragment key.
        return url.startsWith(WALLET_APPROVAL + "#browser-profile-sign-in=");
    }
}
