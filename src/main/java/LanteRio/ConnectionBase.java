/*
 * Gives an LdapSession the java.sql.Connection interface. Only statement creation and the closed
 * flag do anything; every other Connection method throws. Subclasses supply the three-argument
 * createStatement that both shorter overloads end in. They also supply the two factories that turn
 * query columns and stored-procedure statements into JDBC objects.
 */
package LanteRio;

import java.sql.*;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.Properties;

/**
 * The JDBC side of a session. A driver's connection adds the factories of its statements and
 * result sets.
 */
public abstract class ConnectionBase extends LdapSession implements Connection {
    private boolean closed;

    /**
     * The URL and properties go straight to LdapSession; nothing is parsed here.
     */
    public ConnectionBase(String url, Properties info) { super(url, info); }

    /**
     * Builds ResultSetMetaData from the columns of a query result and the QueryStatement that
     * produced them.
     */
    protected abstract ResultSetMetaData createMetaData(ColumnMeta[] columns, QueryStatement statement) throws SQLException;

    protected abstract ResultSet createSPResultSet(SPStatement statement) throws SQLException;

    /**
     * Every unsupported operation throws the exception StatementBase.unsupported builds, so they
     * all fail the same way.
     */
    private static SQLException unsupported() { return StatementBase.unsupported(); }
    /**
     * Defaults to a forward-only, read-only cursor, as the plain JDBC createStatement() contract
     * expects.
     */
    public Statement createStatement() throws SQLException { return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
    /**
     * Holdability defaults to closing cursors at commit; the three-argument overload is left to
     * the subclass.
     */
    public Statement createStatement(int type, int concurrency) throws SQLException { return createStatement(type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT); }
    /**
     * Only sets the flag, which isClosed reports; nothing here ends the underlying session, and
     * calling close again changes nothing.
     */
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }
    public void abort(Executor x) throws SQLException { throw unsupported(); }
    public void clearWarnings() throws SQLException { throw unsupported(); }
    public void commit() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String sql, Object[] x) throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public Struct createStruct(String sql, Object[] x) throws SQLException { throw unsupported(); }
    public boolean getAutoCommit() throws SQLException { throw unsupported(); }
    public String getCatalog() throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public String getClientInfo(String sql) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    public boolean isReadOnly() throws SQLException { throw unsupported(); }
    public boolean isValid(int value) throws SQLException { throw unsupported(); }
    /**
     * Throws instead of returning false, just as unwrap does.
     */
    public boolean isWrapperFor(Class<?> type) throws SQLException { throw unsupported(); }
    public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int length, int length2, int length3) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int length, int length2) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int length, int length2, int length3) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int length, int length2) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int length) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint x) throws SQLException { throw unsupported(); }
    public void rollback() throws SQLException { throw unsupported(); }
    public void rollback(Savepoint x) throws SQLException { throw unsupported(); }
    public void setAutoCommit(boolean x) throws SQLException { throw unsupported(); }
    public void setCatalog(String sql) throws SQLException { throw unsupported(); }
    /**
     * Connection declares only SQLClientInfoException for both setClientInfo overloads, so they
     * throw that instead of the shared unsupported error.
     */
    public void setClientInfo(String sql, String name) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties x) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setHoldability(int value) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor x, int length) throws SQLException { throw unsupported(); }
    public void setReadOnly(boolean x) throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String sql) throws SQLException { throw unsupported(); }
    public void setSchema(String sql) throws SQLException { throw unsupported(); }
    public void setTransactionIsolation(int value) throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> type) throws SQLException { throw unsupported(); }
}
