/*
 * Exposes a ResultCursor through JDBC. next moves the cursor, getString and getObject read the
 * current row by 1-based index or by label, and wasNull reports whether the last read was NULL.
 * Every cell is a String or null, so only text access is offered; each typed, positioning,
 * streaming or updating method throws the exception StatementBase.unsupported returns. The owning
 * connection builds metadata on demand from the cursor's columns and the statement. Reads must
 * follow a call to next, since the cursor starts before the first row.
 */
package LanteRio;

import java.sql.*;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result over the rows of a ResultCursor; every value is text.
 */
public class ResultSetBase implements ResultSet {
    /**
     * Used only to build metadata in getMetaData.
     */
    private final ConnectionBase connection;
    /**
     * Passed along with the columns when metadata is built.
     */
    private final QueryStatement statement;
    private final ResultCursor cursor;
    /**
     * Set by close and reported by isClosed; no other method reads it.
     */
    private boolean closed;
    /**
     * Records whether the most recent getString returned null; it is false until a value is read.
     */
    private boolean wasNull;

    public ResultSetBase(ConnectionBase connection, QueryStatement statement, ResultCursor cursor) {
        this.connection = connection;
        this.statement = statement;
        this.cursor = cursor;
    }

    /**
     * Every method this result cannot serve throws the exception this returns, so callers see one
     * uniform error.
     */
    private static SQLException unsupported() { return StatementBase.unsupported(); }

    /**
     * Returns false once the cursor moves past its last row; with no rows, the first call returns
     * false.
     */
    public boolean next() { return cursor.next(); }
    public String getString(int columnIndex) {
        // JDBC indexes from 1 and the cursor from 0, so column 1 reads element 0 of the current
        // row.
        Object value = cursor.getValue(columnIndex - 1);
        wasNull = value == null;
        return (String) value;
    }

    /**
     * Resolves the label with findColumn, then reads as by index, so wasNull is set the same way.
     */
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    /**
     * getObject gives the same String as getString, never a converted type.
     */
    public Object getObject(int columnIndex) { return getString(columnIndex); }
    public Object getObject(String columnLabel) throws SQLException { return getString(columnLabel); }
    public boolean wasNull() { return wasNull; }
    /**
     * Metadata is built anew on every call from the same columns and statement.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return connection.createMetaData(cursor.columns, statement); }
    /**
     * Closing keeps the cursor and its rows; it only changes what isClosed reports.
     */
    public void close() { closed = true; }
    public boolean isClosed() { return closed; }

