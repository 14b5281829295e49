package LanteRio;

/**
 * ErrorFactory under the name the LDAP handler uses.
 */
public class Exceptions extends ErrorFactory {
}
