/*
 * Collects directory results as rows that map names to value lists, with names compared ignoring
 * case. addValue appends to the current row, and commitRow files that row in rows and starts an
 * empty one, so a row becomes visible only after commitRow. Parameter reads go through to the
 * session's settings.
 */
package LanteRio;

import java.util.*;

/**
 * What an LDAP operation reads (the session and its settings) and what it writes: rows of named
 * values, each name holding one or more values.
 */
public class OperationContext {
    private final LdapSession session;
    final List<Map<String, List<String>>> rows = new ArrayList<>();
    private Map<String, List<String>> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public OperationContext(LdapSession session) { this.session = session; }

    /** "connection" gives the session. */
    public Object getObject(String name) { return "connection".equals(name) ? session : null; }
    public SettingsBase getSettings() { return session.getSettings(); }
    public String getParameter(String name) { return getSettings().getValue(name); }
    public int getParameterCount(String name) { return getSettings().getValues(name).size(); }
    public String getParameterAt(String name, int index) { return getSettings().getValues(name).get(index); }
    /**
     * Repeated names append, which keeps every value of a multi-valued attribute.
     */
    public void addValue(String name, String value) { row.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }

    public void commitRow() {
        rows.add(row);
        row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
}
