/*
 * An in-memory LDAP server on loopback, loaded from an LDIF file. It splits multi-valued
 * attributes into ranges, adds distinguishedName to new entries and accepts DIGEST-MD5 binds.
 */
package standin;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.listener.interceptor.*;
import com.unboundid.ldap.sdk.*;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.*;

import java.io.File;
import java.net.InetAddress;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.*;

/**
 * Stand-in for Active Directory, for the tests and for trying the driver by hand: an in-memory
 * LDAP server loaded from directory.ldif, with LDAP (and StartTLS) and LDAPS on a self-signed
 * certificate, DIGEST-MD5 binds, AD's ranged retrieval of large multi-valued attributes
 * (MAX_VAL_RANGE values at a time) and distinguishedName kept on added entries.
 */
public class StandInDirectory {
    /**
     * Two values per range, far below Active Directory's default limit, so even small groups
     * arrive in ranges.
     */
    public static final int MAX_VAL_RANGE = 2;
    private static final Pattern RANGE = Pattern.compile("(.+);range=([0-9]+)-\\*", Pattern.CASE_INSENSITIVE);

    public final InMemoryDirectoryServer server;

    public StandInDirectory(int ldapPort, int ldapsPort) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // No schema is enforced, so any attribute or object class is accepted, unlike Active
        // Directory, which checks entries against its schema.
        config.setSchema(null);
        ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("stand-in", "JKS");
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null), new TrustAllTrustManager());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, ldapPort, ssl.createSSLSocketFactory()),
            InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, ldapsPort, ssl.createSSLServerSocketFactory(), null));
        config.addSASLBindHandler(new DigestMd5());
        config.addInMemoryOperationInterceptor(new ActiveDirectoryBehaviour());
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new File("stubs/standin/directory.ldif"));
        server.startListening();
    }

    public int getLdapPort() { return server.getListenPort("LDAP"); }
    public int getLdapsPort() { return server.getListenPort("LDAPS"); }

    public static void main(String[] args) throws Exception {
        StandInDirectory directory = new StandInDirectory(10389, 10636);
        System.out.println("Stand-in directory on localhost: LDAP " + directory.getLdapPort() + ", LDAPS " + directory.getLdapsPort());
        Thread.currentThread().join();
    }

    /** Ranged retrieval and distinguishedName, as Active Directory does them. */
    private static class ActiveDirectoryBehaviour extends InMemoryOperationInterceptor {
        @Override
        public void processAddRequest(InMemoryInterceptedAddRequest request) {
            AddRequest add = request.getRequest().duplicate();
            if (!add.hasAttribute("distinguishedName"))
                add.addAttribute("distinguishedName", add.getDN());
            request.setRequest(add);
        }

        /** "member;range=3-*" asks for member's values from the fourth on. */
        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
            SearchRequest search = request.getRequest().duplicate();
            List<String> attributes = new ArrayList<>();
            for (String attribute : search.getAttributes()) {
                Matcher range = RANGE.matcher(attribute);
                if (range.matches())
                    request.setProperty("range:" + range.group(1).toLowerCase(), Integer.valueOf(range.group(2)));
                attributes.add(range.matches() ? range.group(1) : attribute);
            }
            search.setAttributes(attributes);
            request.setRequest(search);
        }

        @Override
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            Entry entry = result.getSearchEntry().duplicate();
            for (Attribute attribute : result.getSearchEntry().getAttributes()) {
                Integer start = (Integer) result.getProperty("range:" + attribute.getName().toLowerCase());
                byte[][] values = attribute.getValueByteArrays();
                if (start == null && values.length <= MAX_VAL_RANGE)
                    continue;
                int from = start == null ? 0 : Math.min(start, values.length);
                int to = Math.min(values.length, from + MAX_VAL_RANGE);
                entry.removeAttribute(attribute.getName());
                entry.addAttribute(new Attribute(attribute.getName() + ";range=" + from + "-" + (to == values.length ? "*" : String.valueOf(to - 1)),
                    Arrays.copyOfRange(values, from, to)));
            }
            result.setSearchEntry(entry);
        }
    }

    /** DIGEST-MD5 through the JDK's SASL server, checked against the entry's userPassword. */
    private class DigestMd5 extends InMemorySASLBindHandler {
        @Override
        public String getSASLMechanismName() { return "DIGEST-MD5"; }

        @Override
        public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN, ASN1OctetString credentials, List<Control> controls) {
            Map<String, Object> state = handler.getConnectionState();
            Entry[] user = (Entry[]) state.computeIfAbsent("digest-user", k -> new Entry[1]);
            try {
                SaslServer sasl = (SaslServer) state.get("digest");
                if (sasl == null) {
                    sasl = Sasl.createSaslServer("DIGEST-MD5", "ldap", null, Map.of("com.sun.security.sasl.digest.realm", "example.com"), callbacks -> {
                        for (Object callback : callbacks) {
                            if (callback instanceof NameCallback)
                                user[0] = findUser(((NameCallback) callback).getDefaultName());
                            else if (callback instanceof PasswordCallback && user[0] != null && user[0].hasAttribute("userPassword"))
                                ((PasswordCallback) callback).setPassword(user[0].getAttributeValue("userPassword").toCharArray());
                            else if (callback instanceof AuthorizeCallback)
                                ((AuthorizeCallback) callback).setAuthorized(true);
                            else if (callback instanceof RealmCallback)
                                ((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
                        }
                    });
                    state.put("digest", sasl);
                }
                byte[] challenge = sasl.evaluateResponse(credentials == null ? new byte[0] : credentials.getValue());
                ASN1OctetString serverCredentials = challenge == null ? null : new ASN1OctetString(challenge);
                if (!sasl.isComplete())
                    return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null, serverCredentials);
                state.remove("digest");
                handler.setAuthenticatedDN(user[0].getParsedDN());
                return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, serverCredentials);
            } catch (Exception e) {
                state.remove("digest");
                return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.getMessage(), null, null, null);
            }
        }

        /** "dn:cn=…" names the entry, "u:name" a cn. */
        private Entry findUser(String name) {
            try {
                if (name.startsWith("dn:"))
                    return server.getEntry(name.substring(3));
                return server.searchForEntry("dc=example,dc=com", com.unboundid.ldap.sdk.SearchScope.SUB, "(cn=" + name.substring(name.indexOf(':') + 1) + ")");
            } catch (Exception e) {
                return null;
            }
        }
    }
}
