/*
 * Ties this package's Active Directory classes into ConnectionBase: its overrides return this
 * package's statement, result-set metadata and stored-procedure result-set types, and each is
 * handed this connection.
 */
package cdata.jdbc.activedirectory;

import LanteRio.*;

import java.sql.*;
import java.util.Properties;

public class ActiveDirectoryConnection extends ConnectionBase implements Connection {
  /**
   * Package-private: connections come from ActiveDirectoryDriver. The settings are the URL's text
   * after "jdbc:activedirectory:".
   */
  ActiveDirectoryConnection(String url, Properties info) { super(url, info); }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException {
    // All three result-set options are passed through unchanged; no type, concurrency or
    // holdability is checked here.
    return new ActiveDirectoryStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  protected ResultSetMetaData createMetaData(ColumnMeta[] columns, QueryStatement statement) throws SQLException {
    return new ActiveDirectoryResultSetMetaData(this, columns, statement);
  }

  @Override
  protected ResultSet createSPResultSet(SPStatement statement) throws SQLException {
    // The statement comes first here, unlike in the metadata constructor above.
    return new ActiveDirectorySPResultSet(statement, this);
  }
}
