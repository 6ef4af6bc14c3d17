/*
 * Holds the user authentication flag in a static field, false at start and kept only for the life
 * of the process.
 */
package core2.maz.com.core2.managers;

public class PersistentManager {
    private static boolean userAuthenticationDone;

    public static boolean isUserAuthenticationDone() {
        return userAuthenticationDone;
    }

    public static void setUserAuthenticationDone(boolean done) {
        userAuthenticationDone = done;
    }
}
