/*
 * Wraps one criterion that LdapSession.matches negates.
 */
package LanteRio;

public class NotFilter extends Criteria {
    private final Criteria filter;

    public NotFilter(Criteria filter) { this.filter = filter; }
    public Criteria getFilter() { return filter; }
}
