/*
 * Turns a pattern and its string arguments into text; BaseFormatter implements it.
 */
package LanteRio;

public interface Formatter {
    String format(String string, String[] params) throws QueryException;
}
