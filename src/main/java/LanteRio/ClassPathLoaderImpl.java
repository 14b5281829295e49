/*
 * A concrete ClassPathLoader that passes its URLs and parent loader straight to the superclass and
 * adds nothing of its own.
 */
package LanteRio;

import java.net.URL;

/**
 * The loader ClassPathLoader.createLoader hands out.
 */
class ClassPathLoaderImpl extends ClassPathLoader {
    ClassPathLoaderImpl(URL[] urls, ClassLoader parent) { super(urls, parent); }
}
