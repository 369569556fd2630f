// Stand-in for the platform type kd.bos.fileservice.FileService: not the real platform, only what the general ledger calls.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory file store: files by path. */
public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            files.put(item.getPath(), in == null ? new byte[0] : in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }
}
