// Stand-in for atlassian-core (com.atlassian.core.util.FileUtils): only the static methods the plug-in calls, over java.io.
package com.atlassian.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the text to the file (UTF-8), replacing it, and creates the missing parent folders.
     */
    public static void saveTextFile(String stringContent, File destFile) throws IOException {
        ensureParentExists(destFile);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(destFile), StandardCharsets.UTF_8)) {
            writer.write(stringContent);
        }
    }

    /**
     * Copies the file, replacing the destination, and creates the missing parent folders.
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        if (!srcFile.isFile()) {
            throw new IOException("No such file: " + srcFile);
        }
        ensureParentExists(destFile);
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(destFile)) {
            copy(in, out);
        }
    }

    /**
     * Zips every file under baseDir into zipFile, with entry names relative to baseDir ("/"-separated).
     */
    public static void createZipFile(File baseDir, File zipFile) throws IOException {
        if (!baseDir.isDirectory()) {
            throw new IOException("No such folder: " + baseDir);
        }
        ensureParentExists(zipFile);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addFolder(zip, baseDir, "", zipFile.getCanonicalFile());
        }
    }

    private static void addFolder(ZipOutputStream zip, File folder, String prefix, File zipFile) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            throw new IOException("Cannot list folder: " + folder);
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                addFolder(zip, child, name + "/", zipFile);
            } else if (child.isFile() && !child.getCanonicalFile().equals(zipFile)) {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(child)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static void ensureParentExists(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder: " + parent);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
