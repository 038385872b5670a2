/*
 * Active Objects mapping for the setting table. It holds a global theming switch, a logo name, a
 * help-center name, custom CSS and custom top and bottom HTML, each text with a flag for whether
 * it is used. It also holds foreign keys to a theme, a help-center layout and a help-center theme.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.dac.entities;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

//setting table
@Preload
@Table("setting")
public interface SettingEntity extends Entity {
		
	/**
	 * The column default makes an insert that omits this value start with theming off.
	 */
	@NotNull
	@Default("false")
	@Accessor("THEMING_GLOBALLY_ACTIVATED")
	boolean isThemingGloballyActivated();
	void setThemingGloballyActivated(boolean globallyActivated);
	
	@StringLength(StringLength.UNLIMITED)
	String getLogoName();
	void setLogoName(String logoName);
	
	boolean isBundledThemesLoaded();
	void setBundledThemesLoaded(boolean loaded);
	
	@NotNull
    @Default("false")
	boolean isAnonymousAccess();
    
    @StringLength(StringLength.UNLIMITED)
    String getHelpCenterName();
    void setHelpCenterName(String helpCenterName);
    
	/**
	 * The CSS and HTML texts live in their own columns, so turning a flag off leaves the stored
	 * text in place.
	 */
	@NotNull
    @Default("false")
    boolean isUsingCustomCss();
	void setUsingCustomCss(boolean isUsingCustomCss);
    
    @StringLength(StringLength.UNLIMITED)
    String getCustomCss();
    void setCustomCss(String customCss);
    
	@NotNull
    @Default("false")
    boolean isUsingCustomHtml();
	void setUsingCustomHtml(boolean isUsingCustomHtml);    
    
    @StringLength(StringLength.UNLIMITED)
    String getCustomHtmlTop();
    void setCustomHtmlTop(String customHtmlTop);  

    @StringLength(StringLength.UNLIMITED)
    String getCustomHtmlBottom();
    void setCustomHtmlBottom(String customHtmlBottom); 
	
    ThemeEntity getThemeEntity();
	void setThemeEntity(ThemeEntity themeEntity);
	
    LayoutEntity getHelpCenterLayoutEntity();
	void setHelpCenterLayoutEntity(LayoutEntity helpCenterLayoutEntity);

    ThemeEntity getHelpCenterThemeEntity();
	void setHelpCenterThemeEntity(ThemeEntity helpCenterThemeEntity);
	

}
