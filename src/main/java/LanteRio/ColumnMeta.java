/*
 * Holds a column's name and a property map that the package fills directly.
 */
package LanteRio;

import java.util.Map;
import java.util.TreeMap;

/**
 * A column of a table and its properties, such as `other:ldaptype`, looked up case-insensitively.
 */
public class ColumnMeta {
    private final String name;
    /**
     * Keys ignore case, so "Other:LdapType" finds the same entry; getProperty returns null for an
     * absent key.
     */
    final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ColumnMeta(String name) { this.name = name; }
    public String getName() { return name; }
    public String getProperty(String property) { return properties.get(property); }
}
