/*
 * Base type for directory operations, holding an operation's context, its configured connector and
 * the SSL settings from the UnboundID SSLUtil class.
 */
package LanteRio;

import com.unboundid.util.ssl.SSLUtil;

/**
 * State shared by the operations run against the directory.
 */
public abstract class LdapOperation {
    /** The settings and the rows of the operation. */
    protected OperationContext context;

    /** The connector once it is fully configured. */
    protected LdapConnector connectorRef;

    protected SSLUtil sslSettings;
}
