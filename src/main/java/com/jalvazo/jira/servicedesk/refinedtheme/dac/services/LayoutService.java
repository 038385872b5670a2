/*
 * Declares layout storage with version history: listing, ID lookup, adding and saving with an
 * author, paged version listing, and lookup and deletion of single versions. Every call runs in an
 * Active Objects transaction.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.Layout;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.LayoutVersion;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Transactional
public interface LayoutService {
    /**
     * Marked never to return null; an empty list stands for no layouts.
     */
    @NotNull
    List<Layout> getLayouts();

    Layout getLayout(int id);

    Layout addLayout(Layout layout, String author);

    Layout saveLayout(Layout layout, String author);

    Layout deleteLayout(int id) throws Exception;

    List<LayoutVersion> getLayoutVersions(int id, int start);

    LayoutVersion getLayoutVersion(int id, int versionNumber);

    LayoutVersion deleteLayoutVersion(int id, int versionNumber);

}
