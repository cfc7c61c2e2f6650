package debug;

/** Whether the app is a debuggable build; null until MainActivity reads it from the application flags. */
public final class DebugState {

    public static Boolean debuggable;

    private DebugState() {
    }
}
