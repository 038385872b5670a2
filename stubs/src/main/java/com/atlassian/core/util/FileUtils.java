// Stand-in for atlassian-core (com.atlassian.core.util.FileUtils): only the static methods the plug-in calls, handed on to commons-io.
package com.atlassian.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    private FileUtils() {
    }

    /** Writes the text to the file (UTF-8), creating the missing parent folders. */
    public static void saveTextFile(String stringContent, File destFile) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(destFile, stringContent, StandardCharsets.UTF_8);
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
    }

    /** Zips every file under baseDir into zipFile, with entry names relative to baseDir. */
    public static void createZipFile(File baseDir, File zipFile) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : org.apache.commons.io.FileUtils.listFiles(baseDir, null, true)) {
                if (!file.equals(zipFile)) {
                    zip.putNextEntry(new ZipEntry(baseDir.toPath().relativize(file.toPath()).toString()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
    }
}
