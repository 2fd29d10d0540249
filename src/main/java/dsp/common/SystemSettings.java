/*
 * Platform values fixed at class load: file and line separators and the process working directory.
 */
package dsp.common;

import java.io.File;

public class SystemSettings {
    public static final String FILE_SEP = File.separator;
    public static final String LINE_SEP = System.lineSeparator();
    public static final String WORK_DIR = System.getProperty("user.dir");
}
