/*
 * Manages service desk themes by pairing records kept by ThemeService with files under the
 * application home, one folder per theme at refinedtheme-jsd/themes/<id>/. Most returned themes
 * pass through prepareTheme, which fills active-theme data and sets canEdit from the current
 * user's admin permission. Each create or save renders the theme to CSS through a Soy template and
 * writes it to that folder. Imports unzip an archive, read theme-data.json into a new theme and
 * copy the unpacked files over, while exports write that JSON back and zip the folder. Bundled
 * archives are imported once, from getThemes.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.core.util.FileUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.ThemeService;
import com.jalvazo.jira.servicedesk.refinedtheme.servicedesk.ServiceDeskManager;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.DefaultFileUploadManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.Image;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.ThemeShareManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class DefaultThemeManager implements ThemeManager {
    private ThemeService themeService;
    private SettingManager settingManager;
    private DefaultFileUploadManager fileUploadManager;
    private ObjectMapper objectMapper;
    /**
     * Read from the upload manager once at construction; the folder paths built in this class
     * start from it, while paths handed to the upload manager begin at /refinedtheme-jsd.
     */
    private String applicationHomePath;
    private SoyTemplateRenderer soyTemplateRenderer;
    private ThemeShareManager themeShareManager;
    private ServiceDeskManager serviceDeskManager;
    private GlobalPermissionManager globalPermissionManager;
    private ClusterLockService clusterLockService;


    /**
     * Creates the theme manager
     * 
     * @param themeService theme service
     * @param soyTemplateRenderer to render SOY
     * @param fileUploadManager fileuploadmanager
     * @param themeShareManager themeshare manager
     * @param serviceDeskManager servicedesk manager
     */
    public DefaultThemeManager(ThemeService themeService, SoyTemplateRenderer soyTemplateRenderer,
            DefaultFileUploadManager fileUploadManager, ThemeShareManager themeShareManager,
            ServiceDeskManager serviceDeskManager, GlobalPermissionManager globalPermissionManager,
            SettingManager settingManager, ClusterLockService clusterLockService) {
        this.fileUploadManager = fileUploadManager;
        this.themeService = themeService;
        this.objectMapper = new ObjectMapper();
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.applicationHomePath = fileUploadManager.getApplicationHomePath();
        this.themeShareManager = themeShareManager;
        this.serviceDeskManager = serviceDeskManager;
        this.globalPermissionManager = globalPermissionManager;
        this.settingManager = settingManager;
        this.clusterLockService = clusterLockService;
    }

    /**
     * Accepts null so lookup results can be passed straight in. canEdit reflects whoever is logged
     * in at call time, so the same theme can read differently across requests.
     */
    private void prepareTheme(Theme theme) {
        if (theme == null) {
            return;
        }
        this.serviceDeskManager.populateActiveThemeData(theme);
        theme.setCanEdit(this.globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser()));
    }

    private void prepareThemes(List<Theme> themes) {
        for (Theme theme : themes) {
            prepareTheme(theme);
        }
    }

    /**
     * The css folder is created even when nothing is written; a file is written only if the theme
     * has features. Its name carries id and version, e.g. theme 7 at version 3 goes to
     * themes/7/css/theme-7-3.css, and earlier files are not removed here.
     */
    private void saveThemeCssToServer(Theme theme) throws IOException, SoyException {
        
        // save css to the theme's css folder
        String folderName = this.applicationHomePath + "/refinedtheme-jsd/themes/" + theme.getId() + "/css/";
        File themeFolder = new File(folderName);
        themeFolder.mkdirs();
        
        if (theme.getFeatures() != null) {
            File cssFile = new File(folderName + "theme-" + theme.getId() + "-" + theme.getVersionNumber() + ".css");
            String css = getThemeCss(theme);
            FileUtils.saveTextFile(css, cssFile);
        }
    }

    protected ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    /**
     * Resolves both paths canonically, so '..' segments and links are followed, and accepts a name
     * only if it lands strictly below this theme's images folder. The folder itself, a name such
     * as ../css/x.css, null, or a path that cannot be resolved all give false.
     */
    private boolean isInThemeImagesFolder(int themeId, String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            File imagesFolder = new File(
                    this.applicationHomePath + "/refinedtheme-jsd/themes/" + themeId + "/images/").getCanonicalFile();
            File imageFile = new File(imagesFolder, fileName).getCanonicalFile();
            return !imageFile.equals(imagesFolder) && imageFile.toPath().startsWith(imagesFolder.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The order is fixed: unzip, create the theme record from its JSON, copy the unpacked tree
     * into the new theme's folder, remove the temporary folder, then write CSS. The copy must
     * follow record creation because the target folder uses the new id. On any of the three caught
     * exception types, the files are cleaned up and the exception is rethrown wrapped in a new one
     * of the same type.
     */
    private Theme importThemeArchive(File file, boolean isBundledTheme)
            throws IOException, SoyException, IllegalArgumentException {
        String themeFolderPath = null;
        File tempFolder = null;
        File destinationFolder = null;
        try {
            // unzip
            themeFolderPath = this.fileUploadManager.unzipFile(file);

            // convert json to theme and store
            tempFolder = new File(themeFolderPath);
            Theme importedTheme = saveImportedTheme(isBundledTheme, themeFolderPath, tempFolder);

            // copy theme images to new location
            destinationFolder =
                    new File(this.applicationHomePath + "/refinedtheme-jsd/themes/" + importedTheme.getId() + "/");
            org.apache.commons.io.FileUtils.copyDirectory(tempFolder, destinationFolder);

            // delete actual folder
            if (tempFolder.isDirectory()) {
                this.fileUploadManager.deleteRecursively(tempFolder);
            }
            // Written after the copy; copyDirectory overwrites same-named files, so generating the
            // CSS last keeps the file produced from the stored theme.
            saveThemeCssToServer(importedTheme);
            prepareTheme(importedTheme);
            return importedTheme;
        } catch (IllegalArgumentException e) {
            handleException(file, tempFolder, destinationFolder, e);
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            handleException(file, tempFolder, destinationFolder, e);
            throw new IOException(e);
        } catch (SoyException e) {
            handleException(file, tempFolder, destinationFolder, e);
            throw new SoyException(e);
        }
    }

    /**
     * Each target is checked for existence first, because a failure can occur before the temporary
     * or destination folder has been assigned or created.
     */
    private void handleException(File file, File tempFolder, File destinationFolder, Exception e) {
        if (file != null && file.exists()) {
            file.delete();
        }
        if (tempFolder != null && tempFolder.exists() && tempFolder.isDirectory()) {
            this.fileUploadManager.deleteRecursively(tempFolder);
        }
        if (destinationFolder != null && destinationFolder.exists() && destinationFolder.isDirectory()) {
            this.fileUploadManager.deleteRecursively(destinationFolder);
        }
    }

    /**
     * Imports the archives in list order, each copied from the classpath into a temp file.
     * Splitting at the dot supplies createTempFile's prefix and suffix, e.g. blurred-image.zip
     * gives blurred-image and .zip; every listed name has exactly one dot. A failure stops the
     * loop, and themes already imported stay stored.
     */
    private void importBundledThemes() throws IOException, SoyException {
        List<String> fileNames =
                Arrays.asList("default.zip", "image.zip", "simple.zip", "color.zip", "blurred-image.zip");
        
        // import all bundled themes from the resources
        String folder = "/templates/themes/bundle/10/";
        for (int i = 0; i < fileNames.size(); i++) {
            String fileName = fileNames.get(i);
            String[] splitFileName = fileName.split("\\.");
            File tempFile = File.createTempFile(splitFileName[0], "." + splitFileName[1]);
            // deleteOnExit only acts at JVM shutdown; a failed import deletes the file sooner
            // through handleException.
            tempFile.deleteOnExit();
            try (InputStream fileStream = getClass().getResourceAsStream(folder + fileName);
                 FileOutputStream tempfileStream = new FileOutputStream(tempFile)) {
                IOUtils.copy(fileStream, tempfileStream);
            }
            importThemeArchive(tempFile, true);
        }
    }

    /**
     * The flag is read without the lock, so the common case costs a single setting lookup. tryLock
     * does not wait: if another thread or node holds the lock, the call returns immediately and
     * getThemes lists whatever is stored. Import errors are printed and swallowed, so the flag
     * stays false and a later call tries again.
     */
    private void importBundledThemesIfNotPresent() {
        Setting setting = this.settingManager.getSetting();
        boolean isBundledThemesLoaded = setting.getIsBundledThemesLoaded();
        if (!isBundledThemesLoaded) {
            ClusterLock lock =
                    this.clusterLockService.getLockForName(getClass().getName() + ".taskExecutionLock");
            if (lock.tryLock()) {
                try {
                    // another request may have imported them since the setting was read above
                    setting = this.settingManager.getSetting();
                    if (!setting.getIsBundledThemesLoaded()) {
                        importBundledThemes();
                        setting.setIsBundledThemesLoaded(true);
                        this.settingManager.saveSetting(setting);
                    }
                } catch (SoyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Released in finally, so an import failure of any kind cannot leave the
                    // cluster lock held.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * A parse failure becomes IllegalArgumentException, so callers treat it as a bad archive. The
     * id is reset to 0 so addTheme creates a new record rather than reusing the id stored in the
     * archive. addTheme calls getUsername on the logged-in user, so a user must be logged in.
     */
    private Theme saveImportedTheme(boolean isBundledTheme, String themeFolderPath, File tempFolder)
            throws SoyException, IllegalArgumentException, IOException {
        Theme importedTheme;

        String themeData =
                this.fileUploadManager.getFileContent(new File(themeFolderPath + "/theme-data.json"));
        try {
            importedTheme = this.objectMapper.readValue(themeData, Theme.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("The imported file could not be converted into a Theme object");
        }

        // A JSON literal null parses to a null Theme; that case also rejects the archive, and the
        // unzip folder is removed here.
        if (importedTheme == null) {
            if (tempFolder.isDirectory()) {
                this.fileUploadManager.deleteRecursively(tempFolder);
            }
            throw new IllegalArgumentException("The imported file a valid Theme");
        }
        importedTheme.setId(0);

        if (isBundledTheme) {
            importedTheme.setSystemType(SYSTEMTYPE_BUNDLED);
        } else {
            importedTheme.setSystemType(SYSTEMTYPE_USER_CREATED);
        }

        importedTheme = addTheme(importedTheme, getLoggedInUser());
        prepareTheme(importedTheme);

        return importedTheme;
    }


    /**
     * Each call first makes sure the bundled themes exist, so the first listing may import five
     * archives before it returns.
     */
    @Override
    public List<Theme> getThemes() {

        importBundledThemesIfNotPresent();
        List<Theme> themes = this.themeService.getThemes();
        prepareThemes(themes);
        return themes;
    }

    /**
     * For rendering, the icon is cleared and prepareTheme is skipped, leaving canEdit and
     * active-theme data unset. A missing id returns null either way.
     */
    @Override
    public Theme getTheme(int id, boolean forRendering) {
        Theme theme = this.themeService.getTheme(id);
        
        if (forRendering) {
            if (theme != null) {
                theme.setIcon(null);
            }
        } else {
            prepareTheme(theme);
        }
        return theme;
    }

    @Override
    public Theme getThemeWithServiceDeskId(int id) {
        Theme theme = this.themeService.getThemeWithServiceDeskId(id);
        prepareTheme(theme);
        return theme;
    }

    /**
     * loggedInUser must be non-null because its username goes to the service. A null result from
     * the service means nothing was created, and no CSS is written.
     */
    @Override
    public Theme addTheme(Theme theme, ApplicationUser loggedInUser) throws IOException, SoyException {
        Theme createdTheme = this.themeService.addTheme(theme, loggedInUser.getUsername());
        if (createdTheme != null) {
            saveThemeCssToServer(createdTheme);
            prepareTheme(createdTheme);
            return createdTheme;
        }
        return null;
    }

    @Override
    public Theme saveTheme(Theme theme, ApplicationUser loggedInUser) throws IOException, SoyException {
        // Same flow as addTheme; the CSS file is named after the version number of the theme the
        // service returns.
        Theme savedTheme = this.themeService.saveTheme(theme, loggedInUser.getUsername());
        if (savedTheme != null) {
            saveThemeCssToServer(savedTheme);
            prepareTheme(savedTheme);
            return savedTheme;
        }
        return null;
    }

    /**
     * The record is deleted first. The folder is then removed using the id of the returned theme,
     * and only when the service returned one.
     */
    @Override
    public Theme deleteTheme(int id) throws Exception {
        Theme theme = this.themeService.deleteTheme(id);
        if (theme != null) {
            File themeDirectory =
                    new File(this.applicationHomePath + "/refinedtheme-jsd/themes/" + theme.getId() + "/");
            if (themeDirectory.isDirectory()) {
                this.fileUploadManager.deleteRecursively(themeDirectory);
            }
            return theme;
        }
        return null;
    }

    @Override
    public List<ThemeVersion> getThemeVersions(int id, int start) {
        return this.themeService.getThemeVersions(id, start);
    }

    @Override
    public Theme getThemeForVersion(int id, int versionNumber) {
        // Unlike getTheme, the result is not prepared, so canEdit and active-theme data stay
        // unset.
        return this.themeService.getThemeForVersion(id, versionNumber);
    }

    @Override
    public ThemeVersion deleteThemeVersion(int id, int versionNumber) {
        return this.themeService.deleteThemeVersion(id, versionNumber);
    }

    /**
     * Returns an empty string for null. A fresh ObjectMapper turns the theme into a plain map, so
     * the template sees its JSON properties, and themeId is added alongside.
     */
    @Override
    public String getThemeCss(Theme theme) throws SoyException {
        if (theme == null) {
            return "";
        }
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("theme", mapper.convertValue(theme, Map.class));
        data.put("themeId", theme.getId());

        return this.soyTemplateRenderer.render("com.jalvazo.jira.servicedesk.refinedtheme:backend-soy",
                "RW.Templates.Theme.CssGen.content", data);
    }

    /**
     * The theme must exist and the name must pass isInThemeImagesFolder before any file is read.
     * The URL is built from jira.baseurl and the resource servlet path, with the image name
     * URL-encoded.
     */
    @Override
    public Image getThemeImage(int id, String imageId) {
        Theme theme = this.themeService.getTheme(id);
        if (theme != null) {
            if (!isInThemeImagesFolder(theme.getId(), imageId)) {
                return null;
            }
            Image image = this.fileUploadManager
                    .getImage("/refinedtheme-jsd/themes/" + theme.getId() + "/images/" + imageId);
            if (image != null) {
                image.setUrl(ComponentAccessor.getApplicationProperties().getString("jira.baseurl")
                        + "/plugins/servlet/desk/resource/themes/" + theme.getId() + "/images/"
                        + JiraUrlCodec.encode(image.getName()));
            }
            return image;
        }
        return null;
    }

    @Override
    public List<Image> getThemeImages(int themeId) {
        Theme theme = this.themeService.getTheme(themeId);
        if (theme != null) {
            List<Image> images =
                    this.fileUploadManager.getImages("/refinedtheme-jsd/themes/" + theme.getId() + "/");
            for (Image image : images) {
                image.setUrl(ComponentAccessor.getApplicationProperties().getString("jira.baseurl")
                        + "/plugins/servlet/desk/resource/themes/" + theme.getId() + "/images/"
                        + JiraUrlCodec.encode(image.getName()));
            }

            return images;
        }
        return null;
    }

    @Override
    public Image deleteThemeImage(int themeId, String imageName) throws IOException {
        Theme theme = this.themeService.getTheme(themeId);
        if (theme != null && !isInThemeImagesFolder(theme.getId(), imageName)) {
            return null;
        }
        return theme != null ? this.fileUploadManager
                .deleteImage("/refinedtheme-jsd/themes/" + theme.getId() + "/images/" + imageName) : null;
    }

    @Override
    public Theme importTheme() throws IllegalArgumentException, IOException, SoyException {
        try {
            File file = this.fileUploadManager.createUploadedFile(null, false, DefaultFileUploadManager.TMP_FOLDER);
            Theme theme = importThemeArchive(file, false);
            prepareTheme(theme);
            return theme;
        } catch (IllegalArgumentException e) {
            this.fileUploadManager.clearTemporaryCache();
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            this.fileUploadManager.clearTemporaryCache();
            throw new IOException(e);
        } catch (SoyException e) {
            this.fileUploadManager.clearTemporaryCache();
            throw new SoyException(e);
        }
    }

    @Override
    public String exportTheme(int id) throws IOException {
        Theme theme = this.themeService.getTheme(id);
        if (theme == null) {
            return null;
        }
        try {
            // create theme folder
            File themeFolder = new File(this.applicationHomePath + "/refinedtheme-jsd/themes/" + theme.getId() + "/");
            themeFolder.mkdirs();

            // create theme json
            File themeDataFile = new File(
                    this.applicationHomePath + "/refinedtheme-jsd/themes/" + theme.getId() + "/theme-data.json");
            String themeData = this.objectMapper.writeValueAsString(theme);
            FileUtils.saveTextFile(themeData, themeDataFile);

            // create the theme zip
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
            String themeZipName =
                    URLEncoder.encode("theme-" + theme.getId(), "UTF-8") + "-" + format.format(new Date());

            File themeZip = this.fileUploadManager.exportFolderAsZip(themeFolder, themeZipName);
            return "/plugins/servlet/desk/resource/tmp/" + themeZip.getName();
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Theme fetchAndImportTheme(int id) throws IllegalArgumentException, IOException, SoyException {
        File file = this.themeShareManager.fetchFileFromThemeShare(id);
        if (file != null) {
            Theme theme = importThemeArchive(file, false);
            this.fileUploadManager.clearTemporaryCache();
            prepareTheme(theme);
            return theme;
        }
        this.fileUploadManager.clearTemporaryCache();
        return null;
    }

    @Override
    public Theme copyTheme(int id, ApplicationUser loggedInUser) throws IOException, SoyException {
        Theme theme = this.themeService.getTheme(id);
        if (theme == null) {
            return null;
        }
        try {
            // get the source theme folder
            Path sourceFolderPath =
                    Paths.get(this.applicationHomePath + "/refinedtheme-jsd/themes/" + theme.getId() + "/");
            theme.setId(0);
            theme.setName(theme.getName() + " (copy)");

            // create new
            theme = addTheme(theme, loggedInUser);

            if (Files.exists(sourceFolderPath)) {
                Path targetFolderPath =
                        Paths.get(this.applicationHomePath + "/refinedtheme-jsd/themes/" + theme.getId() + "/");

                File sourceFolder = sourceFolderPath.toFile();
                File targetFolder = targetFolderPath.toFile();
                org.apache.commons.io.FileUtils.copyDirectory(sourceFolder, targetFolder);
            }
            prepareTheme(theme);
            return theme;
        } catch (IOException e) {
            throw new IOException(e);
        }
    }
}
