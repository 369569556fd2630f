// Stand-in: an in-memory temporary file cache (no platform counterpart; used by the kd.bos.cache stand-ins).
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class MemoryTempFileCache implements TempFileCacheDownloadable {
    static final String CONFIG_KEY = "memory";
    private final Map<String, TempFileCacheDownloadable.Content> files = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(name, in.readAllBytes(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The timeout is ignored here, so a saved file stays until remove is called, whereas the
     * platform's temp-file cache drops it once that time has passed.
     */
    @Override
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        files.put(id, new TempFileCacheDownloadable.Content(name, data));
        return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public InputStream getInputStream(String url) {
        TempFileCacheDownloadable.Content c = files.get(idOf(url));
        return c == null ? null : c.getInputStream();
    }

    @Override
    public boolean exists(String url) {
        return files.containsKey(idOf(url));
    }

    @Override
    public void remove(String url) {
        files.remove(idOf(url));
    }

    @Override
    public TempFileCacheDownloadable.Content get(String configKey, String id) {
        TempFileCacheDownloadable.Content c = id == null ? null : files.get(id);
        if (c == null) { // a file the cache does not hold (never saved, or expired): the lookup fails
            throw new IllegalStateException("temp file " + id + " not found in the temp-file cache");
        }
        return c;
    }

    private static String idOf(String url) {
        if (url == null) {
            return "";
        }
        int i = url.indexOf("id=");
        String id = i < 0 ? url : url.substring(i + 3);
        int amp = id.indexOf('&');
        return amp < 0 ? id : id.substring(0, amp);
    }

}
