/*
 * Describes each column of a result to JDBC callers by filling the JDK's row-set metadata, one
 * column for each ColumnMeta, in array order.
 */
package LanteRio;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * Names the columns of a result, on the JDK's metadata class; every column is text.
 */
public class ResultSetMetaDataBase extends RowSetMetaDataImpl implements ResultSetMetaData {
    public ResultSetMetaDataBase(ConnectionBase connection, ColumnMeta[] columns, QueryStatement statement) throws SQLException {
        setColumnCount(columns.length);
        // JDBC numbers columns from 1, so column i takes its name from columns[i - 1], and the
        // label repeats the name.
        for (int i = 1; i <= columns.length; i++) {
            setColumnName(i, columns[i - 1].getName());
            setColumnLabel(i, columns[i - 1].getName());
            setColumnType(i, Types.VARCHAR);
            setColumnTypeName(i, "VARCHAR");
            // Without a statement, every column reports an empty table name.
            setTableName(i, statement == null ? "" : statement.getTable());
        }
    }
}
