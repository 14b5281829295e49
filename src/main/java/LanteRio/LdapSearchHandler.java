/*
 * Runs one LDAP search through a connector and publishes each returned entry as a row in the
 * context. search() calls configure() to load the session settings and context parameters into the
 * connector, registers this object as the connector's listener, binds and searches. The connector
 * then calls back onSearchResult, onSearchPage, onSearchComplete and the other handlers, which
 * build currentEntry, record result codes and store any failure in the shared exception field,
 * because callbacks cannot throw. checkError(), run after each connector call, turns that field or
 * a nonzero result code into a thrown QueryException. When an attribute comes back in ranges,
 * entries are queued in pendingEntries and follow-up base searches append the remaining values
 * before all entries are published.
 */
package LanteRio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts both as the operation and as the connector's listener, so search() and the callbacks share
 * the fields below. configure() resets the range state and exception but not firstResult,
 * entryCount, referralUrl or bindDn.
 */
public class LdapSearchHandler extends LdapOperation implements LdapListener
{
    /**
     * Must be assigned before configure() runs, since configure() calls methods on it and never
     * creates it.
     */
    public LdapConnector connector = null;

    /**
     * Set true by handleResultCode for code 0 or the referral codes 9 and 10, false for any other
     * code.
     */
    boolean complete = false;
    /**
     * Makes the "LDAP Search Results" header log once per page; onSearchPage sets it back to true.
     */
    boolean firstResult = true;
    /**
     * Filled with the entry DN when the operation is "authenticate"; configure() binds with it,
     * when it is non-empty, instead of authdn.
     */
    String bindDn = null;
    String operation = null;

    /**
     * Holds "code:description" of a referral. checkError keeps the first value, while
     * handleResultCode overwrites it, and publishResults adds it as referral:Exception to every
     * row it commits.
     */
    String referralUrl = null;

    Vector pending = new Vector();

    /**
     * Zero means no limit; otherwise handleSearchEntry skips entries once entryCount reaches it,
     * and onSearchPage flags the search through search[0].
     */
    int sizeLimit = 0;
    int entryCount = 0;

    /**
     * Nothing is logged unless this is non-empty.
     */
    String logFile = null;
    /**
     * Log messages whose level is above this value are dropped.
     */
    int verbosity = 0;

    Hashtable<String, ArrayList<String>> attributes = null;
    /**
     * Maps a lowercase attribute name to "delimited" or "BYCOLUMN"; a missing name or any other
     * value publishes one "name#" value per item.
     */
    Hashtable attributeModes = null;
    Hashtable attributeFlags = null;
    /**
     * Maps a lowercase attribute name to "BASE64" to publish that attribute's raw bytes
     * base64-encoded instead of the connector's string value.
     */
    Hashtable base64Attributes = null;

    /**
     * Failure recorded by callbacks or by publishing; checkError throws it and unbinds first if
     * the connector is still connected.
     */
    QueryException exception;

    /**
     * Collects uncommitted log pieces until a log call with commit set writes them as one message.
     */
    StringBuilder logBuffer = new StringBuilder();

    /**
     * When set, attributes whose names end in "guid" (or "sid" for the next flag) keep the
     * connector's string value even if marked BASE64.
     */
    private boolean friendlyGuid = false;
    private boolean friendlySid = false;

	protected boolean logEnabled = true;

    private LogSink logger;

