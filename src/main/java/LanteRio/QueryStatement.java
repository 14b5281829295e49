/*
 * Holds one parsed statement. LdapSession.update builds one directly, filling selectItems and
 * where, which are package-visible for that purpose. The getters return the live lists.
 */
package LanteRio;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SELECT, INSERT or UPDATE. For INSERT and UPDATE the select items are the
 * `column = value` pairs; an empty select list of a SELECT stands for `*`.
 */
public class QueryStatement implements OrderBy {
    private final OperationType operation;
    private final String table;
    final List<SelectItem> selectItems = new ArrayList<>();
    final List<SortItem> sortItems = new ArrayList<>();
    /**
     * Null when there is no WHERE; select then skips the per-row check.
     */
    Criteria where;

    public QueryStatement(OperationType operation, String table) {
        this.operation = operation;
        this.table = table;
    }

    public OperationType getOperation() { return operation; }
    public String getTable() { return table; }
    public List<SelectItem> getSelectItems() { return selectItems; }
    public Criteria getWhere() { return where; }

    @Override
    public List<SortItem> getItems() { return sortItems; }
}
