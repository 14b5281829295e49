/*
 * Builds the TLS settings for an LDAP connector from the session's last SSLServerCert value; only
 * the exact value * selects the trust-all manager.
 */
package LanteRio;

import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

/**
 * TLS settings of a session: SSLServerCert=* trusts any server certificate, otherwise the
 * certificates the JVM trusts are required.
 */
class SslHelper {
    static SSLUtil createSettings(LdapSession session) {
        if ("*".equals(session.getSettings().getValue("SSLServerCert")))
            return new SSLUtil(new TrustAllTrustManager());
        return new SSLUtil();
    }

    static void applySettings(LdapConnector connector, LdapSession session) {
        connector.setSslSettings(createSettings(session));
    }
}
