/*
 * The two ways CompositeFilter joins its sides in LdapSession.matches.
 */
package LanteRio;

public enum LogicalOperator {
    And, Or
}
