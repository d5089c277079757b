/*
 * Extends the template store's own template entity with three local facts: whether the template is
 * installed, the ID of the installed copy, and the platforms it supports. All other values go
 * straight to the parent constructor. The three added fields stay mutable through setters so that
 * install state can be filled in after construction.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.xporter.store.services.rest.entities.CategoryBean;
import com.soldara.xporter.store.services.rest.entities.PlatformBean;
import com.soldara.xporter.store.services.rest.entities.ScopesBean;
import com.soldara.xporter.store.services.rest.entities.TemplateFileBean;
import com.soldara.xporter.store.services.rest.entities.TemplateThumbnailBean;
import com.soldara.xporter.store.services.rest.entities.VendorBean;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@DoNotObfuscate
public class TemplateStoreBean extends com.soldara.xporter.store.services.rest.entities.TemplateBean
{
    @XmlElement
	private boolean isInstalled;

    @XmlElement
    private long templateInstalledID;

    /**
     * JAXB writes the list inside a platforms wrapper element, with one category element per
     * entry.
     */
    @XmlElementWrapper(name = "platforms")
    @XmlElement(name = "category")
    private List<PlatformBean> platforms;

    public TemplateStoreBean(Long id, String name, VendorBean vendor, String description, String summary, String url,
        BigDecimal price, String license, String author, String website, Boolean featured, List<TemplateFileBean> files,
        List<TemplateThumbnailBean> thumbnails, Long downloads, Double rating, Long reviews,
        List<CategoryBean> categories, List<ScopesBean> scopes, boolean isInstalled, List<PlatformBean> platforms)
    {
        super(id, name, vendor, description, summary, url, price, license, author, website, featured, files, thumbnails,
            downloads, rating, reviews, categories, scopes);

		// Keeps the caller's list itself, not a copy. The bean then starts as not installed with
		// installed ID 0, and setInstalled and setTemplateInstalledID are how an installation gets
		// recorded.
		this.platforms = platforms;
        this.isInstalled = false;
        this.templateInstalledID = 0;
    }

    public boolean getInstalled() { return this.isInstalled; }

    public void setInstalled(boolean isInstalled) { this.isInstalled = isInstalled; }

    public long getTemplateInstalledID() { return this.templateInstalledID; }

    public void setTemplateInstalledID(long templateInstalledID) { this.templateInstalledID = templateInstalledID; }

	public List<PlatformBean> getPlatforms() { return this.platforms; }

	public void setPlatforms(List<PlatformBean> platforms) { this.platforms = platforms; }
}
