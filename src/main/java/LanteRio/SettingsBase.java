/*
 * Stores each setting as a list of strings under a case-insensitive key, so a repeated name keeps
 * all its values in the order they were added.
 */
package LanteRio;

import java.util.*;

/**
 * Connection settings by case-insensitive name. A name may hold several values (internalconfig);
 * getValue gives the last.
 */
public abstract class SettingsBase implements Cloneable {
    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public abstract SettingsBase copy();

    public String getValue(String name) {
        List<String> list = getValues(name);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * An unknown name gives a new empty list that is not stored, so adding to it changes nothing.
     * A known name gives the stored list itself.
     */
    public List<String> getValues(String name) { return values.getOrDefault(name, new ArrayList<>()); }

    /**
     * The name is trimmed before it is stored, but lookups use the name exactly as given.
     */
    public void addValue(String name, String value) {
        values.computeIfAbsent(name.trim(), k -> new ArrayList<>()).add(value);
    }
}
