/*
 * Configuration arrives through the setters and setConfig before any request. bind connects on
 * first use. Every operation sends its SDK call through run, which turns failures into results,
 * and then through record, which stores the code, description and referrals that the getters and
 * listener events report. Each public operation fires a listener event, so setListener must come
 * first. search flattens each entry into the attribute lists just before onSearchResult.
 */
package LanteRio;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.*;
import com.unboundid.ldap.sdk.controls.*;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.net.SocketFactory;

/**
 * Talks to the directory through the UnboundID LDAP SDK and reports to its listener. It keeps the
 * result of the last request (code, description, referral URLs) and the attributes of the entry
 * being reported, as a flat list of values in which an empty name continues the attribute before.
 */
public class LdapConnector {
    /**
     * Holds the setConfig settings, such as PageSize, FriendlyGUID, FriendlySID and RecordToFile;
     * keys match in any case.
     */
    private final Map<String, String> config = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private LdapListener listener;
    private LDAPConnection connection;
    private SSLUtil sslSettings;

    private String server, bindDn, password, firewallHost, firewallUser, firewallPassword;
    /**
     * sslStartMode and the firewall fields take effect on the next connect only, while
     * authMechanism is read at every bind.
     */
    private int port, timeout, sslStartMode, authMechanism, firewallPort, firewallType;

    /**
     * Set by record from the latest request alone; 0 means success, and unbind resets it to 0.
     */
    private int resultCode;
    private String resultDescription = "";
    private String[] referralUrls = new String[0];
    /**
     * Parallel lists with one pair per value, so an attribute with three values takes three slots
     * with the same name.
     */
    private final List<String> attributeNames = new ArrayList<>();
    private final List<byte[]> attributeValues = new ArrayList<>();

    /** Takes "Name=Value"; a value in double quotes loses them. */
    public void setConfig(String setting) {
        // The setting must contain '='; without one, substring(0, -1) throws. Everything after the
        // first '=' is the value, so 'PageSize = "500"' stores PageSize as 500 and 'X=a=b' keeps
        // a=b.
        int equals = setting.indexOf('=');
        String value = setting.substring(equals + 1).trim();
        config.put(setting.substring(0, equals).trim(), value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value);
    }

    public void setListener(LdapListener listener) { this.listener = listener; }
    public void setSslSettings(SSLUtil sslSettings) { this.sslSettings = sslSettings; }

    /** 1 implicit TLS, 2 StartTLS, anything else plain. */
    public void setSslStartMode(int mode) { sslStartMode = mode; }

    /** 0 simple, 1 DIGEST-MD5, 2 GSSAPI (Kerberos). */
    public void setAuthMechanism(int mechanism) { authMechanism = mechanism; }

    /** The JDK's security API is the only one here, managed or not. */
    public void setSecurityApi(int api) {
    }

    /** The SDK speaks LDAPv3 only, which Active Directory takes for every version asked. */
    public void setLdapVersion(int version) {
    }

    public void setServer(String server) { this.server = server; }
    public String getServer() { return server; }
    public void setPort(int port) { this.port = port; }
    public int getPort() { return port; }

    /** Seconds for connecting and for each response; 0 waits forever. */
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setBindDn(String bindDn) { this.bindDn = bindDn; }
    public void setPassword(String password) { this.password = password; }

    /**
     * After a reset, type 0 sends the next connection straight to the server.
     */
    public void resetFirewall() {
        firewallHost = firewallUser = firewallPassword = null;
        firewallPort = firewallType = 0;
    }

    public void setFirewallHost(String host) { firewallHost = host; }
    public void setFirewallPort(int port) { firewallPort = port; }
    public void setFirewallUser(String user) { firewallUser = user; }
    public void setFirewallPassword(String password) { firewallPassword = password; }

    /** 0 none, 1 HTTP CONNECT tunnel, 2 SOCKS4, 3 SOCKS5. */
    public void setFirewallType(int type) { firewallType = type; }
    /**
     * False before the first connect and after unbind, which nulls the connection.
     */
    public boolean isConnected() { return connection != null && connection.isConnected(); }
    public int getResultCode() { return resultCode; }
    public String getResultDescription() { return resultDescription; }
    public int getReferralCount() { return referralUrls.length; }
    public String getReferralUrl(int index) { return referralUrls[index]; }
    /**
     * Counts values, not attributes, to match the flattened lists.
     */
    public int getAttributeCount() { return attributeValues.size(); }

