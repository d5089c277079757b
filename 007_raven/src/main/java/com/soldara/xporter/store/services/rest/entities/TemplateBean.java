package com.soldara.xporter.store.services.rest.entities;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * A template offered by the template store: its description, vendor, price, files and the scopes
 * it is made for.
 */
public class TemplateBean
{
    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private VendorBean vendor;

    @XmlElement
    private String description;

    @XmlElement
    private String summary;

    @XmlElement
    private String url;

    /**
     * BigDecimal keeps the price exact, without the rounding a double would bring.
     */
    @XmlElement
    private BigDecimal price;

    @XmlElement
    private String license;

    @XmlElement
    private String author;

    @XmlElement
    private String website;

    /**
     * A Boolean, so a missing flag is null rather than false.
     */
    @XmlElement
    private Boolean featured;

    @XmlElement
    private List<TemplateFileBean> files;

    @XmlElement
    private List<TemplateThumbnailBean> thumbnails;

    @XmlElement
    private Long downloads;

    @XmlElement
    private Double rating;

    @XmlElement
    private Long reviews;

    @XmlElement
    private List<CategoryBean> categories;

    @XmlElement
    private List<ScopesBean> scopes;

    /**
     * The arguments must come in this exact order. The lists are stored as given, so later changes
     * to them show in the bean.
     */
    public TemplateBean(Long id, String name, VendorBean vendor, String description, String summary, String url,
        BigDecimal price, String license, String author, String website, Boolean featured, List<TemplateFileBean> files,
        List<TemplateThumbnailBean> thumbnails, Long downloads, Double rating, Long reviews,
        List<CategoryBean> categories, List<ScopesBean> scopes)
    {
        this.id = id;
        this.name = name;
        this.vendor = vendor;
        this.description = description;
        this.summary = summary;
        this.url = url;
        this.price = price;
        this.license = license;
        this.author = author;
        this.website = website;
        this.featured = featured;
        this.files = files;
        this.thumbnails = thumbnails;
        this.downloads = downloads;
        this.rating = rating;
        this.reviews = reviews;
        this.categories = categories;
        this.scopes = scopes;
    }

    /**
     * Only these fields can be read from Java; the others exist only in the serialized form.
     */
    public Long getId() { return this.id; }

    public String getName() { return this.name; }

    public String getDescription() { return this.description; }

    public List<TemplateFileBean> getFiles() { return this.files; }

    public List<CategoryBean> getCategories() { return this.categories; }

    public List<ScopesBean> getScopes() { return this.scopes; }
}
