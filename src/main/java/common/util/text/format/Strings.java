package common.util.text.format;

/**
 * Starts a StringBuilder with a prefix, for building text by appends.
 */
public final class Strings {
    private Strings() { }

    public static StringBuilder prefixed(String prefix) {
        return new StringBuilder(prefix);
    }
}
