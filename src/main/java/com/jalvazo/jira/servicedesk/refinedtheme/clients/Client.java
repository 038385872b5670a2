/*
 * Holds the values a client page is given as JSON: the theme, logo, admin and license flags,
 * whether theming is on globally, category, portal and site info, themed portals and breadcrumbs.
 * Each field has only a getter and a setter, with no logic or checks. Whoever builds a Client
 * fills it, and any field it does not set stays null or false in the output.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.clients;

import com.jalvazo.jira.servicedesk.refinedtheme.portals.Portal;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Client {
	@JsonProperty
	private Theme theme;

	/**
	 * The getIsAdmin and setIsAdmin names give Jackson the same property name as this field,
	 * isAdmin, so the flag is not written twice under different keys.
	 */
	@JsonProperty
	private boolean isAdmin;

	@JsonProperty
	private String logo;

	/**
	 * Read through isThemingGloballyActivated, the usual boolean getter form, which maps to the
	 * same property as the field name.
	 */
	@JsonProperty
	private boolean themingGloballyActivated;
	
	@JsonProperty
	private boolean isLicenseValid;

	@JsonProperty
	private boolean isEvaluationLicense;

	@JsonProperty
	private CategoryInfo category;

	@JsonProperty
	private PortalInfo portal;

	/**
	 * A list of full Portal objects, unlike the single portal field, which uses PortalInfo.
	 */
	@JsonProperty
	private List<Portal> themedPortals;

	@JsonProperty
	private List<Breadcrumb> breadcrumbs;

	@JsonProperty
	private SiteInfo site;

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	public boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public boolean isThemingGloballyActivated() {
		return themingGloballyActivated;
	}

	public void setThemingGloballyActivated(boolean themingGloballyActivated) {
		this.themingGloballyActivated = themingGloballyActivated;
	}
	
	public boolean getIsLicenseValid() {
		return isLicenseValid;
	}

	public void setIsLicenseValid(boolean isLicenseValid) {
		this.isLicenseValid = isLicenseValid;
	}

	public boolean getIsEvaluationLicense() {
		return isEvaluationLicense;
	}

	public void setIsEvaluationLicense(boolean isEvaluationLicense) {
		this.isEvaluationLicense = isEvaluationLicense;
	}

	public CategoryInfo getCategory() {
		return category;
	}

	public void setCategory(CategoryInfo category) {
		this.category = category;
	}

	public PortalInfo getPortal() {
		return portal;
	}

	public void setPortal(PortalInfo portal) {
		this.portal = portal;
	}

	public List<Portal> getThemedPortals() {
		return themedPortals;
	}

	public void setThemedPortals(List<Portal> themedPortals) {
		this.themedPortals = themedPortals;
	}

	public List<Breadcrumb> getBreadcrumbs() {
		return breadcrumbs;
	}

	public void setBreadcrumbs(List<Breadcrumb> breadcrumbs) {
		this.breadcrumbs = breadcrumbs;
	}

	public SiteInfo getSite() {
		return site;
	}

	public void setSite(SiteInfo site) {
		this.site = site;
	}
}
