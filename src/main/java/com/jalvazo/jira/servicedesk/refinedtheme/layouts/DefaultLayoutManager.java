/*
 * Implements the layout contract: layout and version records go straight to LayoutService, while
 * image operations first look up the layout, build its folder path from the id and pass that path
 * to FileUploadManager. Lookups and deletions of a single image are limited to the layout's images
 * folder by a path check. Both return null when the layout does not exist or when the name would
 * leave that folder. Adding and saving pass the logged-in user's username to the service along
 * with the layout.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.layouts;

import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.LayoutService;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.FileUploadManager;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.Image;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class DefaultLayoutManager implements LayoutManager{
    private LayoutService layoutService;
    private FileUploadManager fileUploadManager;

    public DefaultLayoutManager(LayoutService layoutService, FileUploadManager fileUploadManager) {
        this.layoutService = layoutService;
        this.fileUploadManager = fileUploadManager;
    }

    @Override
    public List<Layout> getLayouts() {
        return layoutService.getLayouts();
    }

    @Override
    public Layout getLayout(int id) {
        return layoutService.getLayout(id);
    }

    @Override
    public Layout addLayout(Layout layout, ApplicationUser loggedInUser) {
        // loggedInUser must not be null, since its username is read here; the same holds for
        // saveLayout.
        return layoutService.addLayout(layout, loggedInUser.getUsername());
    }

    @Override
    public Layout saveLayout(Layout layout, ApplicationUser loggedInUser) {
        return layoutService.saveLayout(layout, loggedInUser.getUsername());
    }

    @Override
    public Layout deleteLayout(int id) throws Exception {

        return layoutService.deleteLayout(id);
    }

    @Override
    public List<Image> getLayoutImages(int layoutId) {

        Layout layout = layoutService.getLayout(layoutId);

        // Lists the layout's root folder "/refinedtheme-jsd/layouts/<id>/", not its images
        // subfolder, and returns null rather than an empty list for an unknown layout.
        return layout != null ? fileUploadManager.getImages("/refinedtheme-jsd/layouts/" + layout.getId() + "/") : null;
    }

    @Override
    public Image getLayoutImage(int id, String imageId) {

        Layout layout = layoutService.getLayout(id);

        if (layout == null) {
            return null;
        }

        // Built from the id stored on the fetched layout, e.g. layout 7 gives
        // "/refinedtheme-jsd/layouts/7/images/".
        String imagesFolder = "/refinedtheme-jsd/layouts/" + layout.getId() + "/images/";
        // Runs before any file access, so a name such as "../x.png" never reaches
        // FileUploadManager.
        if (!isInsideFolder(imagesFolder, imageId)) {
            return null;
        }

        return fileUploadManager.getImage(imagesFolder + imageId);
    }

    @Override
    public Image deleteLayoutImage(int layoutId, String imageName) throws IOException {

        Layout layout = layoutService.getLayout(layoutId);

        if (layout == null) {
            return null;
        }

        String imagesFolder = "/refinedtheme-jsd/layouts/" + layout.getId() + "/images/";
        // A rejected name returns null just like an unknown layout, so callers cannot tell the two
        // cases apart.
        if (!isInsideFolder(imagesFolder, imageName)) {
            return null;
        }

        return fileUploadManager.deleteImage(imagesFolder + imageName);
    }

    /**
     * Resolves name against folder and normalizes the result. "a.png" or "sub/a.png" stay under
     * the base and pass, while "../x.png", "sub/../../x" or an absolute "/etc/x" no longer start
     * with it and fail. An empty name or "." resolves to the base itself and is rejected. A null
     * name, or one the file system cannot parse, gives false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            Path base = Paths.get(folder).normalize();
            Path resolved = base.resolve(name).normalize();
            return resolved.startsWith(base) && !resolved.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Override
    public List<LayoutVersion> getLayoutVersions(int id, int start) {
        return layoutService.getLayoutVersions(id, start);
    }

    @Override
    public LayoutVersion getLayoutVersion(int id, int versionNumber) {
        return layoutService.getLayoutVersion(id, versionNumber);
    }

    @Override
    public LayoutVersion deleteLayoutVersion(int id, int versionNumber) {
        return layoutService.deleteLayoutVersion(id, versionNumber);
    }

}
