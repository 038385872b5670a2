/*
 * Describes one saved theme version for JSON output: its id, number, date, a formatted date,
 * author and comment. The only constructor builds it from a stored ThemeVersionEntity and formats
 * the date with Jira's date pattern.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.themes;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.jalvazo.jira.servicedesk.refinedtheme.dac.entities.ThemeVersionEntity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class ThemeVersion implements Serializable {
    @JsonProperty
    protected int id;

    @JsonProperty
    protected int version;

    @JsonProperty
    protected Date date;

    @JsonProperty
    protected String niceDate;

    @JsonProperty
    protected String author;

    @JsonProperty
    protected String comment;

    public ThemeVersion(ThemeVersionEntity themeVersionEntity, ApplicationProperties applicationProperties) {
        this.id = themeVersionEntity.getID();
        this.version = themeVersionEntity.getVersionNumber();
        this.author = themeVersionEntity.getAuthor();
        this.comment = themeVersionEntity.getComment();

        // A version with no stored date keeps both date and niceDate null.
        Date date = themeVersionEntity.getDate();
        if (date != null) {
            this.date = date;
            // The pattern is Jira's jira.lf.date.dmy property, or its default when unset. A new
            // SimpleDateFormat for each object avoids sharing that class, which is not
            // thread-safe.
            DateFormat df = new SimpleDateFormat(applicationProperties.getDefaultBackedString("jira.lf.date.dmy"));
            this.niceDate = df.format(date);
        }
    }
}
