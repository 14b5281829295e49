/*
 * Keeps one loader per normalized canonical path in a shared static table, creating it on first
 * request with the current thread's context class loader as parent. Later requests for the same
 * key reuse the cached loader and add the path's URL. Creation runs inside a privileged action.
 */
package LanteRio;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Hashtable;

public class ClassPathLoader extends URLClassLoader {

    private static Hashtable cache = new Hashtable();

    public ClassPathLoader(URL[] url, ClassLoader loader) {
        super(url, loader);
    }

    public static ClassPathLoader forPath(String fileName) throws Exception {
        String key = StringUtil.normalizeKey(StringUtil.canonicalPath(fileName));
        // Locking the table makes lookup-then-insert atomic, so concurrent requests for one path
        // share a single loader.
        synchronized (cache) {
            ClassPathLoader loader;
            URL url = new File(fileName).toURL();
            if (cache.containsKey(key)) {
                loader = (ClassPathLoader)cache.get(key);
            } else {
                loader = ClassPathLoader.createLoader(new URL[]{url}, Thread.currentThread().getContextClassLoader());
                cache.put(key, loader);
            }
            loader.addURL(url);
            return loader;
        }
    }

    @Override
    public void addURL(URL url) {
        // Ignores a URL already on the search path, so repeated forPath calls leave one entry.
        if (!Arrays.asList(this.getURLs()).contains(url)) {
            super.addURL(url);
        }
    }

    public static ClassPathLoader createLoader(final URL[] urls, final ClassLoader loader) {
        return AccessController.doPrivileged(new PrivilegedAction<ClassPathLoader>(){

            @Override
            public ClassPathLoader run() {
                return create();
            }

            public ClassPathLoader create() {
                return new ClassPathLoaderImpl(urls, loader);
            }
        });
    }

}
