/*
 * Holds the procedure name and the named arguments of an EXEC statement, as the parser fills them
 * in.
 */
package LanteRio;

import java.util.Map;
import java.util.TreeMap;

/**
 * A parsed `EXEC name @param = value, ...`.
 */
public class SPStatement {
    private final String procedure;
    /**
     * This map is package-private so the parser can fill it. Keys are stored without the leading
     * @, and names that differ only in case share one entry, with the later value winning.
     */
    final Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public SPStatement(String procedure) { this.procedure = procedure; }
    public String getProcedure() { return procedure; }
    public String getParameter(String name) { return parameters.get(name); }
}
