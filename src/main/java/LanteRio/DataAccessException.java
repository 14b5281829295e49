/*
 * Wraps any exception as a QueryException, keeping its message and recording it as the cause;
 * cause must not be null.
 */
package LanteRio;

public class DataAccessException extends QueryException {
    public DataAccessException(Exception cause) {
        super("Data Access Exception", cause.getMessage());
        initCause(cause);
    }
}
