/*
 * Tests the theme REST resource: the bundled themes, adding and saving themes with one CSS file
 * per version, versions, images, copies, zip export, the theme of a desk's portal and importing
 * from a share server. Helpers build a theme body with one #header section, call REST paths as
 * admin, and read the CSS files the host writes under
 * refinedtheme-jsd/themes/<id>/css/theme-<id>-<version>.css in its home. The portal and
 * share-server tests undo their changes in finally blocks. The bundled-themes test restarts on a
 * fresh home first.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.TestHost.Reply;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.ThemeManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ThemeShareServer;

public class ThemeResourceTest {
    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    /** A theme whose one section, #header, sets a color and a background image. */
    private static String theme(int id, String name, String color) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"features\":[{\"options\":[{\"sections\":[{\"selector\":"
                + "\"#header\",\"tnts\":[{\"id\":\"color\",\"value\":{\"value\":\"" + color + "\"}},{\"id\":"
                + "\"background-image\",\"value\":{\"variant\":\"image\",\"image\":{\"imageName\":\"sea.png\"}}}]}]}]}]}";
    }

    /**
     * Sends the request as admin with no body.
     */
    private static Reply admin(String method, String path) throws IOException {
        return call("admin", method, REST + path, null);
    }

    private static JsonNode json(String path) throws IOException {
        return get("admin", REST + path).json();
    }

    private static int add(String name, String color) throws IOException {
        // Posts id 0 for a new theme and returns the id the host assigned.
        return call("admin", "POST", REST + "theme", theme(0, name, color)).json().get("id").asInt();
    }

    private static Reply save(int id, String color) throws IOException {
        // Saves under the same id with the name "Saved"; the reply's JSON carries the new version
        // number.
        return call("admin", "PUT", REST + "theme/" + id, theme(id, "Saved", color));
    }

    private static String css(int id, int version) throws IOException {
        // Reads the CSS file of one version; a missing file throws NoSuchFileException.
        return new String(Files.readAllBytes(new File(TestHost.home(), "refinedtheme-jsd/themes/" + id + "/css/theme-"
                + id + "-" + version + ".css").toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> names() throws IOException {
        List<String> names = new ArrayList<>();
        // Names in listing order with duplicates kept, so Collections.frequency can count them.
        json("theme").forEach(theme -> names.add(theme.get("name").asText()));
        return names;
    }

    private static int imageThemeId() throws IOException {
        for (JsonNode theme : json("theme")) {
            // Copies are named "Image (copy)" and added themes are "user-created", so name plus
            // systemType "bundled" picks the original.
            if (theme.get("name").asText().equals("Image") && theme.get("systemType").asText().equals("bundled")) {
                return theme.get("id").asInt();
            }
        }
        throw new AssertionError("no bundled Image theme");
    }

    @Test
    public void listImportsTheFiveBundledThemesOnceOnAFreshHome() throws Exception {
        // On a fresh home the first listing imports the bundled themes; the second listing shows
        // it did not import them again, since each name appears exactly once.
        TestHost.restart(Files.createTempDirectory("jira-home").toFile(), TestHost.DATA);
        names();
        List<String> names = names();
        for (String bundled : new String[] {"Default", "Image", "Simple", "Color", "Blurred Image"}) {
            assertEquals(bundled, 1, Collections.frequency(names, bundled));
        }
    }

    @Test
    public void themesAreForAdminsOnly() throws Exception {
        assertEquals(401, get("customer", REST + "theme").status);
        // Agents are refused like customers.
        assertEquals(401, call("agent", "POST", REST + "theme", theme(0, "Agent", "#000000")).status);
    }

    @Test
    public void addWritesTheCssComputedFromTheSections() throws Exception {
        int id = add("Sea", "#123456");
        assertEquals("user-created", json("theme/" + id).get("systemType").asText());
        // The CSS is one block per selector with one declaration per tnt; the image url is the
        // base url, the resource path, the theme id and "images/" plus the image name.
        assertEquals("#header {\n  color: #123456;\n  background-image: url(" + TestHost.baseUrl()
                + "/plugins/servlet/desk/resource/themes/" + id + "/images/sea.png);\n}\n", css(id, 1));
    }

    @Test
    public void saveAddsAVersionWithItsOwnCss() throws Exception {
        int id = add("Dusk", "#111111");
        // The first save makes version 2 and writes its own CSS, while version 1's file stays as
        // it was.
        assertEquals(2, save(id, "#222222").json().get("version").asInt());
        assertTrue(css(id, 2).contains("color: #222222;"));
        assertTrue(css(id, 1).contains("color: #111111;"));
    }

    @Test
    public void badBodiesAndUnknownThemesAreRefused() throws Exception {
        int id = add("Body", "#333333");
        assertEquals(400, call("admin", "POST", REST + "theme", "{not json").status);
        // A PUT whose body id differs from the path id gives 400.
        assertEquals(400, call("admin", "PUT", REST + "theme/" + id, theme(id + 1, "Other", "#000000")).status);
        assertEquals(404, save(999999, "#000000").status);
        assertEquals(404, admin("GET", "theme/999999").status);
    }

    @Test
    public void versionsListNewestFirstAndKeepTheirFeatures() throws Exception {
        int id = add("Dawn", "#444444");
        save(id, "#555555");
        JsonNode versions = json("theme/" + id + "/version");
        assertEquals(2, versions.size());
        // Versions list newest first: index 0 is version 2, index 1 is version 1, written by
        // admin.
        assertEquals(2, versions.get(0).get("version").asInt());
        assertEquals("admin", versions.get(1).get("author").asText());
        // findValue returns the first "value" field, the color tnt's value object, so its inner
        // value is version 1's color.
        assertEquals("#444444", json("theme/" + id + "/version/1").findValue("value").get("value").asText());
        assertEquals(404, admin("GET", "theme/" + id + "/version/3").status);
        assertEquals(404, admin("GET", "theme/999999/version").status);
    }

    @Test
    public void onlyOlderVersionsCanBeDeleted() throws Exception {
        int id = add("Noon", "#666666");
        save(id, "#777777");
        // The newest version cannot be deleted (405); deleting version 1 returns it and leaves
        // only version 2.
        assertEquals(405, admin("DELETE", "theme/" + id + "/version/2").status);
        assertEquals(1, admin("DELETE", "theme/" + id + "/version/1").json().get("version").asInt());
        assertEquals(2, json("theme/" + id + "/version").get(0).get("version").asInt());
        assertEquals(1, json("theme/" + id + "/version").size());
        assertEquals(404, admin("DELETE", "theme/" + id + "/version/1").status);
    }

    @Test
    public void deleteRemovesTheThemeAndItsFilesUnlessASiteUsesIt() throws Exception {
        int id = add("Gone", "#888888");
        // DELETE returns the deleted theme and removes its whole folder from the home.
        assertEquals("Gone", admin("DELETE", "theme/" + id).json().get("name").asText());
        assertFalse(new File(TestHost.home(), "refinedtheme-jsd/themes/" + id).exists());
        assertEquals(404, admin("GET", "theme/" + id).status);
        assertEquals(404, admin("DELETE", "theme/" + id).status);

        int used = add("Used", "#999999");
        // A site created with this themeId uses the theme, so the delete below is refused with
        // 403.
        assertEquals(200, call("admin", "POST", REST + "site", "{\"key\":\"used" + System.nanoTime()
                + "\",\"name\":\"Used\",\"themeId\":" + used + ",\"viewPermission\":{\"type\":\"anonymous\"}}").status);
        assertEquals(403, admin("DELETE", "theme/" + used).status);
        // The refused theme stays, with the using site listed under "active", and its CSS file is
        // kept.
        assertEquals("Used", json("theme/" + used).get("active").get(0).get("name").asText());
        assertTrue(css(used, 1).contains("#999999"));
    }

    @Test
    public void bundledImageThemeListsItsHeaderImage() throws Exception {
        int id = imageThemeId();
        // The bundled Image theme's header.png is served under that theme's own id.
        String url = TestHost.baseUrl() + "/plugins/servlet/desk/resource/themes/" + id + "/images/header.png";
        JsonNode images = json("theme/" + id + "/image");
        assertEquals("header.png", images.get(0).get("name").asText());
        assertEquals(url, images.get(0).get("url").asText());
        assertEquals(url, json("theme/" + id + "/image/header.png").get("url").asText());
        assertEquals(404, admin("GET", "theme/" + id + "/image/none.png").status);
    }

    @Test
    public void copyTakesNameFeaturesAndImages() throws Exception {
        // The copy takes the name plus " (copy)", the features with their #header selector, and
        // the image, which its CSS addresses under the copy's own id.
        JsonNode copy = admin("POST", "theme/" + imageThemeId() + "/copy").json();
        int id = copy.get("id").asInt();
        assertEquals("Image (copy)", copy.get("name").asText());
        assertEquals("#header", copy.findValue("selector").asText());
        assertEquals("header.png", json("theme/" + id + "/image").path(0).path("name").asText());
        assertTrue(css(id, 1).contains("/themes/" + id + "/images/header.png"));
        assertEquals(404, admin("POST", "theme/999999/copy").status);
    }

    @Test
    public void deleteImageRemovesItFromThatThemeOnlyAndStaysInItsImagesFolder() throws Exception {
        int id = admin("POST", "theme/" + imageThemeId() + "/copy").json().get("id").asInt();
        // A relative path that leads from the images folder to the copy's CSS file; the manager
        // returns null for both get and delete, and the CSS is still there.
        String outside = "../css/theme-" + id + "-1.css";
        ThemeManager themeManager = TestHost.component(ThemeManager.class);
        assertNull(themeManager.getThemeImage(id, outside));
        assertNull(themeManager.deleteThemeImage(id, outside));
        assertTrue(css(id, 1).contains("#header"));

        // Deleting the copy's image returns it and leaves the copy with none; a second delete
        // gives 404, and the original Image theme still has its image.
        assertEquals("header.png", admin("DELETE", "theme/" + id + "/image/header.png").json().get("name").asText());
        assertEquals(0, json("theme/" + id + "/image").size());
        assertEquals(404, admin("DELETE", "theme/" + id + "/image/header.png").status);
        assertEquals(1, json("theme/" + imageThemeId() + "/image").size());
    }

    @Test
    public void exportGivesAZipWithTheThemeData() throws Exception {
        int id = add("Export", "#fedcba");
        // The export reply holds a path, which is fetched with a null user to get the zip bytes.
        Reply zip = get(null, json("theme/" + id + "/export").get("path").asText());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            // Entries are skipped until theme-data.json, so the stream is then positioned at that
            // entry's content.
            while (!in.getNextEntry().getName().equals("theme-data.json")) {
            }
            assertEquals("Export", new ObjectMapper().readTree(in).get("name").asText());
        }
        assertEquals(404, admin("GET", "theme/999999/export").status);
    }

    private static JsonNode savePortal2(JsonNode portal, int themeId) throws IOException {
        // Builds the portal of desk 2 from an existing portal's entityId and layout ids; path
        // returns a missing node for an absent field, so its asInt gives 0.
        return call("admin", "PUT", REST + "portal/2", "{\"entityId\":" + portal.path("entityId").asInt()
                + ",\"serviceDeskId\":2,\"themeId\":" + themeId + ",\"portalLayoutId\":"
                + portal.path("portalLayoutId").asInt() + ",\"requestLayoutId\":"
                + portal.path("requestLayoutId").asInt() + "}").json();
    }

    @Test
    public void themeOfAServiceDeskIsItsPortalsTheme() throws Exception {
        int id = add("Portal", "#010203");
        Reply before = admin("GET", "portal/2");
        // If portal/2 cannot be read, an empty node makes every id in the body 0.
        JsonNode portal = before.status == 200 ? before.json() : new ObjectMapper().createObjectNode();
        // saved holds the stored portal, so the finally block can put back the original themeId,
        // or 0 if there was none.
        JsonNode saved = savePortal2(portal, id);
        try {
            // With serviceDeskId the resource returns a single theme, the portal's, whose "active"
            // entry names the portal's url.
            JsonNode theme = json("theme?serviceDeskId=2");
            assertEquals(id, theme.get("id").asInt());
            assertEquals("plugins/servlet/desk/portal/2", theme.get("active").get(0).get("url").asText());
            // A theme used by a portal cannot be deleted either; an unknown desk gives 404.
            assertEquals(403, admin("DELETE", "theme/" + id).status);
            assertEquals(404, admin("GET", "theme?serviceDeskId=99").status);
        } finally {
            savePortal2(saved, portal.path("themeId").asInt());
        }
    }

    @Test
    public void themeShareImportsASharedThemeById() throws Exception {
        // Serves the theme files under stubs/theme-share over HTTPS on port 443, with a PKCS12
        // keystore from the same folder.
        ThemeShareServer themeShare = ThemeShareServer.start(443, new File("stubs/theme-share/themes"),
                new File("stubs/theme-share/theme-share.p12"), "changeit");
        try {
            // PUT with a shared id imports that theme and returns the new local theme, whose
            // version 1 CSS is written right away.
            JsonNode theme = admin("PUT", "theme/themeshare/12").json();
            assertEquals("Theme Share Ocean", theme.get("name").asText());
            assertTrue(css(theme.get("id").asInt(), 1).contains(".cv-portal {\n  background-color: #E6F4F1;"));
            assertTrue(names().contains("Theme Share Ocean"));
            // An id the share server does not know gives 404.
            assertEquals(404, admin("PUT", "theme/themeshare/99").status);
        } finally {
            // Stopped even when an assertion fails, so the port is freed.
            themeShare.stop();
        }
    }
}
