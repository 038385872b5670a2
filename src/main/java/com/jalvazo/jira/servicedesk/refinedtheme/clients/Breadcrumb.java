/*
 * Breadcrumb entry for JSON output, copying a Structure's name, type, data id, key and theme.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.clients;

import com.jalvazo.jira.servicedesk.refinedtheme.structures.Structure;
import com.jalvazo.jira.servicedesk.refinedtheme.themes.Theme;

import org.codehaus.jackson.annotate.JsonProperty;

public class Breadcrumb {
	@JsonProperty
	private String name;

	@JsonProperty
	private String type;

	@JsonProperty
	private int dataId;

	@JsonProperty
	private Theme theme;

	@JsonProperty
	private String key;
	
	public Breadcrumb() { }
	
	public Breadcrumb(Structure structure) {
		this.name = structure.getName();
		this.type = structure.getType();
		this.dataId = structure.getDataId();
		this.key = structure.getKey();
		this.theme = structure.getTheme();
	}

	/**
	 * Returns 0 when there is no theme, so callers can compare ids without checking for null.
	 */
	public int getThemeId() {
		if (theme != null)
			return theme.getId();
		else
			return 0;
	}

	public int getDataId() {
		return dataId;
	}
}
