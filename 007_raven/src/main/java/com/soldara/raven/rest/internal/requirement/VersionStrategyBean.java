/*
 * Carries version lists for output: the suggested and full lists given to the constructor, plus
 * released and unreleased lists derived from the full list during construction. Archived versions
 * are left out of both derived lists. Released versions are returned in reverse of the input
 * order, and unreleased ones keep the input order.
 */
package com.soldara.raven.rest.internal.requirement;

import com.soldara.raven.beans.VersionBean;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionStrategyBean {

    @XmlElement
    private List<VersionBean> suggestedVersions;
    @XmlElement
    private List<VersionBean> allVersions;
    @XmlElement
    private List<VersionBean> unreleasedVersions;
    @XmlElement
    private List<VersionBean> releasedVersions;


    /**
     * allVersions must be assigned before the two selectors run, because both read it. Calling the
     * setters later does not recompute the derived lists.
     */
    public VersionStrategyBean(List<VersionBean> suggestedVersions, List<VersionBean> allVersions) {
        this.suggestedVersions = suggestedVersions;
        this.allVersions = allVersions;
        this.releasedVersions = selectReleasedVersions();
        this.unreleasedVersions = selectUnreleasedVersions();
    }

    public List<VersionBean> getSuggestedVersions() {
        return suggestedVersions;
    }

    public void setSuggestedVersions(List<VersionBean> suggestedVersions) {
        this.suggestedVersions = suggestedVersions;
    }

    public List<VersionBean> getAllVersions() {
        return allVersions;
    }

    public void setAllVersions(List<VersionBean> allVersions) {
        this.allVersions = allVersions;
    }

    /**
     * For example, non-archived input [1.0 released, 1.1 released, 2.0 unreleased] gives [1.1,
     * 1.0].
     */
    private List<VersionBean> selectReleasedVersions() {

        List<VersionBean> leftVersions = allVersions.stream()
                .filter(version -> !version.isArchived())
                .filter(VersionBean::isReleased)
                .collect(Collectors.toList());
        Collections.reverse(leftVersions);
        return leftVersions;
    }

    /**
     * Keeps the input order, so the example above gives [2.0].
     */
    private List<VersionBean> selectUnreleasedVersions(){

       return allVersions.stream()
               .filter(version -> !version.isArchived())
               .filter(version -> !version.isReleased())
               .collect(Collectors.toList());
    }

    public void setUnreleasedVersions(List<VersionBean> unreleasedVersions) {
        this.unreleasedVersions = unreleasedVersions;
    }

    public void setReleasedVersions(List<VersionBean> releasedVersions) {
        this.releasedVersions = releasedVersions;
    }

    public List<VersionBean> getUnreleasedVersions() {
        return unreleasedVersions;
    }

    public List<VersionBean> getReleasedVersions() {
        return releasedVersions;
    }
}