    public String getAttributeName(int index) {
        String name = attributeNames.get(index);
        // A name equal to the one before reads as empty: for member with values a and b, indexes 0
        // and 1 give "member" and "".
        return index > 0 && attributeNames.get(index - 1).equals(name) ? "" : name;
    }

    public byte[] getAttributeBytes(int index) { return attributeValues.get(index); }

    /** The value as text; GUIDs and SIDs as {…} and S-1-… text when FriendlyGUID or FriendlySID is set. */
    public String getAttributeValue(int index) {
        // The suffix tests use the lower-cased name, so objectGUID and objectSid both qualify; the
        // friendly forms need both the length check and the setting.
        String name = attributeNames.get(index).toLowerCase();
        byte[] value = attributeValues.get(index);
        if (name.endsWith("guid") && value.length == 16 && StringUtil.parseBoolean(config.get("FriendlyGUID"), false)) {
            // The first three groups are written with their bytes reversed and the last two in
            // order, which is Windows' mixed-endian GUID layout.
            return String.format("{%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x}", value[3], value[2], value[1], value[0],
                value[5], value[4], value[7], value[6], value[8], value[9], value[10], value[11], value[12], value[13], value[14], value[15]);
        }
        if (name.endsWith("sid") && value.length >= 8 && StringUtil.parseBoolean(config.get("FriendlySID"), false)) {
            // Byte 0 is the revision, byte 1 the count of sub-authorities, and bytes 2 to 7 a
            // big-endian 48-bit authority; each later 4-byte group is a little-endian
            // sub-authority. For example, 1,2,0,0,0,0,0,5,21,0,0,0,32,2,0,0 gives S-1-5-21-544.
            long authority = 0;
            for (int i = 2; i < 8; i++)
                authority = (authority << 8) | (value[i] & 0xFF);
            StringBuilder sid = new StringBuilder("S-" + value[0] + "-" + authority);
            // Stops at the declared count or at the end of the bytes, whichever comes first, so a
            // short value yields fewer sub-authorities.
            for (int i = 8; i + 4 <= value.length && i < 8 + 4 * value[1]; i += 4)
                sid.append('-').append((value[i] & 0xFFL) | (value[i + 1] & 0xFFL) << 8 | (value[i + 2] & 0xFFL) << 16 | (value[i + 3] & 0xFFL) << 24);
            return sid.toString();
        }
        // Anything else, including GUIDs and SIDs when the setting is off, is decoded as UTF-8.
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Connects if needed (TLS, StartTLS, firewall) and binds with the configured mechanism.
     */
    public void bind() {
        // Connects lazily. Any non-zero code left by the connect, or by an earlier request when
        // already connected, ends the bind here with no onFireResult event.
        if (!isConnected())
            connect();
        if (resultCode != 0)
            return;
        // A missing bind DN is sent as empty.
        String user = StringUtil.valueOrDefault(bindDn, "");
        record("BIND " + user, run(() -> connection.bind(bindRequest(user))));
        listener.onFireResult(0, user, resultCode, resultDescription);
    }

    private BindRequest bindRequest(String user) throws LDAPException {
        if (authMechanism == 1)
            return new DIGESTMD5BindRequest(user.contains("=") ? "dn:" + user : "u:" + user, null, password, null);
        if (authMechanism == 2)
            return new GSSAPIBindRequest(new GSSAPIBindRequestProperties(user, password));
        // Any other mechanism value falls back to a simple bind, and a null password is sent as
        // empty.
        return new SimpleBindRequest(user, StringUtil.valueOrDefault(password, ""));
    }

    /** Connects (TLS, StartTLS); a failure is left in the result code. */
    private void connect() {
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setConnectTimeoutMillis(timeout * 1000);
        options.setResponseTimeoutMillis(timeout * 1000L);
        try {
            // The JDK default factory serves only a direct connection without implicit TLS.
            // Otherwise Firewall builds the socket, so it can tunnel and wrap TLS around the
            // result.
            connection = new LDAPConnection(firewallType == 0 && sslStartMode != 1 ? SocketFactory.getDefault() : new Firewall(), options, server, port);
            // A made-up success result goes through record, so the code, description and log line
            // follow the same path as a real response.
            record("CONNECT " + server + ":" + port, new LDAPResult(0, ResultCode.SUCCESS));
        } catch (LDAPException e) {
            record("CONNECT " + server + ":" + port, e.toLDAPResult());
        }
        // Fired on failure too, with the failing code.
        listener.onConnected(resultCode, resultDescription);
        // StartTLS runs only after a successful connect. Its outcome replaces the connect result,
        // so a TLS failure leaves a non-zero code and stops bind.
        if (resultCode == 0 && sslStartMode == 2) {
            ExtendedResult result;
            try {
                result = connection.processExtendedOperation(new StartTLSExtendedRequest(sslSettings.createSSLContext()));
            } catch (LDAPException e) {
                result = new ExtendedResult(e);
            } catch (java.security.GeneralSecurityException e) {
                // A failure building the SSL context becomes a LOCAL_ERROR result and is reported
                // like any LDAP failure.
                result = new ExtendedResult(new LDAPException(ResultCode.LOCAL_ERROR, e.getMessage(), e));
            }
            record("STARTTLS", result);
            listener.onExtendedResponse(result.getMessageID(), "", resultCode, resultDescription, result.getOID(),
                result.getValue() == null ? null : result.getValue().getValue());
        }
    }

    /**
     * Searches with scope 0 (base), 1 (one level) or 2 (subtree), sorted by the sort order
     * ("cn -mail": mail descending) and paged by the PageSize config. Each entry is reported with
     * onSearchResult, each page with onSearchPage, the end with onSearchComplete. A referral is
     * left in the result code and the referral URLs.
     */
    public void search(String baseDn, int scope, String filter, String sortOrder, String... attributes) {
        try {
            // A filter that doesn't parse makes this constructor throw, which ends in the catch
            // below with onSearchComplete.
            SearchRequest request = new SearchRequest(baseDn, SearchScope.valueOf(scope), filter, attributes);
            // Without a PageSize setting the default 0 turns paging off.
            int pageSize = StringUtil.parseInt(config.get("PageSize"), 0);
            List<SortKey> keys = new ArrayList<>();
            // Keys split on single spaces, and each '-' is dropped from the name; a leading '-'
            // sorts descending. So "cn -mail" gives cn ascending and mail descending.
            for (String key : StringUtil.isEmpty(sortOrder) ? new String[0] : sortOrder.split(" "))
                keys.add(new SortKey(key.replace("-", ""), key.startsWith("-")));
            ASN1OctetString cookie = null;
            while (true) {
                // Controls are rebuilt for every page because the paged-results control carries
                // the cookie from the previous response; the first page sends a null cookie.
                List<Control> controls = new ArrayList<>();
                if (!keys.isEmpty())
                    controls.add(new ServerSideSortRequestControl(keys.toArray(new SortKey[0])));
                if (pageSize > 0)
                    controls.add(new SimplePagedResultsControl(pageSize, cookie));
                request.setControls(controls);
                // run returns the failed search's SearchResult instead of throwing, so the loop
                // still records its code.
                SearchResult result = (SearchResult) run(() -> connection.search(request));
                for (SearchResultEntry entry : result.getSearchEntries()) {
                    // Cleared per entry, so the attribute getters see only the entry being
                    // reported, and only until the next one replaces it.
                    attributeNames.clear();
                    attributeValues.clear();
                    for (Attribute attribute : entry.getAttributes()) {
                        for (byte[] value : attribute.getValueByteArrays()) {
                            attributeNames.add(attribute.getName());
                            attributeValues.add(value);
                        }
                    }
                    listener.onSearchResult(result.getMessageID(), entry.getDN());
                }
                // Recorded after the entries, so a listener in onSearchResult still sees the
                // previous request's code.
                record("SEARCH " + baseDn + " " + filter, result);
                SimplePagedResultsControl page = pageSize > 0 ? SimplePagedResultsControl.get(result) : null;
                // The one-element array lets onSearchPage answer back: setting it to true ends
                // paging after this page.
                boolean[] stop = { false };
                if (resultCode == 0 && page != null && page.moreResultsToReturn()) {
                    listener.onSearchPage(result.getMessageID(), baseDn, resultCode, resultDescription, stop);
                    // The cookie is taken even when stopping; it matters only if the loop
                    // continues.
                    cookie = page.getCookie();
                    if (!stop[0])
                        continue;
                }
                // Codes 9 and 10 return without onSearchComplete, leaving the code and referral
                // URLs for the caller; a last or stopped page reports completion.
                if (resultCode != 9 && resultCode != 10)
                    listener.onSearchComplete(result.getMessageID(), baseDn, resultCode, resultDescription);
                return;
            }
        } catch (LDAPException e) {
            record("SEARCH " + baseDn + " " + filter, e.toLDAPResult());
            // A failure before any response has no message ID, so 0 is reported.
            listener.onSearchComplete(0, baseDn, resultCode, resultDescription);
        }
    }

    /** Adds an entry; a name given twice gets both values. */
    public void add(String dn, String[] names, String[] values) {
        // names and values are parallel, so values needs at least as many elements as names.
        Entry entry = new Entry(dn);
        for (int i = 0; i < names.length; i++)
            entry.addAttribute(names[i], values[i]);
        record("ADD " + dn, run(() -> connection.add(entry)));
        listener.onFireResult(0, dn, resultCode, resultDescription);
    }

    /** Replaces each named attribute's values; a null value removes the attribute. */
    public void modify(String dn, String[] names, String[] values) {
        Modification[] modifications = new Modification[names.length];
        for (int i = 0; i < names.length; i++)
            modifications[i] = values[i] == null ? new Modification(ModificationType.REPLACE, names[i])
                : new Modification(ModificationType.REPLACE, names[i], values[i]);
        // All changes go in one modify request, which LDAP applies as a whole.
        record("MODIFY " + dn, run(() -> connection.modify(dn, modifications)));
        listener.onFireResult(0, dn, resultCode, resultDescription);
    }

    public void unbind() {
        if (connection != null)
            connection.close();
        // Clearing the code lets the next bind pass its result-code check and reconnect.
        connection = null;
        resultCode = 0;
        // Fired even when no connection was open.
        listener.onDisconnected(0, "Disconnected");
    }

    /** Opens sockets through the firewall, if one is set, and TLS for SSL start mode 1. */
    private class Firewall extends SocketFactory {
        public Socket createSocket(String host, int port) throws IOException {
            // Type 0 connects straight to the server; any other type opens the route through
            // tunnel first.
            Socket socket = firewallType == 0 ? new Socket(host, port) : tunnel(host, port);
            try {
                // For implicit TLS, the TLS layer wraps the already open socket and closes it
                // along with itself.
                return sslStartMode == 1 ? sslSettings.createSSLSocketFactory().createSocket(socket, host, port, true) : socket;
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        /**
         * The local-address overloads ignore the local address and port, and the InetAddress forms
         * go by host name.
         */
        public Socket createSocket(InetAddress host, int port) throws IOException { return createSocket(host.getHostName(), port); }
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return createSocket(host, port); }
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return createSocket(host, port); }
    }

    /** Asks the firewall for a connection to host:port: HTTP CONNECT, SOCKS4 or SOCKS5. */
    @SuppressWarnings("deprecation")
    private Socket tunnel(String host, int port) throws IOException {
        Socket socket = new Socket();
        // Connects to the firewall, not the server; the target host and port travel in the
        // handshake below.
        socket.connect(new InetSocketAddress(firewallHost, firewallPort), timeout * 1000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String user = StringUtil.valueOrDefault(firewallUser, "");
        String secret = StringUtil.valueOrDefault(firewallPassword, "");
        int status;
        if (firewallType == 1) {
            // HTTP CONNECT, with Basic proxy credentials only when a user is set.
            out.writeBytes("CONNECT " + host + ":" + port + " HTTP/1.0\r\n" + (user.isEmpty() ? "" : "Proxy-Authorization: Basic "
                + StringUtil.encodeBase64((user + ":" + secret).getBytes(StandardCharsets.UTF_8)) + "\r\n") + "\r\n");
            String reply = in.readLine();
            while (!StringUtil.isEmpty(in.readLine()));
            // Only a 200 status line counts as success; any other reply, or none, gives 1.
            status = reply != null && reply.matches("HTTP/\\S+ 200\\b.*") ? 0 : 1;
        } else if (firewallType == 2) {
            // SOCKS4 request: version, connect command, port, the IPv4 address resolved locally,
            // and the user ID ended by a zero byte.
            out.write(new byte[] { 4, 1 });
            out.writeShort(port);
            out.write(InetAddress.getByName(host).getAddress());
            out.writeBytes(user + "\0");
            // Shift binds before &, and & before ^, so this takes the second byte of the 8-byte
            // reply, and the grant code 90 becomes 0. The next readInt discards the remaining four
            // bytes.
            status = in.readInt() >> 16 & 0xFF ^ 90;
            in.readInt();
        } else {
            // SOCKS5 greeting offering one method: none without a user, username/password with
            // one. The second reply byte is the method the server chose.
            out.write(new byte[] { 5, 1, (byte) (user.isEmpty() ? 0 : 2) });
            status = in.readUnsignedShort() & 0xFF;
            // The username/password exchange sends each length as a single byte; the second byte
            // of the reply is 0 on success.
            if (status == 2) {
                out.write(1);
                out.write(user.length());
                out.writeBytes(user);
                out.write(secret.length());
                out.writeBytes(secret);
                status = in.readUnsignedShort() & 0xFF;
            }
            // Connect request by domain name, so the firewall resolves the host.
            if (status == 0) {
                out.write(new byte[] { 5, 1, 0, 3, (byte) host.length() });
                out.writeBytes(host);
                out.writeShort(port);
                int reply = in.readInt();
                // The reply carries version, status, a reserved byte, the address type and a bound
                // address, all skipped. The address is 4 bytes for type 1, 16 for type 4, or a
                // length-prefixed name, each followed by a 2-byte port.
                status = reply >> 16 & 0xFF;
                in.skipBytes((reply & 0xFF) == 1 ? 6 : (reply & 0xFF) == 4 ? 18 : in.readUnsignedByte() + 2);
            }
        }
        // Any non-zero status, including a SOCKS5 method the firewall refused, closes the socket
        // and fails the connect.
        if (status != 0) {
            socket.close();
            throw new IOException("The firewall " + firewallHost + ":" + firewallPort + " refused the connection to " + host + ":" + port);
        }
        return socket;
    }

    private interface Request {
        LDAPResult send() throws LDAPException;
    }

    /** Runs a request and gives its result, a failure's included. */
    private LDAPResult run(Request request) {
        try {
            return request.send();
        } catch (LDAPSearchException e) {
            // A failed search still yields a SearchResult, which search casts back.
            return e.getSearchResult();
        } catch (LDAPException e) {
            return e.toLDAPResult();
        }
    }

    /** Keeps the result of a request, and writes both to the RecordToFile file when one is set. */
    private void record(String request, LDAPResult result) {
        // Every request overwrites code, description and referrals, so the getters reflect only
        // the latest one.
        resultCode = result.getResultCode().intValue();
        // Falls back to the result code's name when the server sends no diagnostic.
        resultDescription = StringUtil.defaultIfEmpty(result.getDiagnosticMessage(), result.getResultCode().getName());
        referralUrls = result.getReferralURLs();
        String file = config.get("RecordToFile");
        if (!StringUtil.isEmpty(file)) {
            // Appends one line per request; a write failure becomes onWarning, and the request's
            // result is kept.
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(request + " -> " + resultCode + " " + resultDescription);
            } catch (IOException e) {
                listener.onWarning(server, "LdapConnector", file, "", e.getMessage());
            }
        }
    }
}
