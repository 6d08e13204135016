package edu.miridex.srb.util;

import edu.sdsc.grid.io.srb.SRBFile;

import java.io.IOException;

public class SrbUtil {

    /**
     * @return the number of files under the directory, counted recursively
     */
    public static long getFileCount(SRBFile dir) throws IOException {
        long count = 0;

        for (SRBFile f : dir.listFiles()) {
            // Only files count, not folders: "a" and "sub/b" give 2.
            count += f.isDirectory() ? getFileCount(f) : 1;
        }

        return count;
    }
}
