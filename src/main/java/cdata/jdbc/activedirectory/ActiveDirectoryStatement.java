/*
 * Provides a JDBC Statement by forwarding the connection and the caller's result-set type,
 * concurrency and holdability, in that order, to the shared base class.
 */
package cdata.jdbc.activedirectory;

import LanteRio.ConnectionBase;
import LanteRio.StatementBase;

import java.sql.SQLException;
import java.sql.Statement;

public class ActiveDirectoryStatement
  extends StatementBase
  implements Statement
{
  public ActiveDirectoryStatement(ConnectionBase connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }
}
