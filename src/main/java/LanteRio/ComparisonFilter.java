/*
 * One comparison condition, left operator right, fixed at construction. Either side may be any
 * FilterExpression, including another condition.
 */
package LanteRio;

public class ComparisonFilter extends Criteria {
    private final FilterExpression left;
    private final ComparisonOperator operator;
    private final FilterExpression right;

    public ComparisonFilter(FilterExpression left, ComparisonOperator operator, FilterExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public FilterExpression getLeft() { return left; }
    public ComparisonOperator getOperator() { return operator; }
    public FilterExpression getRight() { return right; }
}
