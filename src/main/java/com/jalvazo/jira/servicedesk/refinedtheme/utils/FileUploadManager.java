/*
 * Declares the file operations that DefaultFileUploadManager implements: image lookup, listing and
 * deletion by path, reading a file as text, storing an upload, unzipping, zipping a folder,
 * clearing temporary files, recursive deletion and reporting the home path.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileUploadManager {
    public Image getImage(String path);
    public List<Image> getImages(String path);
    public Image deleteImage(String path) throws IOException;
    public String getFileContent(File file);
    public File createUploadedFile(String nameKey, boolean isImageUpload, String folder) throws IOException;
    public String unzipFile(File zip) throws IOException;
    public File exportFolderAsZip(File directory, String name) throws IOException;
    public void clearTemporaryCache();
    public boolean deleteRecursively(File path);
    public String getApplicationHomePath();
}
