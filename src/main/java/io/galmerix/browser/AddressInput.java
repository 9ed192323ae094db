package io.galmerix.browser;

import android.icu.text.IDNA;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns address-bar text into a normalized http(s) URL, a search URL, or null when the
 * input is rejected.
 */
final class AddressInput {
  /**
   * Upper bound, in chars, on both the raw input and every URL returned.
   */
  private static final int MAX_URL_LENGTH = 8_192;
  /**
   * Detects a leading scheme such as "mailto:" so that unsupported schemes are refused instead of
   * searched.
   */
  private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
  /**
   * Query prefixes that would otherwise parse as a scheme; a match forces a search.
   */
  private static final Pattern SEARCH_OPERATOR = Pattern.compile(
      "^(?:site|filetype|ext|intitle|allintitle|inurl|allinurl|intext|allintext|before|after|related|define|cache|source):",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern DECIMAL = Pattern.compile("[0-9]+");
  /**
   * Matches hex-form final labels such as "0x7f"; a bare "0x" also matches because of the star.
   */
  private static final Pattern HEX_INTEGER = Pattern.compile("0x[0-9a-f]*");
  private static final IDNA HOST_NAMES =
      IDNA.getUTS46Instance(
          IDNA.USE_STD3_RULES
              | IDNA.CHECK_BIDI
              | IDNA.CHECK_CONTEXTJ
              | IDNA.NONTRANSITIONAL_TO_ASCII);

  private AddressInput() {}

  static String resolve(String input) {
    // Length is checked before trimming, so surrounding whitespace counts toward the limit.
    if (input == null || input.length() > MAX_URL_LENGTH || hasInvalidInput(input)) {
      return null;
    }
    String trimmed = input.trim();
    // Scheme-relative input is refused rather than given an https scheme.
    if (trimmed.isEmpty() || trimmed.startsWith("//")) {
      return null;
    }

    String lower = trimmed.toLowerCase(Locale.ROOT);
    if (lower.startsWith("http:") || lower.startsWith("https:")) {
      return normalizeWebUrl(trimmed);
    }
    // Runs before bare-host parsing, so "site:example.com" is searched instead of being read as
    // scheme "site".
    if (SEARCH_OPERATOR.matcher(trimmed).find()) {
      return search(trimmed);
    }

    String web = normalizeWebUrl("https://" + trimmed);
    if (web != null && isRecognizableHost(URI.create(web).getHost())) {
      return web;
    }
    if (SCHEME.matcher(trimmed).find() || hasAddressPort(trimmed)) {
      return null;
    }
    return search(trimmed);
  }

  private static String search(String query) {
    try {
      String search = "https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8");
      return search.length() <= MAX_URL_LENGTH ? search : null;
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  static boolean isWebUrl(String input) {
    return input != null && input.indexOf(' ') < 0 && normalizeWebUrl(input) != null;
  }

  /**
   * Returns null for every rejection instead of throwing.
   */
  static String normalizeWebUrl(String input) {
    if (input == null || input.length() > MAX_URL_LENGTH || hasUnsafeCharacters(input)) {
      return null;
    }
    try {
      // Only spaces are escaped; any other illegal character raises URISyntaxException and yields
      // null.
      URI parsed = new URI(input.replace(" ", "%20"));
      String scheme = parsed.getScheme();
      String authority = parsed.getRawAuthority();
      // Refuses non-http(s) schemes, URIs without an authority, user info ('@') and
      // percent-escaped authorities.
      if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
          || authority == null
          || authority.indexOf('@') >= 0
          || authority.indexOf('%') >= 0) {
        return null;
      }
      authority = normalizeAuthority(authority);
      if (authority == null) {
        return null;
      }
      StringBuilder result =
          new StringBuilder()
              .append(scheme.toLowerCase(Locale.ROOT))
              .append("://")
              .append(authority)
              .append(parsed.getRawPath());
      if (parsed.getRawQuery() != null) {
        result.append('?').append(parsed.getRawQuery());
      }
      if (parsed.getRawFragment() != null) {
        result.append('#').append(parsed.getRawFragment());
      }
      // Reparsing checks the rebuilt string, and toASCIIString percent-encodes remaining non-ASCII
      // in path, query and fragment.
      String normalized = new URI(result.toString()).toASCIIString();
      return normalized.length() <= MAX_URL_LENGTH ? normalized : null;
    } catch (IllegalArgumentException | URISyntaxException ignored) {
      return null;
    }
  }

  /**
   * Returns host plus optional canonical port, or null. Bracketed literals are only lowercased
   * here, and whatever follows ']' is treated as port text.
   */
  private static String normalizeAuthority(String authority) {
    String host;
    String port;
    if (authority.startsWith("[")) {
      int close = authority.indexOf(']');
      if (close < 0) {
        return null;
      }
      host = authority.substring(0, close + 1).toLowerCase(Locale.ROOT);
      port = authority.substring(close + 1);
    } else {
      int colon = authority.indexOf(':');
      String dnsHost = colon >= 0 ? authority.substring(0, colon) : authority;
      IDNA.Info info = new IDNA.Info();
      StringBuilder ascii = new StringBuilder();
      HOST_NAMES.nameToASCII(dnsHost, ascii, info);
      host = ascii.toString().toLowerCase(Locale.ROOT);
      if (info.hasErrors() || !isDnsOrIpv4Host(host)) {
        return null;
      }
      port = colon >= 0 ? authority.substring(colon) : "";
    }

    if (!port.isEmpty()) {
      String digits = port.substring(1);
      // Port text must be ':' followed by one to five digits; ":" alone fails because the digit
      // string is empty.
      if (!port.startsWith(":") || digits.length() > 5 || !DECIMAL.matcher(digits).matches()) {
        return null;
      }
      int value = Integer.parseInt(digits);
      // Zero and values above 65535 are rejected; five digits let 99999 reach this check.
      if (value == 0 || value > 0xFFFF) {
        return null;
      }
      // Rewriting drops leading zeros, so ":0080" becomes ":80".
      port = ":" + value;
    }
    return host + port;
  }

  private static boolean isDnsOrIpv4Host(String host) {
    // A single trailing dot, as in "example.com.", is tolerated.
    if (host.endsWith(".")) {
      host = host.substring(0, host.length() - 1);
    }
    if (host.isEmpty() || host.length() > 253) {
      return false;
    }
    // Limit -1 keeps empty labels, so "1.2.3." still counts four labels and then fails on the
    // empty one.
    String[] labels = host.split("\\.", -1);
    String last = labels[labels.length - 1];
    if (!DECIMAL.matcher(last).matches() && !HEX_INTEGER.matcher(last).matches()) {
      return true;
    }
    // A numeric final label is only accepted as part of a dotted-quad IPv4 literal.
    if (labels.length != 4) {
      return false;
    }
    for (String label : labels) {
      if (label.length() > 3
          || !DECIMAL.matcher(label).matches()
          || (label.length() > 1 && label.startsWith("0"))
          || Integer.parseInt(label) > 255) {
        return false;
      }
    }
    return true;
  }

  /**
   * Single words such as "foo" fail this test and are searched instead.
   */
  private static boolean isRecognizableHost(String host) {
    return host != null
        && (host.equals("localhost") || host.startsWith("[") || host.indexOf('.') >= 0);
  }

  private static boolean hasAddressPort(String input) {
    int colon = input.indexOf(':');
    if (colon < 0) {
      return false;
    }
    String beforePort = input.substring(0, colon);
    return beforePort.startsWith("[")
        ? beforePort.substring(1).matches("[0-9a-fA-F]*")
        : beforePort.matches("[0-9]+(?:\\.[0-9]+)+");
  }

  private static boolean hasInvalidInput(String input) {
    return input.codePoints()
        .anyMatch(codePoint -> codePoint == '\\' || Character.isISOControl(codePoint));
  }

  /**
   * Stricter than hasInvalidInput; applied to every URL candidate, including ones built from
   * suggestions.
   */
  private static boolean hasUnsafeCharacters(String input) {
    // Reject format characters such as bidirectional controls,
    // but keep ZWNJ/ZWJ available.
    return input.codePoints()
        .anyMatch(
            codePoint ->
                codePoint == '\\'
                    || Character.isISOControl(codePoint)
                    || Character.getType(codePoint) == Character.FORMAT
                        && codePoint != 0x200C
                        && codePoint != 0x200D);
  }
}
