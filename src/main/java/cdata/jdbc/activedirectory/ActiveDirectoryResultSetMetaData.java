/*
 * Provides JDBC ResultSetMetaData by passing the connection, column descriptors and query
 * statement unchanged to the shared base class.
 */
package cdata.jdbc.activedirectory;

import LanteRio.ConnectionBase;
import LanteRio.QueryStatement;
import LanteRio.ResultSetMetaDataBase;
import LanteRio.ColumnMeta;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ActiveDirectoryResultSetMetaData extends ResultSetMetaDataBase implements ResultSetMetaData {
    /**
     * Package-private, so only code in this package can create instances.
     */
    ActiveDirectoryResultSetMetaData(ConnectionBase connection, ColumnMeta[] columnMeta, QueryStatement queryStatement)
            throws SQLException
    {
        super(connection, columnMeta, queryStatement);
    }
    
}
