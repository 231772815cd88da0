package unnamed;

public final class Logger
{
    /**
     * The threshold starts at INFO, and nothing in this class changes it.
     */
    private static int logLevel = LogLevel.INFO;
    
    // Output is stripped in this build; only the levels are read.
    public static void logInfo() {
        int level = LogLevel.INFO;
        int current = Logger.logLevel;
    }
    
    public static void logDebug() {
        int level = LogLevel.ERROR;
        int current = Logger.logLevel;
    }
    
    public static void logError() {
        int level = LogLevel.ERROR;
        int current = Logger.logLevel;
    }
}
