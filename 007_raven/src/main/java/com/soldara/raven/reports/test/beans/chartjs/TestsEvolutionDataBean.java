/*
 * Describes one chart series: a label, a fill flag, background and border color strings, a list of
 * integer counts serialized as data, a dash pattern and a point radius. JAXB reads the fields
 * directly, so element names come from the annotations and not from the getters. An instance is
 * built either empty and then filled, or all at once through the full constructor.
 */
package com.soldara.raven.reports.test.beans.chartjs;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestsEvolutionDataBean {

    @XmlElement(name = "label")
    private String label;

    @XmlElement(name = "fill")
    private boolean fill;

    @XmlElement(name = "backgroundColor")
    private String backgroundColor;

    @XmlElement(name = "borderColor")
    private String borderColor;

    /**
     * Serialized under the element name data, not under the field name.
     */
    @XmlElement(name = "data")
    private List<Integer> dailyStatusCount;

    @XmlElement(name = "borderDash")
    private List<Integer> borderDash;

    /**
     * A boxed Integer so it can stay null; by default JAXB leaves a null element out of the
     * output.
     */
    @XmlElement(name = "pointRadius")
    private Integer pointRadius;

    /**
     * Starts with two empty lists, because neither list has a setter and callers can only add
     * counts and dash lengths through the getters. The label and colors stay null and fill is
     * false.
     */
    public TestsEvolutionDataBean() {
        this.dailyStatusCount = new ArrayList<>();
        this.borderDash = new ArrayList<>();
    }

    /**
     * Stores the lists as given, without copying, so later changes the caller makes to them show
     * in this bean. A null list stays null, and the getter then returns null.
     */
    public TestsEvolutionDataBean(String label, boolean fill, String backgroundColor, String borderColor, List<Integer> dailyStatusCount, List<Integer> borderDash, Integer pointRadius) {
        this.label = label;
        this.fill = fill;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.dailyStatusCount = dailyStatusCount;
        this.borderDash = borderDash;
        this.pointRadius = pointRadius;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isFill() {
        return fill;
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public List<Integer> getDailyStatusCount() {
        return dailyStatusCount;
    }

    public List<Integer> getBorderDash() {
        return borderDash;
    }

    public Integer getPointRadius() {
        return pointRadius;
    }

    public void setPointRadius(Integer pointRadius) {
        this.pointRadius = pointRadius;
    }
}
