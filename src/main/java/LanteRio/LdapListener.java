/*
 * Callbacks that LdapConnector fires after it connects, binds, adds, modifies, searches and
 * unbinds. Each carries the result code and description just recorded, so a listener can read the
 * connector's getters from inside the call.
 */
package LanteRio;

/**
 * Events the connector raises while it talks to the directory.
 */
public interface LdapListener {
    void onConnected(int resultCode, String resultDescription);
    void onConnectionStatus(String hostname, int connectionEvent, String resultDescription);
    void onDisconnected(int resultCode, String resultDescription);
    void onFireResult(int messageID, String dn, int resultCode, String resultDescription);
    /**
     * The entry's attributes can be read from the connector only during this call.
     */
    void onSearchResult(int messageID, String dn);
    /**
     * search is a one-element array; setting search[0] to true stops paging after this page.
     */
    void onSearchPage(int messageID, String dn, int resultCode, String resultDescription, boolean[] search);
    void onSearchComplete(int messageID, String dn, int resultCode, String resultDescription);
    void onWarning(String hostname, String programSource, String sourceFile, String sourceLine, String warningMessage);
    void onError(int messageID, String dn);
    void onInfo(String hostname, String programSource, String infoMessage);
    void onStatus(String hostname, String programSource, String sourceFile, int sourceLine, String statusMessage);
    void onEvent(int messageID, String dn, String eventName);
    void onBinaryEvent(int messageID, String dn);
    void onExtendedResponse(int messageID, String dn, int resultCode, String resultDescription, String oid, byte[] value);
}
