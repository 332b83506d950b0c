package unnamed;

/**
 * Stand-in for the app's string cipher. It decodes nothing: whatever hidden address it is given,
 * it answers with the server address that the system property {@code quran.server} names
 * (default {@code http://127.0.0.1:8089/}), where the stubs/ server serves the app's files.
 */
public final class StringCipher {
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8089/";

    private StringCipher() {
    }

    public static String decode(String hidden) {
        return System.getProperty("quran.server", DEFAULT_SERVER);
    }
}