    /**
     * Compares the label with column names ignoring case and returns the first match, 1-based:
     * with columns DN and mail, "MAIL" gives 2.
     */
    public int findColumn(String columnLabel) throws SQLException {
        for (int i = 0; i < cursor.columns.length; i++) {
            if (cursor.columns[i].getName().equalsIgnoreCase(columnLabel))
                return i + 1;
        }
        // A label that matches no column fails under Query Validation Error, with the label in the
        // message.
        throw ErrorFactory.create("Query Validation Error", "The column [{0}] is not in the result.", columnLabel);
    }
    /**
     * The cursor can only step forward through next, so absolute, afterLast, beforeFirst, first,
     * last, previous and relative all throw rather than reposition.
     */
    public boolean absolute(int value) throws SQLException { throw unsupported(); }
    public void afterLast() throws SQLException { throw unsupported(); }
    public void beforeFirst() throws SQLException { throw unsupported(); }
    /**
     * Row changes are refused because the result has no insert or update row; cancelRowUpdates,
     * deleteRow, insertRow, updateRow and the update methods below all throw.
     */
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    /**
     * clearWarnings throws instead of clearing anything.
     */
    public void clearWarnings() throws SQLException { throw unsupported(); }
    public void deleteRow() throws SQLException { throw unsupported(); }
    public boolean first() throws SQLException { throw unsupported(); }
    /**
     * Typed getters throw alike by label and by index, even for NULL cells; read the text with
     * getString and convert it in the caller.
     */
    public Array getArray(String label) throws SQLException { throw unsupported(); }
    public Array getArray(int column) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(String label) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(int column) throws SQLException { throw unsupported(); }
    /**
     * BigDecimal getters throw with or without a scale; a numeric value is still available as its
     * text.
     */
    public BigDecimal getBigDecimal(String label, int length) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String label) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(int column, int length) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(int column) throws SQLException { throw unsupported(); }
    /**
     * Stream getters throw, since each cell is already a whole String in memory that getString
     * returns at once.
     */
    public InputStream getBinaryStream(String label) throws SQLException { throw unsupported(); }
    public InputStream getBinaryStream(int column) throws SQLException { throw unsupported(); }
    public Blob getBlob(String label) throws SQLException { throw unsupported(); }
    public Blob getBlob(int column) throws SQLException { throw unsupported(); }
    /**
     * Booleans are not read from the text; the caller decides what a value such as TRUE means.
     */
    public boolean getBoolean(String label) throws SQLException { throw unsupported(); }
    public boolean getBoolean(int column) throws SQLException { throw unsupported(); }
    public byte getByte(String label) throws SQLException { throw unsupported(); }
    public byte getByte(int column) throws SQLException { throw unsupported(); }
    /**
     * Byte arrays are not produced from the text values; getString gives each value as it is held.
     */
    public byte[] getBytes(String label) throws SQLException { throw unsupported(); }
    public byte[] getBytes(int column) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String label) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(int column) throws SQLException { throw unsupported(); }
    public Clob getClob(String label) throws SQLException { throw unsupported(); }
    public Clob getClob(int column) throws SQLException { throw unsupported(); }
    /**
     * Concurrency, type and holdability are not reported, even though this result can only be read
     * and moved forward.
     */
    public int getConcurrency() throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    /**
     * Date getters throw with or without a Calendar. Directory time values come back as text, from
     * which an EXTRACT column can take the microseconds.
     */
    public Date getDate(String label, Calendar cal) throws SQLException { throw unsupported(); }
    public Date getDate(String label) throws SQLException { throw unsupported(); }
    public Date getDate(int column, Calendar cal) throws SQLException { throw unsupported(); }
    public Date getDate(int column) throws SQLException { throw unsupported(); }
    /**
     * Floating-point getters throw as well; parse the text from getString instead.
     */
    public double getDouble(String label) throws SQLException { throw unsupported(); }
    public double getDouble(int column) throws SQLException { throw unsupported(); }
    /**
     * Fetch hints are refused because all rows are already in the cursor's list when this result
     * is built, so nothing is fetched in batches.
     */
    public int getFetchDirection() throws SQLException { throw unsupported(); }
    public int getFetchSize() throws SQLException { throw unsupported(); }
    public float getFloat(String label) throws SQLException { throw unsupported(); }
    public float getFloat(int column) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    /**
     * Integer getters throw even when the text is all digits.
     */
    public int getInt(String label) throws SQLException { throw unsupported(); }
    public int getInt(int column) throws SQLException { throw unsupported(); }
    public long getLong(String label) throws SQLException { throw unsupported(); }
    public long getLong(int column) throws SQLException { throw unsupported(); }
    /**
     * The national-character variants throw; the plain String from getString carries the same
     * text.
     */
    public Reader getNCharacterStream(String label) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int column) throws SQLException { throw unsupported(); }
    public NClob getNClob(String label) throws SQLException { throw unsupported(); }
    public NClob getNClob(int column) throws SQLException { throw unsupported(); }
    public String getNString(String label) throws SQLException { throw unsupported(); }
    public String getNString(int column) throws SQLException { throw unsupported(); }
    /**
     * Conversions to a requested class or through a type map throw; the one-argument getObject
     * forms return the String.
     */
    public <T> T getObject(String label, Class<T> type) throws SQLException { throw unsupported(); }
    public Object getObject(String label, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
    public <T> T getObject(int column, Class<T> type) throws SQLException { throw unsupported(); }
    public Object getObject(int column, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
    /**
     * Ref and RowId have no counterpart in a row built from an entry; DN and Id are ordinary text
     * columns instead.
     */
    public Ref getRef(String label) throws SQLException { throw unsupported(); }
    public Ref getRef(int column) throws SQLException { throw unsupported(); }
    /**
     * The cursor's position is private to it, so the row number is not reported.
     */
    public int getRow() throws SQLException { throw unsupported(); }
    public RowId getRowId(String label) throws SQLException { throw unsupported(); }
    public RowId getRowId(int column) throws SQLException { throw unsupported(); }
    /**
     * SQLXML and short getters throw like the other typed getters.
     */
    public SQLXML getSQLXML(String label) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int column) throws SQLException { throw unsupported(); }
    public short getShort(String label) throws SQLException { throw unsupported(); }
    public short getShort(int column) throws SQLException { throw unsupported(); }
    /**
     * The statement held here is the parsed query, not a JDBC Statement, so none is returned.
     */
    public Statement getStatement() throws SQLException { throw unsupported(); }
    /**
     * Time and Timestamp getters throw with or without a Calendar, matching the date getters.
     */
    public Time getTime(String label, Calendar cal) throws SQLException { throw unsupported(); }
    public Time getTime(String label) throws SQLException { throw unsupported(); }
    public Time getTime(int column, Calendar cal) throws SQLException { throw unsupported(); }
    public Time getTime(int column) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String label) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int column) throws SQLException { throw unsupported(); }
    public int getType() throws SQLException { throw unsupported(); }
    /**
     * URLs are not parsed out of the text; a value that holds one is read with getString.
     */
    public URL getURL(String label) throws SQLException { throw unsupported(); }
    public URL getURL(int column) throws SQLException { throw unsupported(); }
    /**
     * The Unicode stream getters throw as the other stream getters do.
     */
    public InputStream getUnicodeStream(String label) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(int column) throws SQLException { throw unsupported(); }
    public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    public void insertRow() throws SQLException { throw unsupported(); }
    /**
     * Position tests throw as well, so the return value of next is the only signal that the rows
     * have ended.
     */
    public boolean isAfterLast() throws SQLException { throw unsupported(); }
    public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
    public boolean isFirst() throws SQLException { throw unsupported(); }
    public boolean isLast() throws SQLException { throw unsupported(); }
    /**
     * Neither isWrapperFor nor unwrap answers, so callers cannot reach an underlying object
     * through them.
     */
    public boolean isWrapperFor(Class<?> type) throws SQLException { throw unsupported(); }
    public boolean last() throws SQLException { throw unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    public void moveToInsertRow() throws SQLException { throw unsupported(); }
    public boolean previous() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    public boolean relative(int value) throws SQLException { throw unsupported(); }
    public boolean rowDeleted() throws SQLException { throw unsupported(); }
    public boolean rowInserted() throws SQLException { throw unsupported(); }
    public boolean rowUpdated() throws SQLException { throw unsupported(); }
    /**
     * Setting the fetch direction or size throws rather than being ignored, so a caller that sets
     * them must catch the exception.
     */
    public void setFetchDirection(int value) throws SQLException { throw unsupported(); }
    public void setFetchSize(int value) throws SQLException { throw unsupported(); }
    public <T> T unwrap(Class<T> type) throws SQLException { throw unsupported(); }
    /**
     * Every update method from here on throws, by label or by index, with or without a length;
     * changes to entries go through INSERT and UPDATE statements run by LdapSession, not through
     * this result.
     */
    public void updateArray(String label, Array x) throws SQLException { throw unsupported(); }
    public void updateArray(int column, Array x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String label, InputStream x) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int column, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw unsupported(); }
    /**
     * Binary updates throw like the ASCII updates above them.
     */
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String label, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int column, InputStream x) throws SQLException { throw unsupported(); }
    /**
     * Blob and Clob updates, whether from a stream or an object, are refused the same way.
     */
    public void updateBlob(String label, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(String label, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBlob(String label, Blob x) throws SQLException { throw unsupported(); }
    public void updateBlob(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
    public void updateBlob(int column, InputStream x) throws SQLException { throw unsupported(); }
    public void updateBlob(int column, Blob x) throws SQLException { throw unsupported(); }
    public void updateBoolean(String label, boolean x) throws SQLException { throw unsupported(); }
    public void updateBoolean(int column, boolean x) throws SQLException { throw unsupported(); }
    public void updateByte(String label, byte x) throws SQLException { throw unsupported(); }
    public void updateByte(int column, byte x) throws SQLException { throw unsupported(); }
    public void updateBytes(String label, byte[] x) throws SQLException { throw unsupported(); }
    public void updateBytes(int column, byte[] x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String label, Reader x) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int column, Reader x) throws SQLException { throw unsupported(); }
    public void updateClob(String label, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateClob(String label, Reader x) throws SQLException { throw unsupported(); }
    public void updateClob(String label, Clob x) throws SQLException { throw unsupported(); }
    public void updateClob(int column, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateClob(int column, Reader x) throws SQLException { throw unsupported(); }
    public void updateClob(int column, Clob x) throws SQLException { throw unsupported(); }
    /**
     * Date, number and string updates throw even though every cell is text.
     */
    public void updateDate(String label, Date x) throws SQLException { throw unsupported(); }
    public void updateDate(int column, Date x) throws SQLException { throw unsupported(); }
    public void updateDouble(String label, double x) throws SQLException { throw unsupported(); }
    public void updateDouble(int column, double x) throws SQLException { throw unsupported(); }
    public void updateFloat(String label, float x) throws SQLException { throw unsupported(); }
    public void updateFloat(int column, float x) throws SQLException { throw unsupported(); }
    /**
     * updateInt and updateLong throw without reading their argument.
     */
    public void updateInt(String label, int length) throws SQLException { throw unsupported(); }
    public void updateInt(int column, int length) throws SQLException { throw unsupported(); }
    public void updateLong(String label, long length) throws SQLException { throw unsupported(); }
    public void updateLong(int column, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String label, Reader x) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int column, Reader x) throws SQLException { throw unsupported(); }
    public void updateNClob(String label, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(String label, Reader x) throws SQLException { throw unsupported(); }
    public void updateNClob(String label, NClob x) throws SQLException { throw unsupported(); }
    public void updateNClob(int column, Reader x, long length) throws SQLException { throw unsupported(); }
    public void updateNClob(int column, Reader x) throws SQLException { throw unsupported(); }
    public void updateNClob(int column, NClob x) throws SQLException { throw unsupported(); }
    /**
     * NString and String updates throw before their value is read.
     */
    public void updateNString(String label, String name) throws SQLException { throw unsupported(); }
    public void updateNString(int column, String name) throws SQLException { throw unsupported(); }
    /**
     * updateNull throws like every other update, so a value cannot be cleared through this result.
     */
    public void updateNull(String label) throws SQLException { throw unsupported(); }
    public void updateNull(int column) throws SQLException { throw unsupported(); }
    /**
     * updateObject throws with or without a length.
     */
    public void updateObject(String label, Object x, int length) throws SQLException { throw unsupported(); }
    public void updateObject(String label, Object x) throws SQLException { throw unsupported(); }
    public void updateObject(int column, Object x, int length) throws SQLException { throw unsupported(); }
    public void updateObject(int column, Object x) throws SQLException { throw unsupported(); }
    /**
     * Ref, RowId and SQLXML updates throw.
     */
    public void updateRef(String label, Ref x) throws SQLException { throw unsupported(); }
    public void updateRef(int column, Ref x) throws SQLException { throw unsupported(); }
    public void updateRow() throws SQLException { throw unsupported(); }
    public void updateRowId(String label, RowId x) throws SQLException { throw unsupported(); }
    public void updateRowId(int column, RowId x) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String label, SQLXML x) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int column, SQLXML x) throws SQLException { throw unsupported(); }
    /**
     * The short, String and temporal updates at the end follow the same rule and throw.
     */
    public void updateShort(String label, short x) throws SQLException { throw unsupported(); }
    public void updateShort(int column, short x) throws SQLException { throw unsupported(); }
    public void updateString(String label, String name) throws SQLException { throw unsupported(); }
    public void updateString(int column, String name) throws SQLException { throw unsupported(); }
    public void updateTime(String label, Time x) throws SQLException { throw unsupported(); }
    public void updateTime(int column, Time x) throws SQLException { throw unsupported(); }
    /**
     * Timestamp updates throw too, which completes the ResultSet methods this result refuses.
     */
    public void updateTimestamp(String label, Timestamp x) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int column, Timestamp x) throws SQLException { throw unsupported(); }
}
