/*
 * Plain mutable holder that pairs an integer id and total with open and closed defect counts and a
 * link string. The constructor sets all five values and each one can be replaced later through its
 * setter.
 */
package com.soldara.raven.reports.testruns.beans;

public class TestRunRecord {

	private int id;
	/**
	 * The defect counts are boxed Long values, so they stay null when null is passed in, while id
	 * and total are primitives that cannot be null.
	 */
	private Long openDefects;
	private Long closedDefects;
	private String link;
	private int total;
	
	public TestRunRecord(int id, Long openDefects, Long closedDefects, String link, int total) {
		this.id = id;
		this.openDefects = openDefects;
		this.closedDefects = closedDefects;
		this.link = link;
		this.total = total;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Long getOpenDefects() {
		return openDefects;
	}
	public void setOpenDefects(Long openDefects) {
		this.openDefects = openDefects;
	}
	public Long getClosedDefects() {
		return closedDefects;
	}
	public void setClosedDefects(Long closedDefects) {
		this.closedDefects = closedDefects;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
	
	
	
	
}
