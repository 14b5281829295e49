/*
 * A select item naming a column, passing null as SelectItem's second argument.
 */
package LanteRio;

public class ColumnReference extends SelectItem {
    public ColumnReference(String name) { super(name, null); }
}
