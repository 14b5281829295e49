/*
 * Joins two expressions with a logical operator. Because each side is a FilterExpression,
 * composites nest into a condition tree of any depth.
 */
package LanteRio;

public class CompositeFilter extends Criteria {
    private final FilterExpression left;
    private final LogicalOperator operator;
    private final FilterExpression right;

    public CompositeFilter(FilterExpression left, LogicalOperator operator, FilterExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public FilterExpression getLeft() { return left; }
    public LogicalOperator getOperator() { return operator; }
    public FilterExpression getRight() { return right; }
}
