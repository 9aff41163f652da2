package shell;

public class PushTokenProvider {

    // The latest push token handed to MyFirebaseMessagingService
    public static String token;

    /**
     * Null in each new process until onNewToken sets it.
     */
    public static String current() {
        return token;
    }
}
