/*
 * Holds the result columns and string rows. The position starts before the first row, and next
 * advances it, returning false once it passes the last row.
 */
package LanteRio;

import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows a query gave, read forward, with the warnings the directory sent along.
 */
public class ResultCursor {
    final ColumnMeta[] columns;
    final List<String[]> rows = new ArrayList<>();
    SQLWarning warnings;
    private int position = -1;

    public ResultCursor(ColumnMeta[] columns) { this.columns = columns; }
    public boolean next() { return ++position < rows.size(); }
    public Object getValue(int index) { return rows.get(position)[index]; }
}
