/*
 * Checks the desk resource servlet over HTTP against one host started for the whole class: a theme
 * created through REST is served as generated CSS, unknown paths give 404, and a symbolic link
 * leading out of the plug-in folder is not followed.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.servlets;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.TestHost.Reply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeskResourceServletTest {
    private static final String SERVLET = "/plugins/servlet/desk/resource/";

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void servesAThemesCssFileAsCss() throws Exception {
        // Creates a theme as admin with one section, selector #footer with one color value, and
        // reads back its id.
        int id = call("admin", "POST", REST + "theme", "{\"name\":\"Served\",\"features\":[{\"options\":[{\"sections\":"
                + "[{\"selector\":\"#footer\",\"tnts\":[{\"id\":\"color\",\"value\":{\"value\":\"#abcabc\"}}]}]}]}]}")
                .json().get("id").asInt();
        Reply css = get(null, SERVLET + "themes/" + id + "/css/theme-" + id + "-1.css");
        assertEquals(200, css.status);
        assertTrue(css.contentType, css.contentType.startsWith("text/css"));
        // The section must render as one rule with two-space indented declarations and a trailing
        // newline.
        assertEquals("#footer {\n  color: #abcabc;\n}\n", css.body);
    }

    @Test
    public void unknownFilesAndFoldersAreNotFound() throws Exception {
        assertEquals(404, get(null, SERVLET + "themes/none.css").status);
        assertEquals(404, get(null, SERVLET + "themes/").status);
        assertEquals(404, get(null, SERVLET).status);
    }

    @Test
    public void linksLeavingThePluginFolderAreNotFollowed() throws Exception {
        File folder = new File(TestHost.home(), "refinedtheme-jsd");
        folder.mkdirs();
        // nanoTime keeps the names unique, so files left by an earlier run can't make
        // createSymbolicLink fail.
        String name = "servlet-" + System.nanoTime();
        File outside = new File(TestHost.home(), name + ".txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, name + ".txt").toPath(), "plain".getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(new File(folder, name + "-link.txt").toPath(), outside.toPath());

        // The plain file must be served, so the 404 below comes from the link and not from the
        // folder.
        assertEquals("plain", get(null, SERVLET + name + ".txt").body);
        Reply link = get(null, SERVLET + name + "-link.txt");
        assertEquals(404, link.status);
        assertFalse(link.body.contains("secret"));
    }
}
