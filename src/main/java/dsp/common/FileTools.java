package dsp.common;

import java.io.File;

public class FileTools {

    /**
     * Creates the directory and its missing parents.
     */
    public static void createDir(String dirPath) {
        new File(dirPath).mkdirs();
    }

    /**
     * The directory part of a file path; "." when it has none.
     */
    public static String getFileDir(String filePath) {
        String parent = new File(filePath).getParent();
        return parent == null ? "." : parent;
    }
}
