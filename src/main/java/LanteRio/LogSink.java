/*
 * Writes each log line as a timestamp, level and bracketed category, separated by tabs.
 */
package LanteRio;

import java.io.*;
import java.time.LocalDateTime;

/**
 * Appends log lines to the Logfile.
 */
public class LogSink {
    private final String fileName;

    public LogSink(String fileName) { this.fileName = fileName; }

    public synchronized void log(int level, String category, String message) {
        // The file is opened in append mode for each line and then closed, so earlier lines are
        // kept.
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
            out.println(LocalDateTime.now() + "\t" + level + "\t[" + category + "] " + message);
        } catch (IOException e) {
            // a log that cannot be written does not stop the query
        }
    }
}
