/*
 * Wraps one literal so it can serve as a filter operand or an assigned value.
 */
package LanteRio;

public class ValueExpression extends FilterExpression {
    private final LiteralValue literal;

    public ValueExpression(LiteralValue literal) { this.literal = literal; }
    public LiteralValue getLiteral() { return literal; }
}
