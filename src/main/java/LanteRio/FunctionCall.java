/*
 * A function in a select list or expression, with its arguments and an optional qualifier.
 */
package LanteRio;

public class FunctionCall extends SelectItem {
    private final String qualifier;
    private final ExpressionList parameters;

    public FunctionCall(String name, ExpressionList parameters) { this(name, null, parameters); }

    public FunctionCall(String name, String qualifier, ExpressionList parameters) {
        super(name, null);
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    /**
     * The two-argument constructor leaves the qualifier null, so this is false for it.
     */
    public boolean hasQualifier() { return qualifier != null; }
    public String getQualifier() { return qualifier; }
    public ExpressionList getParameters() { return parameters; }
}