    /**
     * Loads one search's settings into the connector in a fixed order and resets the range state.
     * It throws QueryException for an unknown auth mechanism or SSL mode, and it needs the context
     * object "connection" to be an LdapSession.
     */
    protected void configure(String operation) throws QueryException
    {
        this.operation = operation;

        rangeRetrieval = false;
        inRangeMode = false;
        currentEntry = null;
        // Fresh lists, so entries or range requests left from an earlier search are not published
        // again.
        pendingEntries = new ArrayList<>();
        rangeRequests = new ArrayList<>();

		// Logging follows whether the session has option 1024, re-read on every configure.
		logEnabled = ((LdapSession) context.getObject("connection")).hasOption(1024);
        LdapSession ldapSession = (LdapSession) context.getObject("connection");
        logger = ldapSession.getLogger();

        String param = null;

        // TAKE A SHOT AT CONSTRUCTING THE CONNECTOR
        param = context.getSettings().getValue("recordtofile");
        if (!StringUtil.isNullOrEmpty(param))
        {
            // The parameter value is wrapped in double quotes inside the config string.
            connector.setConfig("RecordToFile=\"" + param + "\"");
        }
        // STANDARD SECTION

        // error reporting is handled via exceptions per connection operation
        exception = null;

        // verify setting for log file
        if (!StringUtil.isNullOrEmpty(context.getParameter("logfile")))
        {
            logFile = context.getParameter("logfile");
        }
        // configure verbosity
        verbosity = StringUtil.parseInt(context.getParameter("verbosity"), 0);

        // sslmode
        connector.setSslStartMode(getSslMode());

        // authmechanism
        String authMechanism = StringUtil.valueOrDefault(context.getParameter("authmechanism"), "SIMPLE");
        // Compared case-insensitively, with SIMPLE as the default: SIMPLE gives 0, DIGESTMD5 gives
        // 1, NEGOTIATE gives 2, and anything else throws.
        if (authMechanism.equalsIgnoreCase("SIMPLE"))
            connector.setAuthMechanism(0);
        else if (authMechanism.equalsIgnoreCase("DIGESTMD5"))
            connector.setAuthMechanism(1);
        else if (authMechanism.equalsIgnoreCase("NEGOTIATE"))
            connector.setAuthMechanism(2);
        else
            throw new QueryException("Auth Mechanism Exception", "Invalid AuthMechanism [" + authMechanism
                + "] specified.");

        // use NTLMv2
        connector.setConfig("UseNTLMv2=true");

        // server
        connector.setServer(context.getParameter("server"));

        boolean useDefaultDC = StringUtil.parseBoolean(context.getParameter("UseDefaultDC"), false);

        // port
        connector.setPort(StringUtil.parseInt(context.getParameter("port"), 389));

        // timeout
        connector.setTimeout(StringUtil.parseInt(context.getParameter("timeout"), 60));

        // use managed api
        int unmanagedSecurityApi = 1;

        // With UseManagedSecurityAPI true only the config flag is set; with it false or missing,
        // the connector also gets setSecurityApi(1).
        if (StringUtil.parseBoolean(context.getParameter("UseManagedSecurityAPI"), false)){
        	unmanagedSecurityApi = 0;
        	connector.setConfig("UseManagedSecurityAPI=true");
        }else {
        	connector.setConfig("UseManagedSecurityAPI=false");
        }

        if (unmanagedSecurityApi != 0)
        {
            connector.setSecurityApi(1);
        }

		connector.setConfig("SynchronizeEvents=false");

        // binddn and BindPassword
        if (operation.equals("setpassword"))
        {
        	// The setpassword operation binds with the admin DN and password. Otherwise a DN found
        	// by an earlier authenticate pass (bindDn) takes precedence over authdn, and both use
        	// the "password" parameter.
        	connector.setBindDn(context.getParameter("admindn"));
            connector.setPassword(context.getParameter("adminpassword"));
        }
        else if (!StringUtil.isNullOrEmpty(bindDn))
        {
            connector.setBindDn(bindDn);
            connector.setPassword(context.getParameter("password"));
        }
        else
        {
        	connector.setBindDn(context.getParameter("authdn"));
            connector.setPassword(context.getParameter("password"));
        }

        // version
        connector.setLdapVersion(StringUtil.parseInt(context.getParameter("version"), 2));

        param = context.getParameter("FriendlyGUID");
        if (StringUtil.parseBoolean(param, false))
        {
            connector.setConfig("FriendlyGUID=True");
            friendlyGuid = true;
        }

        param = context.getParameter("FriendlySID");
        if (StringUtil.parseBoolean(param, false))
        {
            connector.setConfig("FriendlySID=True");
            friendlySid = true;
        }

        // support firewalls/proxies
        applyFirewall(connector);

        // pass each internalconfig entry to the connector
        if (context.getParameterCount("internalconfig") > 0)
        {
            // Each internalconfig entry is passed unchanged as a connector config string, after
            // all the settings above.
            int internalConfigCount = context.getParameterCount("internalconfig");
            for (int i = 0; i < internalConfigCount; i++)
            {
                connector.setConfig(context.getParameterAt("internalconfig", i));
            }
        }

        // apply ssl configuration
        SslHelper.applySettings(connector, ldapSession);

        sslSettings = SslHelper.createSettings(ldapSession);

        connector.setConfig("SSLIncludeCertChain=true");
        

        connectorRef = connector;
    }

