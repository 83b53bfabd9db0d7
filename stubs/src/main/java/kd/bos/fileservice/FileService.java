/*
 * Stand-in for the host platform: a file service that keeps the files in a local folder (system
 * property standin.files, by default standin-files in the temporary folder), under their paths.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    FileService(String folder) {
        this.root = Paths.get(System.getProperty("standin.files", System.getProperty("java.io.tmpdir") + "/standin-files"), folder);
    }

    /** Writes the item's content under its path and returns that path. */
    public String upload(FileItem item) {
        Path target = file(item.getPath());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    /** The content of the file at the path. */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String path) {
        return root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
    }
}
