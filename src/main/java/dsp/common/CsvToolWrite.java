/*
 * Opens a file once, creating its directory, then writeNext appends one quoted record per line
 * until close flushes and releases the file.
 */
package dsp.common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Writes a CSV file one record at a time; every field is quoted, so fields may hold commas.
 */
public class CsvToolWrite {
    private final BufferedWriter writer;

    public CsvToolWrite(String filePath) throws IOException {
        FileTools.createDir(FileTools.getFileDir(filePath));
        // FileWriter truncates an existing file and uses the platform default charset.
        writer = new BufferedWriter(new FileWriter(filePath));
    }

    public void writeNext(String[] record) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < record.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            // Inner quotes are doubled, so he said "hi" becomes "he said ""hi"""; a null field is
            // written as "null".
            line.append('"').append(String.valueOf(record[i]).replace("\"", "\"\"")).append('"');
        }
        try {
            writer.write(line.toString());
            writer.newLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() throws IOException {
        writer.close();
    }
}
