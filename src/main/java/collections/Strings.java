package collections;

public final class Strings {
    /** The first of the given strings; the caller makes sure there is one. */
    public static String first(String[] strings) {
        return strings[0];
    }
}
