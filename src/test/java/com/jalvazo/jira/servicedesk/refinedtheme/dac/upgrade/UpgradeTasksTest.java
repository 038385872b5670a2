package com.jalvazo.jira.servicedesk.refinedtheme.dac.upgrade;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.CategoryEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.SettingEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.deprecated.RecommendedLinksEntity;

import net.java.ao.DBParam;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.AfterClass;
import org.junit.Test;

import standin.HostActiveObjects;

public class UpgradeTasksTest {
    private static final String PLUGIN_KEY = "com.jalvazo.jira.servicedesk.refinedtheme";

    /** These tests move the shared host to their own Jira homes; the next test classes get a fresh one. */
    @AfterClass
    public static void leaveAFreshHost() throws Exception {
        TestHost.restart(Files.createTempDirectory("jira-home").toFile(), TestHost.DATA);
    }

    @Test
    public void freshStoreGetsADefaultSiteForLoggedInUsers() throws Exception {
        TestHost.restart(Files.createTempDirectory("jira-home").toFile(), TestHost.DATA);
        JsonNode site = get("admin", REST + "site/default-site").json();
        assertEquals("global", site.get("key").asText());
        assertEquals("Help Center", site.get("name").asText());
        assertEquals("logged-in-users", site.get("viewPermission").get("type").asText());
    }

    @Test
    public void oldStoreIsUpgradedOnceWhenTheHostStarts() throws Exception {
        File home = oldStore();
        TestHost.restart(home, TestHost.DATA);
        assertUpgraded();
        TestHost.restart(home, TestHost.DATA);
        assertUpgraded(); // the tasks did not run again: still one default site and one migrated link
    }

    @Test
    public void inheritedCategoryIsShownToWhomItsSiteLetsIn() throws Exception {
        TestHost.restart(oldStore(), TestHost.DATA);
        ObjectNode site = (ObjectNode) get("admin", REST + "site/default-site").json();
        String category = REST + "client/category/old-faq";

        site.put("viewPermission", new ObjectMapper().readTree("{\"type\":\"logged-in-users\"}"));
        assertEquals(200, call("admin", "PUT", REST + "site/" + site.get("id"), site.toString()).status);
        assertEquals(401, get(null, category).status);
        assertEquals(200, get("customer", category).status);

        site.put("viewPermission", new ObjectMapper().readTree("{\"type\":\"group\",\"groups\":\"vip-customers\"}"));
        assertEquals(200, call("admin", "PUT", REST + "site/" + site.get("id"), site.toString()).status);
        assertEquals(401, get("customer", category).status);
        assertEquals(200, get("vip", category).status);
    }

    /** A Jira home whose store has the old entities and rows, at model version 0. */
    private static File oldStore() throws Exception {
        File home = Files.createTempDirectory("jira-home").toFile();
        HostActiveObjects ao = new HostActiveObjects(new File(home, "data/activeobjects"), PLUGIN_KEY);
        try {
            ao.migrate(SettingEntity.class, ThemeEntity.class, LayoutEntity.class, CategoryEntity.class,
                    RefinedPermissionEntity.class, RecommendedLinksEntity.class);
            RecommendedLinksEntity links = ao.create(RecommendedLinksEntity.class, new DBParam("SERVICE_DESK_ID", 1));
            links.setData("[{\"title\":\"VPN help\",\"url\":\"https://vpn.example\",\"matches\":[{\"value\":\"vpn, wifi\"}]}]");
            links.save();
            ao.create(SettingEntity.class, new DBParam("HELP_CENTER_NAME", "Old Help"), new DBParam("ANONYMOUS_ACCESS", true));
            CategoryEntity category = ao.create(CategoryEntity.class);
            category.setKey("old-faq");
            category.setName("Old FAQ");
            category.save();
        } finally {
            ao.close(); // without upgrade: the store stays at model version 0
        }

        return home;
    }

    private static void assertUpgraded() throws Exception {
        JsonNode links = get("admin", REST + "recommended-links?serviceDeskIds=1").json();
        assertEquals(1, links.size());
        assertEquals("VPN help", links.get(0).get("title").asText());
        assertEquals("https://vpn.example", links.get(0).get("url").asText());
        assertEquals("[{\"value\":\"vpn\"},{\"value\":\"wifi\"}]", links.get(0).get("matches").toString());

        List<String> defaultSites = new ArrayList<>();
        for (JsonNode site : get("admin", REST + "site").json()) {
            if (site.get("defaultSite").asBoolean()) {
                defaultSites.add(site.get("key").asText() + ":" + site.get("name").asText() + ":"
                        + site.get("viewPermission").get("type").asText());
            }
        }
        assertEquals(Arrays.asList("global:Old Help:anonymous"), defaultSites);

        JsonNode structures = get("admin", REST + "structure").json();
        assertEquals(1, structures.size());
        assertEquals("SITE:global", structures.get(0).get("type").asText() + ":" + structures.get(0).get("key").asText());
        List<String> sections = new ArrayList<>();
        for (JsonNode child : structures.get(0).get("children")) {
            if ("SECTION".equals(child.get("type").asText())) {
                sections.add(child.get("key").asText() + ":" + child.get("name").asText() + ":"
                        + child.get("viewPermission").get("type").asText());
            }
        }
        assertEquals(Arrays.asList("old-faq:Old FAQ:inherit"), sections);

        JsonNode client = get(null, REST + "client/category/old-faq").json(); // the default site lets anyone in
        assertEquals("Old FAQ", client.get("category").get("name").asText());
        assertEquals("global", client.get("site").get("key").asText());
        List<String> crumbs = new ArrayList<>();
        for (JsonNode crumb : client.get("breadcrumbs")) {
            crumbs.add(crumb.get("type").asText() + ":" + crumb.get("key").asText());
        }
        assertEquals(Arrays.asList("SITE:global", "SECTION:old-faq"), crumbs);
    }
}