    /**
     * Applies proxy settings only when firewall_server is non-empty, resetting earlier firewall
     * settings first. The port defaults to 0, and the credentials are set only when firewall_user
     * is given.
     */
    private void applyFirewall(LdapConnector connector) throws QueryException
    {
        String host = context.getParameter("firewall_server");
        String value = null;

		if (!StringUtil.isNullOrEmpty(host))
        {
            connector.resetFirewall();

            connector.setFirewallHost(host);

            value = context.getParameter("firewall_port");
            connector.setFirewallPort(StringUtil.parseInt(value, 0));

			value = context.getParameter("firewall_user");
			if (!StringUtil.isNullOrEmpty(value))
			{
				connector.setFirewallUser(value);
				connector.setFirewallPassword(context.getParameter("firewall_password"));
            }

			value = context.getParameter("firewall_type");
			// Case-insensitive: none gives 0, tunnel 1, socks4 2, socks5 3; any other value leaves
			// the type as it was after the reset.
			if (StringUtil.equalsIgnoreCase(value, "none"))
                connector.setFirewallType(0);
			else if (StringUtil.equalsIgnoreCase(value, "tunnel"))
                connector.setFirewallType(1);
			else if (StringUtil.equalsIgnoreCase(value, "socks4"))
                connector.setFirewallType(2);
			else if (StringUtil.equalsIgnoreCase(value, "socks5"))
                connector.setFirewallType(3);
        }

    }

    /**
     * A failed connect recorded by onConnected, or a nonzero result code, is thrown by checkError
     * right after the bind.
     */
    protected void bind() throws QueryException
    {
        log("LDAP Bind Attempt: Host='" + connector.getServer() + "' Port='" + connector.getPort() + "' ", 3, true, false, true);
        connector.bind();

        checkError();
    }

    protected void unbind() throws QueryException
    {
        log("LDAP Unbind Attempt: Host='" + connector.getServer() + "' Port='" + connector.getPort() + "' ", 3, true, false, true);
        connector.unbind();

        checkError();
    }

    /**
     * Port "636" gives 1 whatever sslmode says, even an invalid one. Otherwise,
     * case-insensitively, explicit gives 2, implicit 1, and none (the default) 3; e.g. port 389
     * with sslmode "Explicit" returns 2, and port 389 with sslmode "tls" throws.
     */
    protected int getSslMode() throws QueryException
    {
        String sslMode = StringUtil.valueOrDefault(context.getParameter("sslmode"), "NONE");
        int returnVal = 0;

        String port = context.getParameter("port");

        if ("636".equals(port))
        {
            returnVal = 1; // port 636 always uses implicit SSL
        }
        else if (sslMode.toLowerCase().equals("explicit"))
        {
            returnVal = 2;
        }
        else if (sslMode.toLowerCase().equals("implicit"))
        {
            returnVal = 1;
        }
        else if (sslMode.toLowerCase().equals("none"))
        {
            returnVal = 3;
        }
        else
        {
            throw new QueryException("SSL Mode Exception", "Invalid SSLMode [" + sslMode + "] specified.");
        }

        return returnVal;

    }

