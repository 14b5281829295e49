/*
 * SQLException whose SQLState is the given code and whose message is the given text.
 */
package LanteRio;

import java.sql.SQLException;

/**
 * An error of the driver: `code` names its kind and becomes the SQLState.
 */
public class QueryException extends SQLException {
    public QueryException(String code, String message) { super(message, code); }
}
