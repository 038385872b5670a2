/*
 * Downloads a shared theme archive by numeric id. getThemeSharePath asks the theme-share REST
 * endpoint for JSON and pulls out the first sourceUrl value. downloadSharedTheme then saves that
 * URL's content as a zip in the temporary folder under the application home path. Both requests go
 * through openConnection, which adds a User-Agent header built from the plugin and Jira versions.
 * fetchFileFromThemeShare returns null whenever the lookup yields no URL.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.core.Response;

public class ThemeShareManager {
  private final String THEME_SHARE_PATH = "https://theme-share.example/rest/latest/theme/";

  private FileUploadManager fileUploaderManager;
  private BuildUtilsInfo buildUtilsInfo;

  public ThemeShareManager(final FileUploadManager fileUploaderManager, BuildUtilsInfo buildUtilsInfo) {
    this.fileUploaderManager = fileUploaderManager;
    this.buildUtilsInfo = buildUtilsInfo;
  }

  public File fetchFileFromThemeShare(final int id) throws IOException {
    String themeUrl = this.getThemeSharePath(id);
    // be nice if we had a handle file not found, for now just null
    if (themeUrl != null) {
      return this.downloadSharedTheme(themeUrl, id);
    }
    return null;
  }

  private File downloadSharedTheme(final String sourceUrl, final int id) throws IOException {
    // Prefixing "https:" turns a scheme-relative value such as //host/t.zip into an absolute URL.
    HttpsURLConnection conn = this.openConnection("https:" + sourceUrl);

    // The folder must exist before the FileOutputStream opens, or the write fails.
    new File(fileUploaderManager.getApplicationHomePath() + DefaultFileUploadManager.TMP_FOLDER).mkdirs();
    try (InputStream in = conn.getInputStream();
         FileOutputStream out = new FileOutputStream(fileUploaderManager.getApplicationHomePath() + DefaultFileUploadManager.TMP_FOLDER + "downloadedTheme" + id + ".zip")) {
      this.copy(in, out, 1024);
    } finally {
      conn.disconnect();
    }
    // The name embeds the id, so a repeated id overwrites the earlier download.
    return new File(fileUploaderManager.getApplicationHomePath() + DefaultFileUploadManager.TMP_FOLDER + "downloadedTheme" + id + ".zip");

  }
  private HttpsURLConnection openConnection(String connectionUrl) throws IOException {
    URL url = new URL(connectionUrl);
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    conn.setRequestMethod("GET");
    conn.setRequestProperty("User-Agent", getUserAgentString());
    return conn;
  }

  /**
   * Reads until read returns -1, writing only the n bytes actually filled each pass.
   */
  private void copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
    byte[] buf = new byte[bufferSize];
    int n = input.read(buf);
    while (n >= 0) {
      output.write(buf, 0, n);
      n = input.read(buf);
    }
    output.flush();
  }

  /**
   * Returns null on HTTP 404, on a malformed URL, or when no sourceUrl property is found. It
   * throws RuntimeException on any other non-200 status.
   */
  private String getThemeSharePath(int id) throws IOException {
    try {
      HttpsURLConnection conn = this.openConnection(THEME_SHARE_PATH + id);
      conn.setRequestProperty("Accept", "application/json");

      if (conn.getResponseCode() == Response.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      if (conn.getResponseCode() != Response.Status.OK.getStatusCode()) {
        throw new RuntimeException("Failed : HTTP error code : "
            + conn.getResponseCode());
      }

      StringBuilder sb = new StringBuilder();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(
          (conn.getInputStream())))) {
        String output;

        while ((output = br.readLine()) != null) {
          sb.append(output);
        }
      }

      conn.disconnect();

      // crude JSON scan: take the value of the first "sourceUrl" property
      String[] properties = sb.toString().split(",");
      String sourceUrl = null;
      for (String s : Arrays.asList(properties)) {
        if (s.startsWith("\"sourceUrl")) {
          sourceUrl = s.replace("\"", "").split(":")[1];
          break;
        }
      }

      return sourceUrl;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      // Rethrown after logging, so callers still see network failures.
      throw e;
    }
    return null;
  }

  /**
   * Produces, for example, RefinedThemeForJSD/{Unknown}-8.5.0 when the plugin lookup throws
   * IllegalArgumentException.
   */
  private String getUserAgentString() {
    String userAgentString = "RefinedThemeForJSD/";
    String jiraVersion = buildUtilsInfo.getVersion();
    String refinedThemeVersion = "{Unknown}";
    try {
      refinedThemeVersion =
          ComponentAccessor.getPluginAccessor().getPlugin("com.jalvazo.jira.servicedesk.refinedtheme")
              .getPluginInformation().getVersion();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    userAgentString += refinedThemeVersion + "-" + jiraVersion;
    return userAgentString;
  }
}
