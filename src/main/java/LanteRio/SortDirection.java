/*
 * Gives the order of one ORDER BY column; the parser uses Asc unless DESC follows the column.
 */
package LanteRio;

public enum SortDirection {
    Asc, Desc
}
