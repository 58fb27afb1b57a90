// Stand-in for the platform (see README): the attachment file service; it reads the data file's
// files and the ones saved since.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.standin.Store;

public class FileService {
    public InputStream getInputStream(String path) {
        byte[] content = Store.files().get(path);
        if (content == null) {
            throw new IllegalStateException("no file at " + path);
        }
        return new ByteArrayInputStream(content);
    }
}
