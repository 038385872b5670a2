/*
 * Builds a theme's JSON view from its stored entity and one version entity, using the entity's
 * latest version when none is passed. The constructor copies id, name, icon and system type, then
 * takes version, features, comment, date and author from the version entity only when they are
 * present. It parses the features JSON and last rewrites each image option's URL to the theme's
 * image servlet path, which needs the id to be set first. The no-argument constructor and setters
 * serve Jackson, which ignores unknown JSON properties.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.JiraUrlCodec;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeEntity;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeVersionEntity;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Theme implements Serializable {
	@JsonProperty
	protected int id;
	@JsonProperty
	protected String name;
	@JsonProperty
	protected int version;
	@JsonProperty
	protected String icon;
	@JsonProperty
	protected List<Feature> features;
	@JsonProperty
	protected String author;
	@JsonProperty
	protected Date date;
	/**
	 * The date formatted with the jira.lf.date.dmy pattern; it is set only when date is set.
	 */
	@JsonProperty
	protected String niceDate;
	@JsonProperty
	protected String systemType;
	@JsonProperty
	protected String comment;
	/**
	 * active and canEdit are not filled by the entity constructor and stay null and false until
	 * their setters run.
	 */
	@JsonProperty
	protected List<ActiveThemeData> active;

	@JsonProperty
	protected boolean canEdit;

	public Theme(ThemeEntity themeEntity, ThemeVersionEntity themeVersionEntity, ApplicationProperties applicationProperties) {
		this.id = themeEntity.getID();
		this.name = themeEntity.getName();
		this.icon = themeEntity.getIcon();
		this.systemType = themeEntity.getSystemType();

		// If the latest version cannot be found either, all version-derived fields keep their
		// defaults.
		if (themeVersionEntity == null) {
			themeVersionEntity = getLatestThemeVersion(themeEntity);
		}
		if (themeVersionEntity != null) {
			int version = themeVersionEntity.getVersionNumber();
			if (version != 0) {
				this.version = version;
			}

			// Null or unparseable JSON leaves features null, and the image rewrite below then
			// stops at once without changes.
			List<Feature> features = convertStringToFeatures(themeVersionEntity.getFeatures());
			if (features != null) {
				this.features = features;
			}

			String comment = themeVersionEntity.getComment();
			if (comment != null) {
				this.comment = comment;
			}

			Date date = themeVersionEntity.getDate();
			if (date != null) {
				this.date = date;
				// A new SimpleDateFormat is made per call because that class is not thread-safe to
				// share.
				DateFormat df = new SimpleDateFormat(applicationProperties.getDefaultBackedString("jira.lf.date.dmy"));
				this.niceDate = df.format(date);
			}

			String author = themeVersionEntity.getAuthor();
			if (author != null) {
				this.author = themeVersionEntity.getAuthor();
			}

			//image URL transformation
			imageURLtransformation();
		}
	}

	public Theme() {
	}

	/**
	 * Finds every Tnt whose value map has variant "image" and sets its image map's url to
	 * jira.baseurl + /plugins/servlet/desk/resource/themes/<id>/images/<URL-encoded imageName>.
	 * Example: id 5 and stored url logo.png give
	 * <baseurl>/plugins/servlet/desk/resource/themes/5/images/logo.png.
	 */
	private void imageURLtransformation()
	{
		//loop through all nested arrays and objects to get to the hashmap for image
		try {
			for(Feature feature : this.features)
			{
				for(Option option : feature.getOptions())
				{
					for(Section section : option.getSections())
					{
						for(Tnt tnt : section.getTnts())
						{
							HashMap hash = (HashMap) tnt.getValue();
							if(hash.get("variant") != null && hash.get("variant").equals("image"))
							{
								HashMap ihash = (HashMap) hash.get("image");
								// The first time, the stored url becomes imageName, so a map that
								// already carries imageName is rebuilt from that name rather than
								// from its rewritten url.
								if(ihash.get("imageName") == null)
								{
									ihash.put("imageName", ihash.get("url"));
								}
								ihash.put("url",
										ComponentAccessor.getApplicationProperties().getString("jira.baseurl")
												+ "/plugins/servlet/desk/resource/themes/"
												+ getId()
												+ "/images/"
												+ JiraUrlCodec.encode((String)ihash.get("imageName")));
							}
						}
					}
				}
			}
		}catch(Exception e)
		{

		}
	}

	/**
	 * Picks the version entity whose number equals the entity's latest version number. It returns
	 * null when none matches or the array is null, and prints a stack trace in the latter case.
	 */
	private ThemeVersionEntity getLatestThemeVersion(final ThemeEntity themeEntity) {
		ThemeVersionEntity[] themeVersionEntities = themeEntity.getThemeVersionEntities();
		if (themeVersionEntities != null) {
			try {
				final int latestVersion = themeEntity.getLatestVersionNumber();
				return Iterables.find(Arrays.asList(themeVersionEntities), new Predicate<ThemeVersionEntity>() {
                    @Override
                    public boolean apply(ThemeVersionEntity input) {
                        return input.getVersionNumber() == latestVersion;
                    }
                });
			} catch (NoSuchElementException e) {
			}
		}
		else {
			Exception exception = new Exception("Theme with ID " + themeEntity.getID() + " has no related ThemeVersionEntities!");
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the JSON array text into Features with a fresh ObjectMapper; null input, or an
	 * IOException whose trace is printed, yields null.
	 */
	private List<Feature> convertStringToFeatures(String features) {
		if (features != null) {
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				return objectMapper.readValue(features, new TypeReference<List<Feature>>() {
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersionNumber() {
		return version;
	}

	public void setVersionNumber(int versionNumber) {
		this.version = versionNumber;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<Feature> getFeatures() {
		return features;
	}

	public void setFeatures(List<Feature> features) {
		this.features = features;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getNiceDate() {
		return niceDate;
	}

	public void setNiceDate(String niceDate) {
		this.niceDate = niceDate;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<ActiveThemeData> getActive() {
		return active;
	}

	public void setActive(List<ActiveThemeData> active) {
		this.active = active;
	}

	public boolean getCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
}
