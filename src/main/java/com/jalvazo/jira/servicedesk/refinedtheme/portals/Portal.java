/*
 * Carries a service desk portal's ids plus its resolved theme and two layouts as a
 * Jackson-serializable object. Both entity constructors copy the scalar ids from a PortalEntity.
 * The first resolves the theme and layouts through the entity's own relations; the second takes
 * entities the caller has already fetched, together with their version entities. The no-argument
 * constructor and the setters let the object be filled field by field instead. No constructor sets
 * the name or the theming flag, so they stay null and false until a setter runs.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.portals;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.LayoutVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.PortalEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeVersionEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.layouts.Layout;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

import org.codehaus.jackson.annotate.JsonProperty;

public class Portal {
    @JsonProperty
    private int entityId;
    
    @JsonProperty
    private int serviceDeskId;

    @JsonProperty
    private int portalId;
    
    @JsonProperty
    private int themeId;
    
    @JsonProperty
    private Theme theme;
    
    @JsonProperty
    private int portalLayoutId;
    
    @JsonProperty
    private int requestLayoutId;
    
    @JsonProperty
    private String name;

    @JsonProperty
    private boolean isThemingActivated;

    /**
     * These hold built Layout objects, while portalLayoutId and requestLayoutId above keep the raw
     * ids; a constructor can leave a layout null even when its id is non-zero.
     */
    private Layout portalLayout;
    private Layout requestLayout;
    
    /**
     * A zero id skips the lookup entirely, so with themeId 0 getTheme returns null. A non-zero id
     * whose related entity comes back null also leaves the field null rather than failing. Each
     * Theme and Layout built here gets a null version entity.
     */
    public Portal(PortalEntity portalEntity, ApplicationProperties applicationProperties) {
        entityId = portalEntity.getID();
        serviceDeskId = portalEntity.getServiceDeskId();
        portalId = portalEntity.getPortalId();
        themeId = portalEntity.getThemeId();
        portalLayoutId = portalEntity.getPortalLayoutId();
        requestLayoutId = portalEntity.getRequestLayoutId();
        
        if(themeId != 0) {
            ThemeEntity themeEntity = portalEntity.getThemeEntity();
            if(themeEntity != null) {
                theme = new Theme(themeEntity, null, applicationProperties);
            }
        }
        
        if(portalLayoutId != 0) {
            LayoutEntity layoutEntity = portalEntity.getPortalLayoutEntity();
            if(layoutEntity != null) {
                portalLayout = new Layout(layoutEntity, null);        
            }
        }
        
        if(requestLayoutId != 0) {
            LayoutEntity layoutEntity = portalEntity.getRequestLayoutEntity();
            if(layoutEntity != null) {
                requestLayout = new Layout(layoutEntity, null);
            }
        }
    }

    /**
     * Unlike the first constructor, this one does not consult the ids. Each object is built
     * whenever its entity argument is non-null, and its version entity, which may itself be null,
     * is passed on. A portal with requestLayoutId 7 but a null requestLayoutEntity therefore ends
     * up with requestLayout null.
     */
    public Portal(PortalEntity portalEntity, ThemeEntity themeEntity, ThemeVersionEntity themeVersionEntity, LayoutEntity portalLayoutEntity,
                  LayoutVersionEntity portalLayoutVersionEntity, LayoutEntity requestLayoutEntity, LayoutVersionEntity requestLayoutVersionEntity,
                  ApplicationProperties applicationProperties) {
        entityId = portalEntity.getID();
        serviceDeskId = portalEntity.getServiceDeskId();
        portalId = portalEntity.getPortalId();
        themeId = portalEntity.getThemeId();
        portalLayoutId = portalEntity.getPortalLayoutId();
        requestLayoutId = portalEntity.getRequestLayoutId();

        if(themeEntity != null) {
            theme = new Theme(themeEntity, themeVersionEntity, applicationProperties);
        }

        if(portalLayoutEntity != null) {
            portalLayout = new Layout(portalLayoutEntity, portalLayoutVersionEntity);
        }

        if (requestLayoutEntity != null) {
            requestLayout = new Layout(requestLayoutEntity, requestLayoutVersionEntity);
        }
    }

    /**
     * Leaves every id at 0 and every reference null; Jackson uses such a constructor to create the
     * object before filling the annotated fields.
     */
    public Portal() {
        
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }
    
    public int getServiceDeskId() {
        return serviceDeskId;
    }

    public void setServiceDeskId(int serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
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
    
    public int getPortalLayoutId() {
        return portalLayoutId;
    }

    public void setPortalLayoutId(int portalLayoutId) {
        this.portalLayoutId = portalLayoutId;
    }
    
    public Layout getPortalLayout() {
        return portalLayout;
    }

    public void setPortalLayout(Layout portalLayout) {
        this.portalLayout = portalLayout;
    }
    
    public int getRequestLayoutId() {
        return requestLayoutId;
    }

    public void setRequestLayoutId(int requestLayoutId) {
        this.requestLayoutId = requestLayoutId;
    }

    public Layout getRequestLayout() {
        return requestLayout;
    }

    public void setRequestLayout(Layout requestLayout) {
        this.requestLayout = requestLayout;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPortalId() {
        return portalId;
    }

    public void setPortalId(int portalId) {
        this.portalId = portalId;
    }

    public boolean getIsThemingActivated() {
        return isThemingActivated;
    }

    public void setIsThemingActivated(boolean isThemingActivated) {
        this.isThemingActivated = isThemingActivated;
    }
}
