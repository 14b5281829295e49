/*
 * Keeps one static table shared by all users; clearCache empties it while holding the table's
 * lock.
 */
package LanteRio;

import java.util.Hashtable;

class SettingsCache extends CacheBase
{
	public static boolean enabledFlag;
    private static final Hashtable s_cache;

    static 
    {
    	enabledFlag = false;
    	s_cache = new Hashtable();
    }

    public static void clearCache()
    {
        synchronized(s_cache)
        {
            s_cache.clear();
        }
    }

}