    /**
     * A stored exception wins and is rethrown after unbinding. Otherwise a nonzero result code is
     * either a referral, which returns normally, or a failure, which throws.
     */
    protected void checkError() throws QueryException
    {
        if (exception != null)
        {
            // if connected disconnect, then throw the exception
            if (connector.isConnected())
                connector.unbind();

            throw exception;
        }

        if (connector.getResultCode() != 0)
        {
            // Referral codes 9 and 10 are not failures: the first one commits its own row holding
            // referral:Exception and every referral URL under referral:URLs#, and later referrals
            // are ignored here.
            if (connector.getResultCode() == 9 || connector.getResultCode() == 10)
            {
                // verify it isn't already set - ie: nested referrals
				if (StringUtil.isNullOrEmpty(referralUrl))
                {
                    // E.g. code 10 with description D gives "10:D".
                    referralUrl = StringUtil.intToString(connector.getResultCode()) + ":" + connector.getResultDescription();

                    context.addValue("referral:Exception", referralUrl);

                    for (int i = 0; i < connector.getReferralCount(); i++)
                    {
                        context.addValue("referral:URLs#", connector.getReferralUrl(i));
                    }
                    context.commitRow();
                }

                return;
            }
            else
            {
                exception = Exceptions.create(
                    "LDAP Core Exception",
                    "Status of last server result: {0}. Last result description: {1}",
                    connector.getResultCode(),
                    connector.getResultDescription());
                if (connector.isConnected()) {
                    connector.unbind();
                }
                throw exception;
            }

        }
    }

    /**
     * Messages are dropped when no log file is set, logging is off or the level exceeds verbosity,
     * and a dropped commit leaves the buffer as it was. E.g. with verbosity 3, handleSearchEntry
     * buffers the level-3 DN text, drops its level-4 attributes and the level-4 commit, so the DN
     * stays buffered until the next committing level-3 call.
     */
    protected void log(String message, int level, boolean commit, boolean partialRecord, boolean noFilter)
    {
        if (StringUtil.isNullOrEmpty(logFile) || !logEnabled)
        {
            return;
        }

    	if (level > verbosity)  
        {
            return;
        }
    	
        // A partial record starts on a new line within the buffered message.
        if (partialRecord)
        {
            logBuffer.append("\r\n");
        }

        logBuffer.append(message);

        if (commit)
        {
            logger.log(level, LogFactory.defaultFactory.getCategory("LDAP"), logBuffer.toString());
            logBuffer.setLength(0);
        }
    }

    // writes the result attributes into the context
    protected void publishResults(Hashtable<String, ArrayList<String>> results) throws Exception
    {
        // Each attribute becomes context values according to its mode. A row is committed only
        // when a referral is recorded or the table has entries, so a null or empty entry without a
        // referral adds nothing.
        if (results != null)
        {
            String attributeKey;
            ArrayList<String> values;
            String attributeMode;

            Enumeration<String> keys = results.keys();
            while (keys.hasMoreElements()){
                attributeKey = keys.nextElement();
                values = results.get(attributeKey);

                // value mode
                attributeMode = "HASH";

                if (attributeModes != null && attributeModes.get(attributeKey.toLowerCase()) != null)
                {
                    attributeMode = (String) attributeModes.get(attributeKey.toLowerCase());
                }

                // E.g. values a and b become the single value "a;b", or are joined by the
                // Delimiter parameter when that is set.
                if (attributeMode.equalsIgnoreCase("delimited"))
                {
                    StringBuilder delimited = new StringBuilder();
                    for (int j = 0; j < values.size(); j++)
                    {
                        if (delimited.length() > 0)
                        {
                            delimited.append((context.getParameter("Delimiter") == null) ? ";" : context.getParameter("Delimiter"));
                        }

                        delimited.append(values.get(j));

                    }
                    context.addValue(attributeKey, delimited.toString());
                }
                else if (attributeMode.equalsIgnoreCase("BYCOLUMN"))
                {
                    // E.g. values a and b go to columns name_1 and name_2.
                    for (int j = 0; j < values.size(); j++)
                    {
                        context.addValue(attributeKey + "_" + (j + 1), values.get(j));
                    }
                }
                else
                {
                    for (int j = 0; j < values.size(); j++){
                        context.addValue(attributeKey + "#", values.get(j));
                    }
                }
            }

        }

        // Once a referral is recorded, every later published entry carries it and commits a row,
        // even when results is null.
        if (!StringUtil.isNullOrEmpty(referralUrl))
        {
            context.addValue("referral:Exception", referralUrl);
            context.commitRow();
        }
        else if (results != null && results.size() > 0)
        {
            context.commitRow();
        }
    }

