/*
 * Tests the structure REST resource, a tree of SITE, SECTION and ITEM nodes in which an ITEM's
 * dataId is a desk id and a SITE's dataId is a site id. Tests create sites with createSite, give
 * them SITE nodes with createSiteStructure, move the items of desks 1 and 2 with move and read a
 * site's children with children. Every test shares desks 1 and 2, so the @After hook moves any
 * desk found outside the default site back under it. The last test restarts the host on a fresh
 * home, and restarts again in finally so later tests run on a fresh store.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.rest;

import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.REST;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.call;
import static com.jalvazo.jira.servicedesk.refinedtheme.TestHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalvazo.jira.servicedesk.refinedtheme.TestHost;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class StructureResourceTest {
    /**
     * Suffix for site keys so repeated runs on one store never clash.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    private static int defaultSiteId;

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
        defaultSiteId = get("admin", REST + "site/default-site").json().get("id").asInt();
    }

    /** Puts the desks back under the default site, whatever a test did with them. */
    @After
    public void returnDesksToTheDefaultSite() throws Exception {
        // One snapshot of the tree; the item ids and parent ids below are all read from it.
        JsonNode structure = get("admin", REST + "structure").json();
        // Items point at the default site's structure node id, not at the site id, so that id is
        // the one compared and moved to.
        int defaultSiteStructure = find(structure, "SITE", defaultSiteId).get("id").asInt();
        for (int desk = 1; desk <= 2; desk++) {
            JsonNode item = find(structure, "ITEM", desk);
            // Desks already under the default site are left alone; any other is moved with afterId
            // 0, which puts it at position 0.
            if (item.get("parentId").asInt() != defaultSiteStructure) {
                move(item.get("id").asInt(), defaultSiteStructure, 0);
            }
        }
    }

    @Test
    public void adminBuildsTheStructureOfSitesAndDesks() throws Exception {
        JsonNode structure = get("admin", REST + "structure").json();
        // The first top-level node is the default site.
        assertEquals(defaultSiteId, structure.get(0).get("dataId").asInt());
        assertNotNull(find(structure, "ITEM", 1));
        assertNotNull(find(structure, "ITEM", 2));

        int siteId = createSite("walk");
        JsonNode site = createSiteStructure(siteId);
        int id = site.get("id").asInt();
        // A new SITE node sorts ALPHABETICAL and starts with no children.
        assertEquals("ALPHABETICAL", site.get("sorting").asText());
        assertEquals(0, children(siteId).size());
        // The node's url is "/plugins/servlet/desk/site/" followed by the site key, here "walk-"
        // plus RUN.
        assertEquals("/plugins/servlet/desk/site/walk-" + RUN,
                find(get("admin", REST + "structure").json(), "SITE", siteId).get("url").asText());

        // Deleting the node answers 204, the node is gone from the tree, and a second delete gives
        // 404.
        assertEquals(204, call("admin", "DELETE", REST + "structure/" + id, null).status);
        assertNull(find(get("admin", REST + "structure").json(), "SITE", siteId));
        assertEquals(404, call("admin", "DELETE", REST + "structure/" + id, null).status);
    }

    @Test
    public void deskMovesIntoAnotherSiteAfterTheGivenSiblingAndBack() throws Exception {
        int siteId = createSite("move");
        int siteStructure = createSiteStructure(siteId).get("id").asInt();
        int it = itemId(1);
        int hr = itemId(2);

        // afterId 0 puts the moved desk at position 0, and the item's siteId becomes the new
        // site's id.
        JsonNode moved = move(hr, siteStructure, 0);
        assertEquals(siteId, moved.get("siteId").asInt());
        assertEquals(0, moved.get("position").asInt());
        // Naming hr's node as afterId puts desk 1 right after it, at position 1.
        assertEquals(1, move(it, siteStructure, hr).get("position").asInt());
        assertEquals(List.of(2, 1), deskIds(children(siteId)));
        // deskIds counts only ITEM nodes, so the default site now lists no desks.
        assertEquals(List.of(), deskIds(children(defaultSiteId)));

        // The default site's node id is read again as the parent to move back to.
        int defaultSiteStructure = find(get("admin", REST + "structure").json(), "SITE", defaultSiteId).get("id").asInt();
        JsonNode back = move(it, defaultSiteStructure, 0);
        assertEquals(defaultSiteId, back.get("siteId").asInt());
        // Moving desk 1 back leaves desk 2 alone in the new site.
        assertEquals(List.of(2), deskIds(children(siteId)));
        assertEquals(List.of(1), deskIds(children(defaultSiteId)));
    }

    @Test
    public void manualSortingKeepsPositionsAndAlphabeticalSortsByName() throws Exception {
        int siteId = createSite("sort");
        int siteStructure = createSiteStructure(siteId).get("id").asInt();
        move(itemId(1), siteStructure, 0); // "IT Support"
        move(itemId(2), siteStructure, itemId(1)); // "HR Help", after it
        // The site sorts ALPHABETICAL, so although desk 1 holds position 0, "HR Help" comes before
        // "IT Support" and desk 2 lists first.
        assertEquals(List.of(2, 1), deskIds(children(siteId)));

        // Each sort call switches the mode; from the initial ALPHABETICAL it goes to MANUAL, and
        // positions take over: desk 1 at 0, desk 2 at 1.
        assertEquals("MANUAL", sort(siteStructure));
        assertEquals(List.of(1, 2), deskIds(children(siteId)));
        // The children inside the full tree follow the same manual order as the children endpoint.
        assertEquals(List.of(1, 2), deskIds(find(get("admin", REST + "structure").json(), "SITE", siteId).get("children")));

        // Switching back sorts by name again and renumbers positions to that order: desk 2 at 0,
        // desk 1 at 1.
        assertEquals("ALPHABETICAL", sort(siteStructure));
        JsonNode sorted = children(siteId);
        assertEquals(List.of(2, 1), deskIds(sorted));
        assertEquals(0, sorted.get(0).get("position").asInt());
        assertEquals(1, sorted.get(1).get("position").asInt());
    }

    @Test
    public void resetPutsEveryDeskBackUnderTheDefaultSiteAndKeepsTheSites() throws Exception {
        int siteId = createSite("reset");
        createSiteStructure(siteId);
        // Desk 1 is moved into the new site so the reset has something to bring back.
        move(itemId(1), find(get("admin", REST + "structure").json(), "SITE", siteId).get("id").asInt(), 0);

        // Customers get 401, and an admin gets 400 unless areYouSure is "yes".
        assertEquals(401, call("customer", "POST", REST + "structure/reset?areYouSure=yes", null).status);
        assertEquals(400, call("admin", "POST", REST + "structure/reset?areYouSure=no", null).status);
        assertEquals(405, get("admin", REST + "structure/reset?areYouSure=yes").status); // a link cannot reset it

        // Only a POST by an admin with areYouSure=yes resets, answering 204.
        assertEquals(204, call("admin", "POST", REST + "structure/reset?areYouSure=yes", null).status);
        JsonNode structure = get("admin", REST + "structure").json();
        // The site's node survives the reset but has no children left.
        assertEquals(0, find(structure, "SITE", siteId).get("children").size());
        // the desks come back as new items, in any order
        List<Integer> desks = deskIds(find(structure, "SITE", defaultSiteId).get("children"));
        // Sorting with null uses natural order, so the check ignores the order the items come back
        // in.
        desks.sort(null);
        assertEquals(List.of(1, 2), desks);
    }

    @Test
    public void newCategoryGoesUnderTheDefaultSiteThoughADeskHasTheSameId() throws Exception {
        // A fresh temporary home with TestHost.DATA starts the store over, so the site created
        // below gets id 2.
        TestHost.restart(Files.createTempDirectory("jira-home").toFile(), TestHost.DATA);
        try {
            get("admin", REST + "structure"); // the items of desks 1 and 2
            int siteId = createSite("default"); // 2 on a fresh store, as desk 2
            int siteStructure = createSiteStructure(siteId).get("id").asInt();
            // The default flag moves from the original default site to the new one.
            setDefaultSite(defaultSiteId, false);
            setDefaultSite(siteId, true);
            // The category gets anonymous view permission and its own RUN-suffixed key.
            int categoryId = call("admin", "POST", REST + "category", "{\"key\":\"new-" + RUN
                    + "\",\"viewPermission\":{\"type\":\"anonymous\"}}").json().get("id").asInt();
            get("admin", REST + "structure/children?dataId=" + categoryId + "&type=SECTION"); // creates its structure
            JsonNode section = find(get("admin", REST + "structure").json(), "SECTION", categoryId);
            // The category's SECTION node lands under the new default site's node, even though
            // that site's id 2 is also the dataId of desk 2's ITEM.
            assertEquals(siteStructure, section.get("parentId").asInt());
        } finally {
            // A second fresh home keeps the swapped default site and the new category away from
            // later tests.
            TestHost.restart(Files.createTempDirectory("jira-home").toFile(), TestHost.DATA);
        }
    }

    private static void setDefaultSite(int siteId, boolean defaultSite) throws Exception {
        // The whole site is read and sent back with only the defaultSite flag changed.
        ObjectNode site = (ObjectNode) get("admin", REST + "site/" + siteId).json();
        site.put("defaultSite", defaultSite);
        assertEquals(200, call("admin", "PUT", REST + "site/" + siteId, site.toString()).status);
    }

    private static int createSite(String name) throws Exception {
        // Creates a site with the key name-RUN and anonymous view permission, and returns its id.
        return call("admin", "POST", REST + "site", "{\"key\":\"" + name + "-" + RUN + "\",\"name\":\"" + name
                + "\",\"viewPermission\":{\"type\":\"anonymous\"}}").json().get("id").asInt();
    }

    private static JsonNode createSiteStructure(int siteId) throws Exception {
        // Returns the new node, whose id is the structure node id, distinct from the site id
        // stored as its dataId.
        return call("admin", "POST", REST + "structure",
                "{\"type\":\"SITE\",\"dataId\":" + siteId + ",\"parentId\":0,\"siteId\":0}").json();
    }

    private static JsonNode move(int id, int parentId, int afterId) throws Exception {
        // id, parentId and afterId are structure node ids; afterId 0 puts the node first, any
        // other id puts it right after that sibling. The body carries only the id.
        return call("admin", "PUT", REST + "structure/" + id + "/move?parentId=" + parentId + "&afterId=" + afterId,
                "{\"id\":" + id + "}").json();
    }

    private static String sort(int id) throws Exception {
        // Returns the sorting mode after the switch; each call flips between ALPHABETICAL and
        // MANUAL, as the sorting test shows.
        return call("admin", "PUT", REST + "structure/" + id + "/sort", null).json().get("sorting").asText();
    }

    private static JsonNode children(int siteId) throws Exception {
        // Addresses the site by its site id with type SITE, not by its structure node id;
        // list=true returns the children as an array.
        return get("admin", REST + "structure/children?dataId=" + siteId + "&type=SITE&list=true").json();
    }

    private static int itemId(int deskId) throws Exception {
        // move takes this structure node id, not the desk id.
        return find(get("admin", REST + "structure").json(), "ITEM", deskId).get("id").asInt();
    }

    /** The desk ids of the ITEM nodes among these, in order. */
    private static List<Integer> deskIds(JsonNode nodes) {
        List<Integer> ids = new ArrayList<>();
        for (JsonNode node : nodes) {
            if ("ITEM".equals(node.get("type").asText())) {
                ids.add(node.get("dataId").asInt());
            }
        }
        return ids;
    }

    /** The node of this type and data id anywhere in the tree, or null. */
    private static JsonNode find(JsonNode tree, String type, int dataId) {
        // findParents collects every object at any depth that has a dataId field, so nodes nested
        // under sites are searched too; the first one matching both type and dataId is returned.
        for (JsonNode node : tree.findParents("dataId")) {
            if (type.equals(node.get("type").asText()) && node.get("dataId").asInt() == dataId) {
                return node;
            }
        }
        return null;
    }
}
