/*
 * Upgrades the Active Objects model to version 1 by moving recommended links out of the old table,
 * where each row holds one service desk's links as a JSON array, into one new row per link.
 * upgrade migrates both tables, points the service at the upgrade's ActiveObjects instance, then
 * walks every old row: its JSON is parsed into legacy links, each gets the row's service desk id
 * and is converted and added. Parse failures are printed rather than thrown, so the loop goes on
 * with the next row.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RecommendedLinkEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.deprecated.RecommendedLinksEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.ActiveRecommendedLinkService;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.services.RecommendedLinkService;
import com.jalvazo.jira.servicedesk.refinedtheme.recommended.RecommendedLink;
import com.jalvazo.jira.servicedesk.refinedtheme.recommended.deprecated.LegacyRecommendedLink;
import com.jalvazo.jira.servicedesk.refinedtheme.recommended.deprecated.RecommendedLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jetbrains.annotations.NotNull;

public class AOUpgradeTask01 implements ActiveObjectsUpgradeTask {
    private static final Logger LOG = Logger.getLogger(AOUpgradeTask01.class);
    private ObjectMapper objectMapper;
    private RecommendedLinkService recommendedLinkService;

    public AOUpgradeTask01(RecommendedLinkService recommendedLinkService) {
        this.recommendedLinkService = recommendedLinkService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Copies the row's id and service desk id, then reads the data column as a JSON list of legacy
     * links. A JSON null leaves the links unset; a Jackson or IO failure is printed and the partly
     * filled result is still returned.
     */
    private RecommendedLinks parseRecommendedLinksData(RecommendedLinksEntity entity) {
        RecommendedLinks recommendedLinks = new RecommendedLinks();
        recommendedLinks.setId(entity.getID());
        recommendedLinks.setServiceDeskId(entity.getServiceDeskId());
        try {
            List<LegacyRecommendedLink> list = objectMapper.readValue(entity.getData(), new TypeReference<List<LegacyRecommendedLink>>(){});
            if (list != null) {
                recommendedLinks.setLinks(list);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return recommendedLinks;
    }

    /**
     * Copies title, description, URL, new-window flag and service desk id, and stamps the current
     * time as the creation date; only the first match map's value is then split on commas.
     */
    private @NotNull RecommendedLink convertToNewRecommendedLink(LegacyRecommendedLink l) {
        LOG.info("Convert link with title " + l.getTitle());
        RecommendedLink link = new RecommendedLink();
        link.setTitle(l.getTitle());
        link.setDescription(l.getDescription());
        link.setUrl(l.getUrl());
        link.setNewWindow(l.isNewWindow());
        link.setServiceDeskId(l.getServiceDeskId());
        link.setCreated(new Date(System.currentTimeMillis()));

        try {
            List<Map<String, String>> matches = l.getMatches();
            LOG.info("Attempting to upgrade matches..");
            List<Map<String, String>> newMatches = new ArrayList<>();
            // Example: [{value: "vpn, wifi"}] becomes [{value: "vpn"}, {value: "wifi"}]; any
            // further maps in the legacy list are ignored.
            String values = matches.get(0).get("value");
            for (String s : values.split(",")) {
                Map<String, String> map = new HashMap<>();
                map.put("value", s.trim());
                newMatches.add(map);
            }
            link.setMatches(newMatches);
        } catch (Exception e) {
            LOG.info("Failed! Matches won't be upgraded.");
            e.printStackTrace();
            link.setMatches(null);
        }
        return link;
    }

    private void migrateRecommendedLinksData(ActiveObjects ao) {
        RecommendedLinksEntity[] entities =  ao.find(RecommendedLinksEntity.class);
        if (entities == null) {
            return;
        }
        for (RecommendedLinksEntity entity: entities) {
            LOG.info("Parse old Links entity");
            RecommendedLinks links = parseRecommendedLinksData(entity);
            List<LegacyRecommendedLink> linkList = links.getLinks();
            if (linkList != null) {
                for (LegacyRecommendedLink l: linkList) {
                    // The row's service desk id overwrites whatever id the legacy link carried, so
                    // every converted link gets its row's desk.
                    l.setServiceDeskId(links.getServiceDeskId());
                    recommendedLinkService.addRecommendedLink(convertToNewRecommendedLink(l));
                }
            }

        }
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        LOG.info("Upgrade AO Recommended Links");
        // Both tables must exist before the old one is read and the new one written, so migration
        // comes first.
        ao.migrate(
                RecommendedLinksEntity.class,
                RecommendedLinkEntity.class
        );
        // The injected service is replaced with one built on the ActiveObjects passed to upgrade,
        // so new links are written through the instance being upgraded.
        this.recommendedLinkService = new ActiveRecommendedLinkService(ao);
        this.migrateRecommendedLinksData(ao);
    }
}
