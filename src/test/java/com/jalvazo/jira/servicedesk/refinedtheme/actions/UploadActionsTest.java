package com.jalvazo.jira.servicedesk.refinedtheme.actions;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.Setting;
import com.jalvazo.jira.servicedesk.refinedtheme.settings.SettingManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadActionsTest {
    private static final String RESOURCE = "/plugins/servlet/desk/resource/";
    private static byte[] png;

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
    }

    @Test
    public void themeImageIsListedWithItsSize() throws Exception {
        int themeId = get("admin", REST + "theme").json().get(0).get("id").asInt();
        assertEquals(401, upload("customer", "/secure/RefinedThemeUploadImage.jspa?themeId=" + themeId,
                "theme-image.png", png).status); // an administrators' action
        assertEquals(200, upload("admin", "/secure/RefinedThemeUploadImage.jspa?themeId=" + themeId,
                "theme-image.png", png).status);

        JsonNode image = named(get("admin", REST + "theme/" + themeId + "/image").json(), "theme-image.png");
        assertEquals(3, image.get("width").asInt());
        assertEquals(2, image.get("height").asInt());
    }

    @Test
    public void layoutImageOfAPortalIsUploadedOnlyByThoseWhoCanEditThePortal() throws Exception {
        int layoutId = call("admin", "POST", REST + "layout", "{}").json().get("id").asInt();
        get("admin", REST + "structure"); // creates the portal rows
        JsonNode portal = get("admin", REST + "portal/2").json();
        assertEquals(200, call("admin", "PUT", REST + "portal/2", "{\"entityId\":" + portal.get("entityId")
                + ",\"serviceDeskId\":2,\"portalId\":2,\"themeId\":" + portal.get("themeId")
                + ",\"portalLayoutId\":" + layoutId + "}").status);
        String action = "/secure/RefinedThemeUploadLayoutImage.jspa?layoutId=" + layoutId;

        assertEquals(400, upload("customer", action, "by-customer.png", png).status);
        assertEquals(400, upload("agent", action, "by-agent.png", png).status);
        assertEquals(200, upload("admin", action, "by-admin.png", png).status);

        JsonNode images = get("admin", REST + "layout/" + layoutId + "/image").json();
        assertEquals(1, images.size());
        assertEquals("by-admin.png", images.get(0).get("name").asText());
        assertEquals(3, images.get(0).get("width").asInt());
    }

    @Test
    public void siteLogoIsServedAndAPathOutsideItsSiteIsRefused() throws Exception {
        int siteId = get("admin", REST + "site/default-site").json().get("id").asInt();
        assertEquals(200, upload("admin", "/secure/RefinedThemeUploadSiteLogo.jspa?siteId=" + siteId,
                "site-logo.png", png).status);
        String logo = RESOURCE + "sites/" + siteId + "/images/site-logo.png";
        assertArrayEquals(png, get("admin", logo).bytes);

        assertEquals(400, upload("admin", "/secure/RefinedThemeUploadSiteLogo.jspa?siteId=..", "up.png", png).status);
    }

    @Test
    public void globalLogoIsServedUntilTheSettingsDropIt() throws Exception {
        assertEquals(200, upload("admin", "/secure/RefinedThemeUploadLogo.jspa", "global-logo.png", png).status);
        String logo = RESOURCE + "global/logo/images/global-logo.png";
        assertArrayEquals(png, get("admin", logo).bytes);

        SettingManager settingManager = TestHost.component(SettingManager.class);
        Setting setting = settingManager.getSetting();
        setting.setLogoName("global-logo.png");
        settingManager.saveSetting(setting);
        setting.setLogoName(null);
        settingManager.saveSetting(setting);
        assertEquals(404, get("admin", logo).status);
    }

    @Test
    public void themeArchiveImportsAThemeWithItsImages() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("theme-data.json"));
            out.write("{\"name\":\"Uploaded theme\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("images/header.png"));
            out.write(png);
        }
        assertEquals(200, upload("admin", "/secure/RefinedThemeUploadTheme.jspa", "uploaded.zip",
                zip.toByteArray()).status);

        JsonNode theme = named(get("admin", REST + "theme").json(), "Uploaded theme");
        assertEquals("user-created", theme.get("systemType").asText());
        JsonNode images = get("admin", REST + "theme/" + theme.get("id").asInt() + "/image").json();
        assertEquals(2, named(images, "header.png").get("height").asInt());
    }

    @Test
    public void filesOfTheWrongTypeAreRefused() throws Exception {
        byte[] text = "not an image".getBytes(StandardCharsets.UTF_8);
        TestHost.Reply image = upload("admin", "/secure/RefinedThemeUploadImage.jspa?themeId=1", "notes.txt", text);
        assertEquals(500, image.status);
        assertTrue(image.body, image.body.startsWith("Unsupported file format. It should be an image"));

        TestHost.Reply theme = upload("admin", "/secure/RefinedThemeUploadTheme.jspa", "theme.txt", text);
        assertEquals(500, theme.status);
        assertEquals("Unsupported file format. It should be zip.", theme.body.trim());
    }

    @Test
    public void adminPagesShowTheirViewToAdminsOnly() throws Exception {
        TestHost.Reply configuration = get("admin", "/secure/RefinedThemeConfiguration.jspa");
        assertEquals(200, configuration.status);
        assertTrue(configuration.contentType.startsWith("text/html"));
        assertTrue(configuration.body.contains("<title>Refined Theme Configuration</title>"));
        assertTrue(get("admin", "/secure/RefinedThemeDarkFeatures.jspa").body
                .contains("<title>Refined Theme Dark Features</title>"));
        assertEquals(401, get("customer", "/secure/RefinedThemeConfiguration.jspa").status);
    }

    private static JsonNode named(JsonNode list, String name) {
        for (JsonNode item : list) {
            if (name.equals(item.get("name").asText())) {
                return item;
            }
        }
        fail("no " + name + " in " + list);
        return null;
    }
}
