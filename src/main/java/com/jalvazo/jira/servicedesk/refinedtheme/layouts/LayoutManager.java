/*
 * Contract for managing layouts, their stored versions and their uploaded images, each addressed
 * by layout id. Adding and saving take the acting user. Several methods declare checked
 * exceptions, so implementations may fail on storage or file errors.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.layouts;

import com.atlassian.jira.user.ApplicationUser;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.Image;

import java.io.IOException;
import java.util.List;

public interface LayoutManager {

    public List<Layout> getLayouts();

    public Layout getLayout(int id);

    public Layout addLayout(Layout layout, ApplicationUser loggedInUser) throws IOException;

    public Layout saveLayout(Layout layout, ApplicationUser loggedInUser) throws IOException;

    public Layout deleteLayout(int id) throws Exception;

    public List<Image> getLayoutImages(int layoutId);

    public Image getLayoutImage(int id, String imageId);

    public Image deleteLayoutImage(int layoutId, String imageName) throws IOException;

    public List<LayoutVersion> getLayoutVersions(int id, int start);

    public LayoutVersion getLayoutVersion(int id, int versionNumber);

    public LayoutVersion deleteLayoutVersion(int id, int versionNumber);
}
