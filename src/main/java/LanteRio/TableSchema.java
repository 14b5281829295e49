/*
 * Loads a table definition from a tab-separated resource file and answers questions about the
 * table and its columns. The table line and every column line are parsed the same way, into a
 * ColumnMeta whose properties map holds the key=value fields.
 */
package LanteRio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A table read from its file under LanteRio/ in the resources: the first line holds the table's
 * properties, each further line a column name and its properties, separated by tabs.
 */
public class TableSchema {
    private final ColumnMeta table;
    private final List<ColumnMeta> columns = new ArrayList<>();

    private TableSchema(String name, String text) {
        String[] lines = text.split("\r?\n");
        // The table's name is placed in front of the first line so that line parses like a column
        // line, with the name as its first field.
        table = parse(name + "\t" + lines[0]);
        for (int i = 1; i < lines.length; i++)
            columns.add(parse(lines[i]));
    }

    private static ColumnMeta parse(String line) {
        String[] fields = line.split("\t");
        ColumnMeta column = new ColumnMeta(fields[0].trim());
        for (int i = 1; i < fields.length; i++) {
            int equals = fields[i].indexOf('=');
            // Each field is split at its first equals sign, so a=b=c gives key a and value b=c;
            // fields with no equals sign, or one at the start, are ignored.
            if (equals > 0)
                column.properties.put(fields[i].substring(0, equals).trim(), fields[i].substring(equals + 1).trim());
        }
        return column;
    }

    public static TableSchema load(String name) throws QueryException {
        try (InputStream in = TableSchema.class.getResourceAsStream(name + ".txt")) {
            // Names may contain only word characters; a missing file or any other name is reported
            // as a table that does not exist.
            if (in == null || !name.matches("\\w+"))
                throw new QueryException("Query Validation Error", "Table [" + name + "] does not exist.");
            return new TableSchema(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * A schema holds one table, at index 0.
     */
    public String getName(int index) { return table.getName(); }
    public String getProperty(int index, String property) { return table.getProperty(property); }
    public boolean isEmpty() { return columns.isEmpty(); }
    public int getColumnCount() { return columns.size(); }
    public String getColumnName(int index) { return columns.get(index).getName(); }
    public List<ColumnMeta> getColumns() { return columns; }

    public ColumnMeta getColumn(String name) throws QueryException {
        // Names are compared case-insensitively and the first matching column wins; no match is a
        // validation error.
        for (ColumnMeta column : columns) {
            if (column.getName().equalsIgnoreCase(name))
                return column;
        }
        throw ErrorFactory.create("Query Validation Error", "Unrecognized column [{0}] in table [{1}].", name, table.getName());
    }

    public String getColumnProperty(String column, String property) throws QueryException {
        return getColumn(column).getProperty(property);
    }
}
