/*
 * Pairs a column name with a value expression for SET and VALUES lists; the parser also returns
 * ColumnReference and FunctionCall as select items.
 */
package LanteRio;

/**
 * An item of a select list, or a `column = value` pair of INSERT and UPDATE.
 */
public class SelectItem extends FilterExpression {
    private final String name;
    private final FilterExpression value;

    public SelectItem(String name, FilterExpression value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getColumnName() { return name; }
    public FilterExpression getValue() { return value; }
}
