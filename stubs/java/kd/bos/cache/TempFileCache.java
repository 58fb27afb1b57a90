// Stand-in for the platform (see README): temporary files; the bytes are written to a temporary
// folder and a URL relative to the context path is returned.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.standin.Store;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return Store.saveTempFile(name, in);
    }
}
