/*
 * Stand-in for a file on the SRB grid, written for this project: the SRB grid and its client
 * library cannot be had here. It does the real work on the local folder that its SRBFileSystem
 * serves the SRB paths from.
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SRBFile {
    private final SRBFileSystem fs;
    private final String path;

    public SRBFile(SRBFileSystem fs, String path) {
        this.fs = fs;
        this.path = path;
    }

    public String getAbsolutePath() {
        return path;
    }

    public boolean isDirectory() throws IOException {
        return fs.localFile(path).isDirectory();
    }

    public boolean exists() throws IOException {
        return fs.localFile(path).exists();
    }

    public long length() throws IOException {
        return fs.localFile(path).length();
    }

    public void mkdirs() throws IOException {
        File dir = fs.localFile(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + path);
        }
    }

    /**
     * @throws IOException when this is not a directory that can be listed
     */
    public SRBFile[] listFiles() throws IOException {
        String[] names = fs.localFile(path).list();
        if (names == null) {
            throw new IOException("Cannot list " + path);
        }
        SRBFile[] files = new SRBFile[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new SRBFile(fs, path + "/" + names[i]);
        }
        return files;
    }

    /**
     * Copies this file's content to dest, stored on the named resource
     */
    public void copyTo(SRBFile dest, String resource) throws IOException {
        // The resource is ignored, so every copy lands on one local file; the real client stores
        // it on that resource.
        Files.copy(fs.localFile(path).toPath(), dest.fs.localFile(dest.path).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
