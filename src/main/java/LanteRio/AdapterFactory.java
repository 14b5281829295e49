/*
 * Every kind value yields the same Adapter, since kind is never read.
 */
package LanteRio;

public class AdapterFactory {
    /**
     * @param kind 1: an adapter that reads rows, the only kind there is
     */
    public Adapter createAdapter(LdapSession session, int kind, String sql) { return new Adapter(session, sql); }
}