    boolean rangeRetrieval;
    boolean inRangeMode;
    Hashtable<String, ArrayList<String>> currentEntry = null;
    ArrayList<Hashtable<String, ArrayList<String>>> pendingEntries;
    ArrayList<RangeRequest> rangeRequests;

    /**
     * Publishes the finished entry now, or, once any ranged attribute has been seen, queues it so
     * range searches can append values before flushPendingResults publishes it. Failures are
     * stored, not thrown.
     */
    protected void pushResult()
    {
        try
        {
            //wait until all pages are done before pushing
            if (rangeRetrieval)
            {
                pendingEntries.add(currentEntry);
            }
            else
            {
                publishResults(currentEntry);
            }
        }
        catch (Exception exp)
        {
            if (exp instanceof QueryException){
                exception = (QueryException) exp;
            }
            else
            {
                exception = Exceptions.create(
                    "LDAP Core Exception",
                    "Error pushing LDAP search result: {0}",
                    StringUtil.formatException(exp));
            }
        }
    }

    /**
     * Runs one search: binds, searches, reads every open range of the entries' multi-valued
     * attributes with a base search each, publishes the entries to the context and unbinds.
     */
    public void search(String operation, String baseDn, String filter, String sortOrder, String[] attributes) throws QueryException
    {
        configure(operation);
        connector.setListener(this);
        bind();
        // Callbacks fire during this call; each new entry pushes the previous one.
        connector.search(baseDn, 2, filter, sortOrder, attributes);
        checkError();
        // The last entry has no successor to push it, so it is pushed here.
        pushResult();
        // From now on onSearchResult routes replies to handleRangeEntry.
        inRangeMode = true;
        while (!rangeRequests.isEmpty())
        {
            // Always serves the newest request; handleRangeEntry removes it once its final range
            // arrives, so the loop moves on to the next request.
            RangeRequest request = rangeRequests.get(rangeRequests.size() - 1);
            connector.search(request.dn, 0, "(objectClass=*)", "", request.getRangeAttribute());
            checkError();
        }
        // Queued entries are published only after every range is read; a failure stored while
        // publishing is thrown by unbind's checkError.
        flushPendingResults();
        unbind();
    }

    /**
     * Publishes queued entries in arrival order. A failing entry stores its exception and the
     * remaining entries are still published.
     */
    protected void flushPendingResults()
    {
        if (rangeRetrieval)
        {
            for (Hashtable entry : pendingEntries)
            {
                try
                {
                    publishResults(entry);
                }
                catch (Exception exp)
                {
                    if (exp instanceof QueryException){
                        exception = (QueryException) exp;
                    }
                    else
                    {
                        exception = Exceptions.create(
                            "LDAP Core Exception",
                            "Error pushing LDAP search result: {0}",
                            StringUtil.formatException(exp));
                    }
                }
            }
        }
    }

    /**
     * Reads the Member column of the [Group] row with the given Id; with several rows the last one
     * wins, and null gives "". E.g. "a;b" yields [a, b], while no row or an empty value yields an
     * empty list. Any failure is rethrown as DataAccessException.
     */
    public ArrayList<String> getGroupMembers(LdapSession ldapSession, String groupId) throws QueryException
    {
        String sql = "";
        String members = "";
        ArrayList<String> result = new ArrayList<String>();

        ParameterList params = new ParameterList();
        sql = "Select Member from [Group] Where Id = @group";
        params.add(new Parameter("@group", Types.VARCHAR, groupId));

        try
        {
            AdapterFactory adapterFactory = ldapSession.getAdapterFactory();

            Adapter adapter = adapterFactory.createAdapter(ldapSession, 1, sql);

            ResultCursor reader = adapter.executeReader(params);
            while (reader.next())
            {
                if (reader.getValue(0) == null)
                {
                    members = "";
                }
                else
                {
                    members = reader.getValue(0).toString();
                }
            }
        }
        catch (Exception e)
        {
            throw new DataAccessException(e);
        }

        if (!StringUtil.isNullOrEmpty(members))
        {
            result = StringUtil.toList(StringUtil.split(members, ';'));
        }

        return result;
    }

