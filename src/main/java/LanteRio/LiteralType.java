/*
 * Kinds a literal can take; NULL marks a literal with no value.
 */
package LanteRio;

public enum LiteralType {
    STRING, NUMBER, BOOLEAN, NULL
}
