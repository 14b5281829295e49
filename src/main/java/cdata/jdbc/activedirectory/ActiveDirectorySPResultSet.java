/*
 * Provides a JDBC ResultSet for stored-procedure results, passing the statement and connection
 * unchanged to the base class; its package-private constructor limits creation to this package.
 */
package cdata.jdbc.activedirectory;

import LanteRio.SPStatement;
import LanteRio.ConnectionBase;
import LanteRio.SPResultSetBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActiveDirectorySPResultSet extends SPResultSetBase implements ResultSet
{
  ActiveDirectorySPResultSet (SPStatement statement, ConnectionBase connection)
                    throws SQLException
  {
    super (statement, connection);
  }
}