    /**
     * Records the outcome without throwing. Only the listed code ranges set an exception; other
     * failure codes, e.g. 32, just set complete to false.
     */
    protected void handleResultCode(int resultCode, String resultDescription)
    {
        // 0 - success
        // 9, 10 - referral addresses

		if (resultCode == 0)
		{
            complete = true;
        }
		else if (resultCode == 9 || resultCode == 10)
		{
            complete = true;

            log("Attempting to follow referral: " + StringUtil.intToString(resultCode) + ":" + resultDescription, 3, true, false, true);
            referralUrl = StringUtil.intToString(resultCode) + ":" + resultDescription;

        }
		else
		{
            complete = false;

			// The ranges cover 16–21 (attribute), 34 or 36 (naming), 49 (authentication), 48 or 50
			// (security, since 49 is taken first), 51–54 (service), and 64–69 or 71 (update).
			if (15 < resultCode && resultCode < 22)
            {
				exception = Exceptions.create(
					"LDAP Core Exception",
					"LDAP Code: {0}. Error due to an attribute problem: {1}",
					resultCode,
					resultDescription);
			}
                    else if (33 < resultCode && resultCode < 35 || resultCode == 36)
                    {
				exception = Exceptions.create(
					"LDAP Core Exception",
					"LDAP Code: {0}. Error due to a naming problem with the DN: {1}",
					resultCode,
					resultDescription);
			}
			else if (resultCode == 49)
			{
				exception = Exceptions.create(
					"LDAP Core Exception",
					"LDAP Code: {0}. Error authenticating user {1}",
					resultCode,
					resultDescription);

			}
			else if (47 < resultCode && resultCode < 51)
			{
				exception = Exceptions.create(
					"LDAP Core Exception",
					"LDAP Code: {0}. Error due to a security problem: {1}",
					resultCode,
					resultDescription);
			}
			else if (50 < resultCode && resultCode < 55)
			{
				exception = Exceptions.create(
					"LDAP Core Exception",
					"LDAP Code: {0}. Error due to a service problem: {1}",
					resultCode,
					resultDescription);
			}
			else if (63 < resultCode && resultCode < 70 || resultCode == 71)
			{
				exception = Exceptions.create(
					"LDAP Core Exception",
					"LDAP Code: {0}. Error due to an update problem: {1}.",
					resultCode,
					resultDescription);
			}
        }
    }

    /**
     * A nonzero status is stored, so the checkError that follows bind() throws it.
     */
    @Override
    public void onConnected(int resultCode, String resultDescription)
    {
        log("LDAP Connected: Status='" + StringUtil.intToString(resultCode) + "' Description='" + resultDescription + "'", 3, true, false, true);

        if (resultCode != 0)
        {
			exception = Exceptions.create(
				"LDAP Core Exception",
				"LDAP Code: {0}. Connection error: {1}. ",
				resultCode,
				resultDescription);
		}
    }

    /**
     * Any nonzero connection event stores an exception for the next checkError.
     */
    @Override
    public void onConnectionStatus(String hostname, int connectionEvent, String resultDescription)
    {
        if (connectionEvent != 0)
        {
			exception = Exceptions.create(
				"LDAP Core Exception",
				 "LDAP Code: {0}. Connection status error: {2}. Connection event: {1}",
				 hostname, connectionEvent, resultDescription);

        }
    }

    /**
     * A nonzero status on disconnect is stored for the next checkError.
     */
    @Override
    public void onDisconnected(int resultCode, String resultDescription)
    {
        log("LDAP Disconnected: Status='" + StringUtil.intToString(resultCode) + "' Description='" + resultDescription + "'", 3, true, false, true);

        // error returned when NOT clean disconnect
        if (resultCode != 0)
        {

			exception = Exceptions.create(
				"LDAP Core Exception",
				"LDAP Code: {0}. Disconnection error: {1}",
				resultCode,
				resultDescription);
        }
    }

