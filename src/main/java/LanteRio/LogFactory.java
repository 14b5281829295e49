/*
 * Maps a logger name to its category by returning the name unchanged.
 */
package LanteRio;

public class LogFactory {
    public static final LogFactory defaultFactory = new LogFactory();

    /** The name a log line is filed under. */
    public String getCategory(String name) { return name; }
}
