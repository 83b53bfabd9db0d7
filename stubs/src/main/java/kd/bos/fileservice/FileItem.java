/* Stand-in for the host platform: a file to upload, its name, its path in the store and its content. */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