    @Override
    public void onFireResult(int messageID, String dn, int resultCode, String resultDescription)
    {

        log("LDAP Fire Result: messageId='" + StringUtil.intToString(messageID) + "' DN='" + dn + "' resultCode='" + StringUtil.intToString(resultCode) + "' Description='"
            + resultDescription + "'", 3, true, false, true);

        handleResultCode(resultCode, resultDescription);
    }


    /**
     * Each call starts a new entry after pushing the previous one. For "authenticate" only the DN
     * is kept; for "search" the DN and attribute values are collected.
     */
    private void handleSearchEntry(int messageID, String dn) throws Exception
    {
        if (firstResult)
        {
            log("LDAP Search Results: messageId='" + StringUtil.intToString(messageID) + "'", 3, true, false, true);
            firstResult = false;
        }

        log("DN='" + dn + "'\t", 3, false, false, false);

        if (currentEntry == null)
        {
            currentEntry = new Hashtable();
        }
        else
        {
            pushResult();
            currentEntry = new Hashtable();
        }

        if (operation.equalsIgnoreCase("authenticate"))
        {
            bindDn = dn;
        }
        else if (operation.equalsIgnoreCase("search"))
        {
			// The new entry stays empty, so when it is pushed later it commits no row unless a
			// referral is recorded.
			if (entryCount >= sizeLimit && sizeLimit != 0)
            {
                return;
            }
            entryCount++;

            ArrayList dnList = new ArrayList();
            dnList.add(dn);
            currentEntry.put("dn", dnList);

            String currentAttribute = "";
            ArrayList currentValues = new ArrayList();
            // The connector lists items in order: an item with a name starts a new attribute, and
            // unnamed items add further values to the current one. Values are stored when the next
            // named item arrives and after the loop.
            for (int k = 0; k < connector.getAttributeCount(); k++)
            {
                if (!StringUtil.isNullOrEmpty(connector.getAttributeName(k)))
                {
                    if (currentValues.size() > 0)
                    {
                        currentEntry.put(currentAttribute, currentValues);
                        currentValues = new ArrayList();
                    }

                    currentAttribute = connector.getAttributeName(k);

                    // ranged attribute: remember where the next range starts
                    if (currentAttribute.contains(";range="))
                    {
                        // E.g. "member;range=0-1499" gives attribute "member" and from 1499, so
                        // the next range starts at 1500; an unparsable end such as "*" falls back
                        // to 1499.
                        int start = currentAttribute.indexOf(';');
                        int end = currentAttribute.indexOf('-', start);

                        String attribute = currentAttribute.substring(0, start);
                        int from = StringUtil.parseInt(currentAttribute.substring(end + 1), 1499);
                        // pendingEntries.size() is the index this entry will get when pushResult
                        // queues it.
                        RangeRequest request = new RangeRequest(pendingEntries.size(), dn, attribute, from + 1);
                        rangeRequests.add(request);
                        rangeRetrieval = true;
                        currentAttribute = attribute;
                    }
                }
                
                // The logged value below is always the string form, even for base64-published
                // values.
                if (base64Attributes != null
                    && base64Attributes.get(currentAttribute.toLowerCase()) != null
                    && ((String) base64Attributes.get(currentAttribute.toLowerCase())).equals("BASE64"))
                {
                    if (this.friendlyGuid && currentAttribute.toLowerCase().endsWith("guid"))
                    {
                        currentValues.add(connector.getAttributeValue(k));
                    }
                    else if (this.friendlySid && currentAttribute.toLowerCase().endsWith("sid"))
                    {
                        currentValues.add(connector.getAttributeValue(k));
                    }
                    else
                    {
                        currentValues.add(StringUtil.encodeBase64(connector.getAttributeBytes(k)));
                    }
                }
                else
                {
                    currentValues.add(connector.getAttributeValue(k));
                }
                
                if (!StringUtil.isNullOrEmpty(currentAttribute))
                    log(currentAttribute + "='" + connector.getAttributeValue(k) + "'\t", 4, false, false, false);
            }

            // additional row delimiter
            log("", 4, true, false, false);
            if (currentValues.size() > 0)
            {
                currentEntry.put(currentAttribute, currentValues);
            }
        }
    }

