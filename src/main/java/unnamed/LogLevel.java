package unnamed;

public final class LogLevel {
    public static final int INFO = 4;
    public static final int ERROR = 6;
}
