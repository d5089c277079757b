/*
 * Result returned after tests are added to a Test Plan, serialized as the XML element "result":
 * the number of tests, the plan's status bar and any error messages. Field access means JAXB reads
 * the fields directly, not the getters.
 */
package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanAddResultBean {

	@XmlElement(name = "tests")
	private int tests;
	@XmlElement(name = "statusBar")
	private ExecStatusBarBean statusBar;
	@XmlElement(name = "errors")
	private List<String> errors;
	
	/**
	 * JAXB needs this no-argument constructor; it leaves statusBar and errors null.
	 */
	private TestPlanAddResultBean() {
		this.tests = 0;
	}
	
	public TestPlanAddResultBean(final int tests, final ExecStatusBarBean statusBar, final List<String> errors) {
		this.tests = tests;
		this.statusBar = statusBar;
		// Copies the list, so later changes to the caller's list don't reach the bean; a null list
		// throws here. setErrors, by contrast, stores the given list as is.
		this.errors = new ArrayList<>(errors);
	} 
	
	public int getTests() { return this.tests; }
	public void setTests(final int tests) { this.tests = tests; }
	
	public ExecStatusBarBean getStatusBar() { return this.statusBar; }
	public void setStatusBar(final ExecStatusBarBean statusBar) { this.statusBar = statusBar; }
	
	public List<String> getErrors() { return this.errors; }
	public void setErrors(final List<String> errors) { this.errors = errors; }
}
