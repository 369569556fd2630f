// Stand-in for the platform type kd.bos.cache.tempfile.TempFileCacheDownloadable: not the real platform, only what the general ledger calls.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {
    Content get(String configKey, String id);

    class Content {
        private final String filename;
        private final byte[] data;

        public Content(String filename, byte[] data) {
            this.filename = filename;
            this.data = data == null ? new byte[0] : data;
        }

        public String getFilename() {
            return filename;
        }

        public long getLength() {
            return data.length;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
