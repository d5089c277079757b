/*
 * Carries one row of the test runs list gadget: a test run, its field values and four string maps
 * of column values, which JAXB serializes straight from the fields. A caller builds it with the
 * full constructor and may then set the iteration progress, which that constructor leaves at its
 * default.
 */
package com.soldara.raven.gadget.testrunslist.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.TestRunBean;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType( XmlAccessType.FIELD )
@DoNotObfuscate
public class TestRunListGadgetBean {

    @XmlElement
    private TestRunBean testRunBean;

    @XmlElement
    private FieldValuesBean fieldValuesBean;

    /**
     * The maps start empty, so an instance made by the no-argument constructor serializes empty
     * maps rather than nothing; the full constructor and the setters replace them, even with null.
     */
    @XmlElement
    private Map<String, String> userColumns = new HashMap<>();

    @XmlElement
    private Map<String, String> testExecFields = new HashMap<>();

    @XmlElement
    private Map<String, String> testFields = new HashMap<>();

    @XmlElement
    private Map<String, String> testRunFields = new HashMap<>();

    /**
     * Defaults to ExecStatusBarBean.EMPTY; only setIterationsProgress changes it.
     */
    @XmlElement
    private ExecStatusBarBean iterationsProgress = ExecStatusBarBean.EMPTY;

    /**
     * JAXB needs this to create the instance before it fills the fields during unmarshalling.
     */
    public TestRunListGadgetBean() {
        // JAXB
    }

    /**
     * Stores each map reference as given, without copying, so later changes to a caller's map show
     * up in this bean.
     */
    public TestRunListGadgetBean(TestRunBean testRunBean,
                                 FieldValuesBean fieldValuesBean,
                                 final Map<String, String> userColumns,
                                 final Map<String, String> testExecFields,
                                 final Map<String, String> testFields,
                                 final Map<String, String> testRunFields) {
        this.testRunBean = testRunBean;
        this.fieldValuesBean = fieldValuesBean;
        this.userColumns = userColumns;
        this.testExecFields = testExecFields;
        this.testFields = testFields;
        this.testRunFields = testRunFields;
    }

    public Map<String, String> getUserColumns() {
        return userColumns;
    }

    public void setUserColumns(Map<String, String> userColumns) {
        this.userColumns = userColumns;
    }

    public Map<String, String> getTestExecFields() {
        return testExecFields;
    }

    public void setTestExecFields(Map<String, String> testExecFields) {
        this.testExecFields = testExecFields;
    }

    public Map<String, String> getTestFields() {
        return testFields;
    }

    public void setTestFields(Map<String, String> testFields) {
        this.testFields = testFields;
    }

    public Map<String, String> getTestRunFields() {
        return testRunFields;
    }

    public void setTestRunFields(Map<String, String> testRunFields) {
        this.testRunFields = testRunFields;
    }

    public FieldValuesBean getFieldValuesBean() {
        return fieldValuesBean;
    }

    public void setFieldValuesBean(FieldValuesBean fieldValuesBean) {
        this.fieldValuesBean = fieldValuesBean;
    }

    /**
     * testRunBean has no setter; apart from this constructor, only JAXB field access assigns it.
     */
    public TestRunBean getTestRunBean() {
        return testRunBean;
    }

    public ExecStatusBarBean getIterationsProgress() {
        return iterationsProgress;
    }

    public void setIterationsProgress(ExecStatusBarBean iterationsProgress) {
        this.iterationsProgress = iterationsProgress;
    }
}
