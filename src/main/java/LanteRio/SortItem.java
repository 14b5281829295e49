/*
 * One ORDER BY entry: the expression to sort on, which the parser always makes a column reference,
 * together with its direction.
 */
package LanteRio;

public class SortItem {
    private final FilterExpression expression;
    private final SortDirection direction;

    public SortItem(FilterExpression expression, SortDirection direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public FilterExpression getExpression() { return expression; }
    public SortDirection getDirection() { return direction; }
}
