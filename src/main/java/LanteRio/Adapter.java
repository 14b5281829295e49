/*
 * Holds a session and a SQL text; each executeReader call parses the text again with the given
 * parameters, and the result must be a QueryStatement, which the session then runs.
 */
package LanteRio;

/**
 * Runs one SQL text on a session, with its parameters bound as values.
 */
public class Adapter {
    private final LdapSession session;
    private final String sql;

    Adapter(LdapSession session, String sql) {
        this.session = session;
        this.sql = sql;
    }

    public ResultCursor executeReader(ParameterList params) throws QueryException {
        return session.select((QueryStatement) SqlParser.parse(sql, params), 0);
    }
}
