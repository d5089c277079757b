package com.soldara.raven.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A TestExec status bar object used to present the testExec results to the front end.
 */
@XmlRootElement(name = "statusbar")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class ExecStatusBarBean {

	/**
	 * function injection used by toString, replaceable through setStringify
	 */
	private transient Function<ExecStatusBarBean, String> stringify = ExecStatusBarBean::stringify;

	/**
	 * Shared mutable instance. Its setters change the one object that every user of EMPTY sees.
	 */
	public static final ExecStatusBarBean EMPTY = new ExecStatusBarBean();

	@XmlElement(name = "count")
	private int count;

	@XmlElement(name = "statuses")
	private List<TestExecStatusBean> statuses;

	/**
	 * creates an empty status bar
	 */
	public ExecStatusBarBean() {
		this.count = 0;
		this.statuses = new ArrayList<>();
	}

	public ExecStatusBarBean(final int count, final List<TestExecStatusBean> statuses) {
		this.count = count;
		this.statuses = statuses;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(final int count) {
		this.count = count;
	}

	/**
	 * @return the statuses
	 */
	public List<TestExecStatusBean> getStatuses() {
		return statuses;
	}

	/**
	 * @param statuses the statuses to set
	 */
	public void setStatuses(final List<TestExecStatusBean> statuses) {
		this.statuses = statuses;
	}

	public void setStringify(final Function<ExecStatusBarBean, String> stringify) {
		this.stringify = stringify;
	}


	/**
	 * @return the statuses list text without the enclosing brackets
	 */
	private String stringify() {
		// Relies on List.toString wrapping its items in brackets. For example, "[a, b]" becomes
		// "a, b". A null statuses list throws a NullPointerException here.
		final String original = statuses.toString();
		return original.substring(1, original.length() - 1);
	}

	@Override
	public String toString() {
		return stringify.apply(this);
	}
}