    /**
     * Adds the next range's values to the queued entry of the newest request. nextRange() is
     * called on that request before the values are read.
     */
    private void handleRangeEntry(int messageId, String dn) throws Exception
    {
        RangeRequest current = rangeRequests.get(rangeRequests.size() - 1);
        current.nextRange();

        // The list is the one already stored in the queued entry, so adding to it updates that
        // entry directly.
        ArrayList values = pendingEntries.get(current.entryIndex).get(current.attribute);
        boolean base64Enabled = base64Attributes != null &&
            "BASE64".equals(base64Attributes.get(current.attribute.toLowerCase()));

        for (int k = 0; k < connector.getAttributeCount(); k++)
        {
            if (base64Enabled)
            {
                values.add(StringUtil.encodeBase64(connector.getAttributeBytes(k)));
            } else
            {
                values.add(connector.getAttributeValue(k));
            }
        }

        // a range ending in '*' is the last one
        String attribute = connector.getAttributeName(0);
        // Removing the request lets the search loop move to the next one; a request whose range
        // never ends in "*" stays at the end of the list.
        if (attribute.endsWith("*"))
        {
            rangeRequests.remove(current);
        }

    }

    /**
     * Exceptions cannot propagate to the connector, so they are stored for checkError.
     */
    @Override
    public void onSearchResult(int messageID, String dn)
    {
        try{
            if (inRangeMode)
            {
                handleRangeEntry(messageID, dn);
            }
            else
            {
                handleSearchEntry(messageID, dn);
            }
        } catch (QueryException qe){
            exception = qe;
        }
        catch (Exception exp){
            exception = Exceptions.create(
                "LDAP Core Exception",
                "Error parsing LDAP search result: {0}",
                StringUtil.formatException(exp));
        }
    }

    /**
     * The log starts on a new line of the buffer before the result code is handled.
     */
    @Override
    public void onSearchPage(int messageID, String dn, int resultCode, String resultDescription, boolean[] search)
    {

        log("LDAP SearchPage: messageId='" + StringUtil.intToString(messageID) + "' DN='" + dn + "' resultCode='" + StringUtil.intToString(resultCode) + "' Description='"
            + resultDescription + "'", 3, true, true, true);

        handleResultCode(resultCode, resultDescription);

		// Once sizeLimit entries have been counted, search[0] is set to true.
		if (entryCount >= sizeLimit && sizeLimit != 0)
        {
            search[0] = true;
        }

        // log the search results header again for the next page
        firstResult = true;
    }

    @Override
    public void onSearchComplete(int messageID, String dn, int resultCode, String resultDescription)
    {
        log("LDAP Search Complete: messageId='" + StringUtil.intToString(messageID) + "' DN='" + dn + "' resultCode='" + StringUtil.intToString(resultCode)
            + "' Description='" + resultDescription + "'", 3, true, true, true);

        handleResultCode(resultCode, resultDescription);

    }

    /**
     * The warning, error, info, status, event and binary-event callbacks do nothing: they neither
     * log nor set exception.
     */
    @Override
    public void onWarning(String hostname, String programSource, String sourceFile, String sourceLine, String warningMessage)
    {
    }

    @Override
    public void onError(int messageID, String dn)
    {
    }

    @Override
    public void onInfo(String hostname, String programSource, String infoMessage)
    {
    }

    @Override
    public void onStatus(String hostname, String programSource, String sourceFile, int sourceLine, String statusMessage)
    {
    }

    @Override
    public void onEvent(int messageID, String dn, String eventName)
    {
    }

    @Override
    public void onBinaryEvent(int messageID, String dn)
    {
    }

    /**
     * Handled like onFireResult: it logs, then records the result code.
     */
    @Override
    public void onExtendedResponse(int messageID, String dn, int resultCode, String resultDescription, String oid, byte[] value)
    {
        log("LDAP Extended Response: messageId='" + StringUtil.intToString(messageID) + "' DN='" + dn + "' resultCode='" + StringUtil.intToString(resultCode) + "' Description='"
            + resultDescription + "'", 3, true, false, true);

        handleResultCode(resultCode, resultDescription);
    }

}
