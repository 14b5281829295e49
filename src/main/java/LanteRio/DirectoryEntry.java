package LanteRio;

import java.util.HashMap;

/**
 * Names and values of one directory entry or of the settings the query builder reads.
 */
public class DirectoryEntry extends HashMap<String, String> {
}
