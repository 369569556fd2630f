// Stand-in for the platform type kd.bos.fileservice.FileItem: not the real platform, only what the general ledger calls.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String name;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.name = name;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
