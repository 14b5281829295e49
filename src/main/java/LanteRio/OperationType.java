/*
 * Kinds of statement; LdapSession runs SELECT, INSERT and UPDATE.
 */
package LanteRio;

public enum OperationType {
    SELECT, INSERT, UPDATE, EXEC
}
