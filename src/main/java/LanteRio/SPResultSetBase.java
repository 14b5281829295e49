/*
 * Runs a stored procedure while the result set is being built and passes the rows to
 * ResultSetBase. Only one procedure name is recognised; any other name raises a validation error
 * before any lookup is made.
 */
package LanteRio;

import java.sql.SQLException;

/**
 * The result of a stored procedure. GetGroupMembers @GroupId gives a row for each member of the
 * group in a column Member.
 */
public class SPResultSetBase extends ResultSetBase {
    public SPResultSetBase(SPStatement statement, ConnectionBase connection) throws SQLException {
        super(connection, null, run(statement, connection));
    }

    /**
     * This method is static because it runs inside the super(...) call, before the object exists.
     */
    private static ResultCursor run(SPStatement statement, ConnectionBase connection) throws QueryException {
        if (!statement.getProcedure().equalsIgnoreCase("GetGroupMembers"))
            throw ErrorFactory.create("Query Validation Error", "The stored procedure [{0}] does not exist.", statement.getProcedure());
        ResultCursor cursor = new ResultCursor(new ColumnMeta[] { new ColumnMeta("Member") });
        // The GroupId parameter is found case-insensitively, and each member string becomes a row
        // with one column.
        for (String member : new LdapSearchHandler().getGroupMembers(connection, statement.getParameter("GroupId")))
            cursor.rows.add(new String[] { member });
        return cursor;
    }
}
