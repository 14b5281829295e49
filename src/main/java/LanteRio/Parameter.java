/*
 * A named statement parameter that carries its value and java.sql.Types code; ParameterList looks
 * it up by name.
 */
package LanteRio;

public class Parameter {
    private final String name;
    private final int type;
    private final Object value;

    /**
     * @param type the value's java.sql.Types code
     */
    public Parameter(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    public Object getValue() { return value; }
}
