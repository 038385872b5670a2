/*
 * Streams one file from the refinedtheme-jsd folder under the application home, chosen by the
 * request's path info, with a content type taken from the servlet context. Anything else gets a
 * 404.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.servlets;

import com.jalvazo.jira.servicedesk.refinedtheme.utils.FileUploadManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files under the plug-in's folder in the Jira home (uploaded images, logos, theme CSS and theme
 * exports) at /plugins/servlet/desk/resource/&lt;path in that folder&gt;.
 */
public class DeskResourceServlet extends HttpServlet {
    private FileUploadManager fileUploadManager;

    public DeskResourceServlet(FileUploadManager fileUploadManager) {
        this.fileUploadManager = fileUploadManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Both paths are made canonical, with .. parts and links already followed, so the check
        // below compares resolved paths.
        File folder = new File(this.fileUploadManager.getApplicationHomePath() + "/refinedtheme-jsd/").getCanonicalFile();
        String path = request.getPathInfo();
        File file = path == null ? folder : new File(folder, path).getCanonicalFile();
        // Path.startsWith compares whole name parts, so a resolved path in a sibling folder such
        // as refinedtheme-jsd2 fails. The folder itself also fails when there is no path info,
        // because it is not a file.
        if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String contentType = getServletContext().getMimeType(file.getName());
        response.setContentType(contentType != null ? contentType : "application/octet-stream");
        response.setContentLength((int) file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
