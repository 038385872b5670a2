/*
 * Persists layouts as a LayoutEntity header plus a growing series of LayoutVersionEntity rows that
 * hold the groups as JSON, the author and a timestamp. Adding or saving a layout never edits an
 * old version. It appends a version numbered one above the header's latest counter, then moves the
 * counter forward. Reads pair the header with its latest version through getLayoutVersionEntity,
 * which can delete duplicate version rows via returnFirst. A layout is deleted only when nothing
 * references it, and the delete removes every one of its versions.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.Layout;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.LayoutGroup;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.LayoutVersion;
import com.jalvazo.jira.servicedesk.refinedtheme.utils.UniqueConstraintException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class ActiveLayoutService extends AbstractService implements LayoutService {

    public ActiveLayoutService(ActiveObjects ao, ApplicationProperties applicationProperties) {
        super(ao, applicationProperties);
    }

    private LayoutVersionEntity addLayoutVersionEntity(Layout layout, LayoutEntity layoutEntity, String accountId) {
        // This computes the next number, for example header at 3 gives new version 4.
        int latestVersionNumber = layoutEntity.getLatestVersionNumber() + 1;
        LayoutVersionEntity layoutVersionEntity = ao.create(LayoutVersionEntity.class, new DBParam("VERSION_NUMBER", latestVersionNumber));
        // fillLayoutVersionEntity writes layout.getLatestVersionNumber() into the version, which
        // is the old counter (3 in the example). The next line must therefore come after it, to
        // restore 4.
        fillLayoutVersionEntity(layout, layoutEntity, layoutVersionEntity, accountId);
        layoutVersionEntity.setVersionNumber(latestVersionNumber);
        // The header counter advances to 4 here, but only in memory; callers must save both
        // entities.
        layoutEntity.setLatestVersionNumber(layoutVersionEntity.getVersionNumber());
        return layoutVersionEntity;
    }

    private Layout deleteLayout(LayoutEntity layout) throws Exception {
        //Delete all related layout versions to this layout
        try {
            // Only the latest version is fetched, to build the return value.
            LayoutVersionEntity layoutVersionEntity = getLayoutVersionEntity(layout.getID(), layout.getLatestVersionNumber());
            // The Layout is built before any deletion so it still holds the data once the rows are
            // gone.
            Layout layoutObject = convertToLayout(layout, layoutVersionEntity);
            //First check if this layout is still being used and if so dont delete yet
            if (layout.getPortalLayoutPortalEntity() == null && layout.getSiteEntity() == null && layout.getRequestLayoutPortalEntity() == null && layout.getCategoryEntity() == null && layout.getFooterEntity() == null) {
                // Versions are deleted before the header row they reference.
                LayoutVersionEntity[] layoutVersionEntities = layout.getLayoutVersionEntities();
                if (layoutVersionEntities != null) ao.delete(layoutVersionEntities);
                ao.delete(layout);
                return layoutObject;
            }
        } catch (Exception e) {
            // Active Objects SQL errors are recognised by this message prefix and reported as
            // UniqueConstraintException; any other failure is wrapped in a plain Exception.
            if (e.getMessage() != null && e.getMessage().startsWith("There was a SQL exception thrown by the Active Objects library:")) {
                e.printStackTrace();
                throw new UniqueConstraintException("Can't delete a Layout that's in use - IF THIS ERROR GET'S THROWN BECAUSE OF A CONSTRAINT VIOLATION, MAKE SURE TO INCLUDE AN EXCEPTION FOR IT ITS SERVICE");
            }
            throw new Exception(e);
        }
        // This is reached only when one of the five references above is set. It sits outside the
        // try, so it is not wrapped.
        throw new UniqueConstraintException("The Layout is in use which prohibits deletion");
    }

    private void fillLayoutEntity(Layout layout, LayoutEntity targetLayoutEntity) {
        //Fill in the fields
        targetLayoutEntity.setIsDefaultBoard(layout.isDefaultBoard());
        // This overwrites the stored counter with the layout's value, which is why both callers
        // set that value on the layout first.
        targetLayoutEntity.setLatestVersionNumber(layout.getLatestVersionNumber());
    }


    private void fillLayoutVersionEntity(Layout layout, LayoutEntity layoutEntity, LayoutVersionEntity targetLayoutVersionEntity, String accountId) {
        //Fill in the fields
        targetLayoutVersionEntity.setLayoutId(layoutEntity.getID());
        targetLayoutVersionEntity.setLayoutEntity(layoutEntity);
        List<LayoutGroup> layoutGroups = layout.getGroups();
        // With null groups, GROUPS is left untouched on the new version row.
        if (layoutGroups != null)
            targetLayoutVersionEntity.setGroups(convertGroupsToString(layoutGroups));
        // Every new version is stamped with the current time and the caller's account ID.
        targetLayoutVersionEntity.setDate(new Date(System.currentTimeMillis()));
        targetLayoutVersionEntity.setAuthor(accountId);
        targetLayoutVersionEntity.setVersionNumber(layout.getLatestVersionNumber());
    }

    private Layout convertToLayout(LayoutEntity layoutEntity, LayoutVersionEntity layoutVersionEntity) {
        return new Layout(layoutEntity, layoutVersionEntity);
    }

    private Layout convertToLayout(LayoutEntity layout) {
        // This produces a Layout built without any version data.
        return new Layout(layout, null);
    }

    private LayoutVersion convertToLayoutVersion(LayoutVersionEntity layoutVersionEntity) {
        return new LayoutVersion(layoutVersionEntity);
    }

    private String convertGroupsToString(List<LayoutGroup> layoutGroups) {
        //Create JSON string of the groups
        String layoutGroupsJSON = "";
        try {
            // Serialization uses the shared mapper. On failure the stack trace is printed and an
            // empty string is returned.
            layoutGroupsJSON = objectMapper.writeValueAsString(layoutGroups);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutGroupsJSON;
    }

    private LayoutVersion deleteLayoutVersion(LayoutVersionEntity layoutVersion) {
        // The conversion happens before deletion for the same reason as in deleteLayout.
        LayoutVersion versionObject = convertToLayoutVersion(layoutVersion);
        ao.delete(layoutVersion);
        return versionObject;
    }

    @Override
    public List<Layout> getLayouts() {
        final ArrayList<Layout> layouts = new ArrayList<>();
        ao.stream(LayoutEntity.class, new EntityStreamCallback<LayoutEntity, Integer>() {
            @Override
            public void onRowRead(LayoutEntity layout) {
                // This runs one extra query per streamed layout to attach its latest version.
                layouts.add(convertToLayout(layout, getLayoutVersionEntity(layout.getID(), layout.getLatestVersionNumber())));
            }
        });
        return layouts;
    }

    @Override
    public Layout getLayout(int layoutId) {
        LayoutEntity layoutEntity = getLayoutEntity(layoutId);
        if (layoutEntity != null) {
            // Unlike getLayouts, this returns the header only, without version fields.
            return convertToLayout(layoutEntity);
        } else {
            return null;
        }
    }

    @Override
    public Layout addLayout(Layout layout, String accountId) {
        // The header starts with counter 0 and the default-board flag set at insert.
        LayoutEntity layoutEntity = ao.create(LayoutEntity.class, new DBParam("LATEST_VERSION_NUMBER", 0), new DBParam("IS_DEFAULT_BOARD", layout.isDefaultBoard()));
        layout.setId(layoutEntity.getID());
        // Counter 0 lets fillLayoutEntity keep 0, so the first version created is number 1.
        layout.setLatestVersionNumber(0);
        fillLayoutEntity(layout, layoutEntity);
        LayoutVersionEntity layoutVersionEntity = addLayoutVersionEntity(layout, layoutEntity, accountId);
        // Both rows are saved after addLayoutVersionEntity, because it changed the header's
        // counter.
        layoutEntity.save();
        layoutVersionEntity.save();
        return convertToLayout(layoutEntity, layoutVersionEntity);
    }

    @Override
    public Layout saveLayout(Layout layout, String accountId) {
        LayoutEntity layoutEntity = getLayoutEntity(layout.getId());
        if (layoutEntity != null) {
            // The stored counter replaces whatever the caller sent, so fillLayoutEntity cannot
            // move the counter backwards or forwards.
            layout.setLatestVersionNumber(layoutEntity.getLatestVersionNumber());
            fillLayoutEntity(layout, layoutEntity);
            LayoutVersionEntity layoutVersionEntity = addLayoutVersionEntity(layout, layoutEntity, accountId);
            layoutEntity.save();
            layoutVersionEntity.save();
            return convertToLayout(layoutEntity, layoutVersionEntity);
        } else {
            return null;
        }
    }

    @Override
    public Layout deleteLayout(int layoutId) throws Exception {
        LayoutEntity layoutEntity = getLayoutEntity(layoutId);
        if (layoutEntity != null) {
            return deleteLayout(layoutEntity);
        } else {
            return null;
        }
    }

    @Override
    public List<LayoutVersion> getLayoutVersions(int layoutId, int offset) {
        final ArrayList<LayoutVersion> layoutVersions = new ArrayList<>();
        // Returns a page of at most 10 versions, newest first. For example, offset 10 yields the
        // 11th to 20th newest.
        ao.stream(LayoutVersionEntity.class, Query.select("ID, VERSION_NUMBER, LAYOUT_ID, GROUPS, DATE, AUTHOR")
                .where("LAYOUT_ENTITY_ID = ?", layoutId).order("VERSION_NUMBER DESC").limit(10).offset(offset), new EntityStreamCallback<LayoutVersionEntity, Integer>() {
            @Override
            public void onRowRead(LayoutVersionEntity versionEntity) {
                layoutVersions.add(convertToLayoutVersion(versionEntity));
            }
        });
        return layoutVersions;
    }

    @Override
    public LayoutVersion getLayoutVersion(int layoutId, int layoutVersionId) {
        // The second argument is matched against VERSION_NUMBER, not against the version row's ID.
        LayoutVersionEntity layoutVersionEntity = getLayoutVersionEntity(layoutId, layoutVersionId);
        if (layoutVersionEntity != null) {
            return convertToLayoutVersion(layoutVersionEntity);
        } else {
            return null;
        }
    }

    @Override
    public LayoutVersion deleteLayoutVersion(int layoutId, int versionId) {
        // The version is found by layout ID and version number. The header's latest counter is not
        // changed when that version is deleted.
        LayoutVersionEntity layoutVersionEntity = getLayoutVersionEntity(layoutId, versionId);
        if (layoutVersionEntity != null) {
            return deleteLayoutVersion(layoutVersionEntity);
        } else {
            return null;
        }
    }
}
