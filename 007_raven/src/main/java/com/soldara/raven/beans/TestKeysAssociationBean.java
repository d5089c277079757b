/*
 * Holds two string lists, target issue keys and test keys, that start empty and are filled through
 * the live lists the getters return; with no setters, JAXB fills the fields directly.
 */
package com.soldara.raven.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TestKeysAssociationBean {

	@XmlElement
	private final List<String> targetIssueKeys = new ArrayList<>();

	@XmlElement
	private final List<String> testKeys = new ArrayList<>();

	public List<String> getTargetIssueKeys() {
		return this.targetIssueKeys;
	}

	public List<String> getTestKeys() {
		return this.testKeys;
	}
}
