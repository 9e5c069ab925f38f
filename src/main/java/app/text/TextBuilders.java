package app.text;

public final class TextBuilders {

    /** A StringBuilder holding a then b. */
    public static StringBuilder builder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }
}
