/*
 * Fills numbered {n} placeholders by plain text replacement, one pass per argument in index order.
 */
package LanteRio;

/**
 * Replaces each {n} in a pattern with the n-th argument.
 */
public class BaseFormatter implements Formatter {
    @Override
    public String format(String string, String[] params) throws QueryException { return substitute(string, (Object[]) params); }

    /**
     * For example, "{0} of {1}" with 3 and 7 gives "3 of 7". Null args returns the pattern
     * unchanged, a null argument becomes "null", and placeholders with no argument stay as they
     * are.
     */
    static String substitute(String pattern, Object... args) {
        for (int i = 0; args != null && i < args.length; i++) {
            pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return pattern;
    }
}
