// Stand-in for the platform type kd.bos.cache.TempFileCache: not the real platform, only what the general ledger calls.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    String saveAsUrl(String name, byte[] data, int timeoutSeconds);

    InputStream getInputStream(String url);

    boolean exists(String url);

    void remove(String url);
}
