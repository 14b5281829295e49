/*
 * A typed literal. getValue returns its text, or the given default when the text is null.
 */
package LanteRio;

public class LiteralValue {
    private final LiteralType type;
    private final String value;

    public LiteralValue(LiteralType type, String value) {
        this.type = type;
        this.value = value;
    }

    public LiteralType getType() { return type; }
    public String getValue(String defaultValue) { return value == null ? defaultValue : value; }
}
