package unnamed;

public final class Logger
{
    // Output is stripped in this build.
    public static void logInfo() {
    }
    
    public static void logDebug() {
    }
    
    public static void logError() {
    }
}
