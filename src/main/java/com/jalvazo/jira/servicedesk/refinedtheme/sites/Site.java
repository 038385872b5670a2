/*
 * Carries one site as a JSON-mapped bean, built either empty for Jackson or from a SiteEntity with
 * its linked theme, header and footer layouts and view permission. The layouts are reduced to ids,
 * while the theme and permission are wrapped in their own model objects. DefaultSiteManager uses
 * these ids and the permission to find what to delete along with a site.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.sites;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.RefinedPermissionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.SiteEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.permissions.RefinedPermission;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

import org.codehaus.jackson.annotate.JsonProperty;

public class Site {   
    @JsonProperty
    public int id;

    @JsonProperty
    public String key;

    @JsonProperty
    public String name;

    @JsonProperty
    private String logoName;

    /**
     * This is 0 when the site has no layout, and DefaultSiteManager treats 0 as nothing to delete.
     */
    @JsonProperty
    public int layoutId;

    @JsonProperty
    public int footerLayoutId;

    /**
     * Set together with theme from the same entity, so after the entity constructor both are
     * either empty (0 and null) or both present.
     */
    @JsonProperty
    public int themeId;

    @JsonProperty
    public Theme theme;

    @JsonProperty
    public boolean defaultSite;

    @JsonProperty
	public boolean siteSwitcher;
	
	@JsonProperty
	public RefinedPermission viewPermission;

	/**
	 * This can be set only through setPosition and is not copied from the entity, so a site built
	 * from an entity has position 0 while still sending the field in JSON.
	 */
	@JsonProperty
	public int position;

    public Site() {
        // Empty constructor to support Json Parsing
    }

    /**
     * Each linked entity is optional, so a missing theme, layout, footer layout or permission
     * leaves the matching field at 0 or null instead of failing. siteEntity itself must not be
     * null.
     */
    public Site(SiteEntity siteEntity, ApplicationProperties applicationProperties) {
        final ThemeEntity themeEntity = siteEntity.getThemeEntity();

        if (themeEntity != null) {
            setThemeId(themeEntity.getID());
            setTheme(new Theme(themeEntity, null, applicationProperties));
        }

        final LayoutEntity layoutEntity = siteEntity.getLayoutEntity();

        if (layoutEntity != null) {
            setLayoutId(layoutEntity.getID());
        }
        
        final LayoutEntity footerLayoutEntity = siteEntity.getFooterLayoutEntity();

        if (footerLayoutEntity != null) {
            setFooterLayoutId(footerLayoutEntity.getID());
        }

        final RefinedPermissionEntity viewPermissionEntity = siteEntity.getViewPermissionEntity();

        if (viewPermissionEntity != null) {
            // A new RefinedPermission wraps the entity, so each Site built this way holds its own
            // permission object.
            setViewPermission(new RefinedPermission(viewPermissionEntity));
        }

        // The plain fields are copied after the linked records, and the order doesn't matter
        // because no step reads another's result.
        setId(siteEntity.getID());
        setKey(siteEntity.getKey());
        setName(siteEntity.getName());
        setLogoName(siteEntity.getLogoName());
        setDefaultSite(siteEntity.getDefaultSite());
        setSiteSwitcher(siteEntity.getSiteSwitcher());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoName() {
        return logoName;
    }

    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }    

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getFooterLayoutId() {
        return footerLayoutId;
    }

    public void setFooterLayoutId(int footerLayoutId) {
        this.footerLayoutId = footerLayoutId;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public boolean getDefaultSite() {
        return defaultSite;
    }

    public void setDefaultSite(boolean defaultSite) {
        this.defaultSite = defaultSite;
    }

    public boolean getSiteSwitcher() {
        return siteSwitcher;
    }

    public void setSiteSwitcher(boolean siteSwitcher) {
        this.siteSwitcher = siteSwitcher;
	}
	
	public RefinedPermission getViewPermission() {
		return viewPermission;
	}

	public void setViewPermission(RefinedPermission permission) {
		this.viewPermission = permission;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
