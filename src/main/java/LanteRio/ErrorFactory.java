/*
 * Builds QueryExceptions from a code and a pattern whose {n} placeholders BaseFormatter fills.
 */
package LanteRio;

public class ErrorFactory {
    /**
     * Builds a QueryException whose message has each {n} replaced by args[n].
     */
    public static QueryException create(String code, String message, Object... args) {
        return new QueryException(code, BaseFormatter.substitute(message, args));
    }
}
