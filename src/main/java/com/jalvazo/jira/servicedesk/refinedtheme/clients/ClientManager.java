/*
 * Builds a Client for a site key, portal id or category key, with the caller's admin flag, and a
 * JSDClient from login state.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.clients;

public interface ClientManager {
	/**
	 * Shared string constants, each equal to its own name.
	 */
	public final static String SITE = "SITE";
	public final static String SECTION = "SECTION";
	public final static String ITEM = "ITEM";

	public Client getClientForSite(String siteKey, boolean isAdmin);
	
	public Client getClientForPortal(int portalId, boolean isAdmin);
	
	public Client getClientForCategory(String categoryKey, boolean isAdmin);
	
	public JSDClient getJSDClient(boolean isUserLoggedIn);
}
