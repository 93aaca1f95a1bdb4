/*
 * Finds the package of the foreground app by scanning the numbered process directories under
 * procDir. For each one it reads oom_score_adj, the Uid line of status and cmdline through
 * readLine. The first process that passes every check is returned, and a process whose files can't
 * be read or parsed is skipped.
 */
package com.weldaria.controlcenter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * From API 21 no public call names another app's foreground task, so the foreground app is read
 * from the process state that Android exposes under /proc.
 */
public class SonyPackages {
    /**
     * Not final, so WatcherTest can point it at a temporary folder laid out like /proc.
     */
    static File procDir = new File("/proc");

    /**
     * The package (cmdline) of the app process, uid 10000 or higher, that is in the foreground
     * (oom_score_adj 0), or null when there is none.
     */
    public static String getForegroundPackage() {
        File[] processes = procDir.listFiles();
        if (processes == null) {
            return null;
        }
        for (File process : processes) {
            try {
                // Non-numeric entries such as self fail the first check. The checks short-circuit,
                // so status is read only for a process whose score is 0. For example,
                // "Uid:\t10061\t10061..." trimmed and split on whitespace gives [Uid:, 10061,
                // ...], so index 1 is the uid: 10061 passes, while 1000 fails the 10000 bound.
                if (!process.getName().matches("\\d+")
                        || Integer.parseInt(readLine(new File(process, "oom_score_adj"), "")) != 0
                        || Integer.parseInt(readLine(new File(process, "status"), "Uid:").split("\\s+")[1]) < 10000) {
                    continue;
                }
                // cmdline separates arguments with NUL bytes, so the text before the first one is
                // the process name.
                return readLine(new File(process, "cmdline"), "").split("\0")[0];
            } catch (IOException | RuntimeException e) {
                // The process ended while it was read, or its files are not readable.
            }
        }
        return null;
    }

    /**
     * The first line of the file that starts with prefix, trimmed.
     */
    private static String readLine(File file, String prefix) throws IOException {
        // The reader is closed in finally on every path, including the IOException thrown when no
        // line matches. An empty prefix matches the first line.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line.trim();
                }
            }
            throw new IOException("no " + prefix + " in " + file);
        } finally {
            reader.close();
        }
    }
}
