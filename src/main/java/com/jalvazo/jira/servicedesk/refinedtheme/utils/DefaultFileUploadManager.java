/*
 * Stores and reads files under the JIRA home, whose canonical path the constructor resolves once
 * and every method prefixes to the relative paths it receives, such as the folder constants.
 * createUploadedFile saves the file_0 part of the current multipart request either into a theme's
 * images folder or, for zips, into a given folder. unzipFile expands archives under the tmp
 * folder, and clearTemporaryCache empties it. Image methods return Image records of name and size,
 * with pixel size where ImageIO can decode the file.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class DefaultFileUploadManager implements FileUploadManager {
    /**
     * Each folder begins and ends with a slash, so home + folder + name concatenates into a path.
     */
    public static final String TMP_FOLDER = "/refinedtheme-jsd/tmp/";
    public static final String THEME_FOLDER = "/refinedtheme-jsd/themes/";
    public static final String LAYOUT_FOLDER = "/refinedtheme-jsd/layouts/";
    public static final String GLOBAL_FOLDER = "/refinedtheme-jsd/global/";
    public static final String SITE_FOLDER = "/refinedtheme-jsd/sites/";

    private static final Logger LOG = Logger.getLogger(DefaultFileUploadManager.class);
    private String applicationHomePath;
    /**
     * Extensions for image uploads and listing, matched case-sensitively, so png and PNG pass but
     * Png does not.
     */
    private String[] supportedMimeTypeFormats = {"gif", "GIF", "jpeg", "JPEG", "jpg", "JPG", "png", "PNG", "image", "IMAGE"};
    private MimetypesFileTypeMap mimetypesFileTypeMap;


    public DefaultFileUploadManager() {
        try {
            // If resolving fails, the trace is printed and applicationHomePath stays null.
            this.applicationHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.mimetypesFileTypeMap = new MimetypesFileTypeMap();
        mimetypesFileTypeMap.addMimeTypes("image png jpg jpeg image/png");
    }

    /**
     * Returns the file's name, also used as id, and its size, or null when nothing exists at the
     * path.
     */
    public Image getImage(String path) {
        Path filePath = Paths.get(this.applicationHomePath + path);
        if (Files.exists(filePath)) {
            File file = filePath.toFile();
            Image image = new Image();
            image.setId(file.getName());
            image.setName(file.getName());
            image.setSize(file.length());
            return image;
        }
        return null;
    }

    /**
     * Recurses into subfolders; a missing folder gives an empty list, and a file ImageIO cannot
     * decode is listed without width and height.
     */
    public List<Image> getImages(String path) {
        List<Image> resultList = new ArrayList<>();
        Path folderPath = Paths.get(this.applicationHomePath + path);
        if (Files.exists(folderPath)) {
            File folder = folderPath.toFile();
            // Commons IO matches names ending in a dot plus one of the listed extensions.
            Iterator<File> files = FileUtils.iterateFiles(folder, this.supportedMimeTypeFormats, true);
            while (files.hasNext()) {
                File file = files.next();
                Image image = new Image();
                image.setId(file.getName());
                image.setName(file.getName());
                image.setSize(file.length());
                try {
                    BufferedImage bimg = ImageIO.read(file);
                    if (bimg != null) {
                        image.setWidth(bimg.getWidth());
                        image.setHeight(bimg.getHeight());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                resultList.add(image);
            }
        } else {
            return resultList;
        }
        return resultList;
    }


    /**
     * The Image is filled before Files.delete so it still describes the removed file; it returns
     * null if nothing is there.
     */
    public Image deleteImage(String path) throws IOException {
        Path filePath = Paths.get(this.applicationHomePath + path);
        if (Files.exists(filePath)) {
            File file = filePath.toFile();
            Image image = new Image();
            image.setId(file.getName());
            image.setName(file.getName());
            image.setSize(file.length());
            Files.delete(filePath);
            return image;
        }
        return null;
    }

    private boolean validateFile(File file) {
        return (!file.getParent().endsWith("css") || file.getName().endsWith(".css")) && (!file.getParent().endsWith("js") || file
                .getName().endsWith(".js"));
    }


    /**
     * Reads UTF-8 lines, each followed by a newline. It returns null for a missing file, an empty
     * string for an empty one, and the text read so far if reading fails.
     */
    public String getFileContent(File file) {
        String content = "";
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                BufferedReader buff = new BufferedReader(reader);
                while (buff.ready()) {
                    content = content + buff.readLine() + "\n";
                }
                buff.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }
        return null;
    }


    /**
     * Image uploads keep the client's file name under home + folder + nameKey + /images/; for
     * example, nameKey 7, THEME_FOLDER and logo.png give
     * home/refinedtheme-jsd/themes/7/images/logo.png. Zip uploads go into home + folder under the
     * uploaded temporary file's own name.
     */
    public File createUploadedFile(String nameKey, boolean isImageUpload, String folder) throws IllegalArgumentException, IOException {
        String path = isImageUpload ? this.applicationHomePath + folder + nameKey + "/images/" : this.applicationHomePath + folder;

        MultiPartRequestWrapper wrapper = ServletActionContext.getMultiPartRequest();
        File uploadedFile = wrapper.getFile("file_0");
        String fileName = wrapper.getFilesystemName("file_0");
        // Names are checked before the file itself, so a missing or wrongly named upload raises
        // IllegalArgumentException.
        if (isImageUpload && ( fileName == null || !isImageFile(fileName))) {
            throw new IllegalArgumentException("Unsupported file format. It should be an image with any of the following file types: " + StringUtils.join(this.supportedMimeTypeFormats, ", ."));
        } else if (!isImageUpload && (fileName == null || !fileName.endsWith(".zip"))) {
            throw new IllegalArgumentException("Unsupported file format. It should be zip.");
        }
        if (uploadedFile != null) {
            fileName = isImageUpload ? fileName : uploadedFile.getName();
            File f = new File(path + fileName);
            File targetFolder = new File(path);
            // The first check rejects names that resolve outside the target folder, such as
            // ../x.png; the second rejects an image nameKey that resolves outside home + folder.
            if (!isWithinFolder(f, targetFolder)
                    || (isImageUpload && !isWithinFolder(targetFolder, new File(this.applicationHomePath + folder)))) {
                throw new IllegalArgumentException("Invalid file name.");
            }
            new File(path).mkdirs();

            f.createNewFile();

            com.atlassian.core.util.FileUtils.copyFile(uploadedFile, f);

            return new File(path + fileName);
        }
        throw new IOException("File not found");
    }

    /**
     * Compares canonical paths with a trailing separator, so neither the folder itself nor a
     * sibling like themes-old counts as inside themes.
     */
    private boolean isWithinFolder(File file, File folder) throws IOException {
        return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
    }

    private boolean isImageFile(String fileName) {
        // The text after the last dot is the extension; without a dot, lastIndexOf gives -1 and
        // the whole name is checked. Example: logo.PNG gives PNG, which is listed.
        String fileExt = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
        return ArrayUtils.contains(this.supportedMimeTypeFormats, fileExt);
    }


    /**
     * Expands a .zip or .tmp file into home + TMP_FOLDER + its name minus the last extension, for
     * example upload.zip into tmp/upload. It then deletes the archive and returns the folder's
     * canonical path; other names or null give null.
     */
    public String unzipFile(File zip)
            throws IOException {
        if (zip == null || (!zip.getName().endsWith(".tmp") && !zip.getName().endsWith(".zip"))) {
            return null;
        }
        File newDestination = new File(this.applicationHomePath + TMP_FOLDER + zip.getName().substring(0, zip.getName().lastIndexOf(".")));
        // mkdirs returns false when the folder already exists, so extracting the same name twice
        // throws the IOException below.
        if (newDestination.mkdirs()) {
            String newDestinationPath = newDestination.getCanonicalPath();

            byte[] buf = new byte[1024];

            try (ZipInputStream zinStream = new ZipInputStream(new FileInputStream(zip.getAbsolutePath()))) {
                ZipEntry zentry = zinStream.getNextEntry();
            
                while (zentry != null) {
                    String entryName = zentry.getName();
                    File entry = new File(newDestinationPath + "/" + entryName);
                    // skip entries that would be extracted outside the destination folder
                    if (entry.getCanonicalPath().startsWith(newDestinationPath + File.separator)) {
                        new File(entry.getParent()).mkdirs();

                        // Only names containing a dot are written as files; other entries, such as
                        // folder entries, are skipped after the parent folder is made.
                        if (entryName.contains(".")) {
                            try (FileOutputStream outstream = new FileOutputStream(newDestinationPath + "/" + entryName)) {
                                int n;
                                // Reads the current entry up to 1024 bytes at a time until the
                                // stream returns -1 at the entry's end.
                                while ((n = zinStream.read(buf, 0, 1024)) > -1) {
                                    outstream.write(buf, 0, n);
                                }
                            }
                        }
                    }
                    zinStream.closeEntry();
                    zentry = zinStream.getNextEntry();
                }
            }

            zip.delete();

            return newDestinationPath;
        }
        throw new IOException("Could not create directory to unzip the file into");
    }


    /**
     * Creates the tmp folder if needed and zips directory into it as name + .zip; any failure is
     * rethrown as IOException with its cause.
     */
    public File exportFolderAsZip(File directory, String name) throws IOException {
        new File(this.applicationHomePath + TMP_FOLDER).mkdirs();
        File zip = new File(this.applicationHomePath + TMP_FOLDER + name + ".zip");
        try {
            com.atlassian.core.util.FileUtils.createZipFile(directory, zip);
            return zip;
        } catch (Exception e) {
            throw new IOException("Fatal Error when zip file for the directory: " + name, e);
        }
    }


    /**
     * Empties the tmp folder but keeps it; a failure is only logged.
     */
    public void clearTemporaryCache() {
        File tmp = new File(this.applicationHomePath + TMP_FOLDER);
        if (tmp.exists())
            try {
                FileUtils.cleanDirectory(tmp);
            } catch (IOException e) {
                LOG.log(Level.ERROR, "Could not clear Temp-folder");
            }
    }


    /**
     * Deletes children first, since a directory must be empty to be removed. Child results are
     * ignored, and a path that is neither file nor directory, such as a missing one, returns true.
     */
    public boolean deleteRecursively(File path) {
        if (path.isFile()) {
            return path.delete();
        }
        if (path.isDirectory()) {
            for (File file : path.listFiles()) {
                deleteRecursively(file);
            }
            return path.delete();
        }

        return true;
    }

    public String getApplicationHomePath() {
        return this.applicationHomePath;
    }
}
