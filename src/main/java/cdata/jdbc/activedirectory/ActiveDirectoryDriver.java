/*
 * Registers one instance with DriverManager when the class loads. Any jdbc:activedirectory: URL
 * becomes an ActiveDirectoryConnection that is given only the settings after the prefix.
 */
package cdata.jdbc.activedirectory;

import java.sql.*;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Opens connections for URLs of the form jdbc:activedirectory:name=value;name=value...
 */
public class ActiveDirectoryDriver implements Driver {
  private static final String PREFIX = "jdbc:activedirectory:";

  static {
    // DriverManager's service loading only creates the driver; it takes part once registered.
    try {
      DriverManager.registerDriver(new ActiveDirectoryDriver());
    } catch (SQLException e) {
      // If registration fails, class loading fails too, so the class never loads without being
      // registered.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // Other URLs give null, as JDBC requires, so DriverManager moves on to other drivers. For
    // jdbc:activedirectory:Port=389 the connection gets Port=389, and a null info becomes an empty
    // Properties.
    return acceptsURL(url) ? new ActiveDirectoryConnection(url.substring(PREFIX.length()), info == null ? new Properties() : info) : null;
  }

  @Override
  public boolean acceptsURL(String url) { return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length()); }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

  @Override
  public int getMajorVersion() { return 1; }

  @Override
  public int getMinorVersion() { return 0; }

  @Override
  public boolean jdbcCompliant() { return false; }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
