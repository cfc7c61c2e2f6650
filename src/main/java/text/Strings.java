package text;

/** String helpers for the permission checks' messages. */
public final class Strings {

    private Strings() {
    }

    /** Joins the parts in order. */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
