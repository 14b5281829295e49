/*
 * Runs SQL text on a connection. Each execute parses the text, then either builds a result set for
 * SELECT and EXEC or stores the row count of INSERT and UPDATE. The outcome of the last call stays
 * in resultSet, updateCount and warnings for the getters to read, so each execute first clears
 * what the previous call left. Batches, timeouts, fetch tuning, generated keys and wrapping throw
 * SQLFeatureNotSupportedException.
 */
package LanteRio;

import java.sql.*;

/**
 * A statement of a connection: SELECT and EXEC give a result set, INSERT and UPDATE a count.
 */
public class StatementBase implements Statement {
    protected final ConnectionBase connection;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;
    private ResultSet resultSet;
    /**
     * -1 means the last execute gave a result set or nothing has run yet.
     */
    private int updateCount = -1;
    /**
     * Passed to connection.select for each SELECT; it stays 0 unless setMaxRows is called.
     */
    private int maxRows;
    private SQLWarning warnings;
    /**
     * Only recorded: close sets it and isClosed reads it.
     */
    private boolean closed;

    /**
     * @param kind 2 for a statement that runs plain SQL text
     */
    public StatementBase(ConnectionBase connection, int kind, int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
    }

    static SQLException unsupported() { return new SQLFeatureNotSupportedException(); }

    public boolean execute(String sql) throws SQLException {
        resultSet = null;
        updateCount = -1;
        warnings = null;
        // No parameter list is passed, so any SQL containing @name fails to parse.
        Object statement = SqlParser.parse(sql, null);
        // EXEC goes to the connection as a stored procedure and always yields a result set.
        if (statement instanceof SPStatement) {
            resultSet = connection.createSPResultSet((SPStatement) statement);
            return true;
        }
        QueryStatement query = (QueryStatement) statement;
        if (query.getOperation() == OperationType.SELECT) {
            ResultCursor cursor = connection.select(query, maxRows);
            // Warnings come only from the cursor of a SELECT; other statements leave them null.
            warnings = cursor.warnings;
            resultSet = new ResultSetBase(connection, query, cursor);
            return true;
        }
        // Any operation other than INSERT that reaches this point is run as an update.
        updateCount = query.getOperation() == OperationType.INSERT ? connection.insert(query) : connection.update(query);
        return false;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // The statement has already run when this check fails, so an INSERT passed here has made
        // its change before the exception is thrown.
        if (!execute(sql))
            throw new QueryException("Query Validation Error", "The statement gives no result set: " + sql);
        return resultSet;
    }

    public int executeUpdate(String sql) throws SQLException {
        // In the same way, a SELECT or EXEC has already been executed before it is rejected here.
        if (execute(sql))
            throw new QueryException("Query Validation Error", "The statement gives a result set: " + sql);
        return updateCount;
    }

    public ResultSet getResultSet() { return resultSet; }
    public int getUpdateCount() { return updateCount; }
    /**
     * There is only ever one result, so moving to the next one clears it and reports none.
     */
    public boolean getMoreResults() { resultSet = null; updateCount = -1; return false; }
    public int getMaxRows() { return maxRows; }
    public void setMaxRows(int max) { maxRows = max; }
    public SQLWarning getWarnings() { return warnings; }
    public void clearWarnings() { warnings = null; }
    public Connection getConnection() { return connection; }
    public int getResultSetType() { return resultSetType; }
    public int getResultSetConcurrency() { return resultSetConcurrency; }
    public int getResultSetHoldability() { return resultSetHoldability; }
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }
    /**
     * Every method from here on throws the same unsupported-feature exception.
     */
    public void addBatch(String sql) throws SQLException { throw unsupported(); }
    public void cancel() throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, int length) throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, int length) throws SQLException { throw unsupported(); }
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    public int getFetchSize() throws SQLException { throw unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    public boolean getMoreResults(int value) throws SQLException { throw unsupported(); }
    public int getQueryTimeout() throws SQLException { throw unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
    public boolean isPoolable() throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> type) throws SQLException { throw unsupported(); }
    public void setCursorName(String sql) throws SQLException { throw unsupported(); }
    public void setEscapeProcessing(boolean x) throws SQLException { throw unsupported(); }
    public void setFetchDirection(int value) throws SQLException { throw unsupported(); }
    public void setFetchSize(int value) throws SQLException { throw unsupported(); }
    public void setMaxFieldSize(int value) throws SQLException { throw unsupported(); }
    public void setPoolable(boolean x) throws SQLException { throw unsupported(); }
    public void setQueryTimeout(int value) throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> type) throws SQLException { throw unsupported(); }
}
