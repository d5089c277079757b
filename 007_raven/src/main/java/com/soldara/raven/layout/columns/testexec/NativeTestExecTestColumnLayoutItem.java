/*
 * Exposes one fixed column for a test execution's test list as an enum constant; its id is the
 * lowercased constant name (TEST_VERSION gives test_version), and its name and header text come
 * from the current user's Jira I18n helper.
 */
package com.soldara.raven.layout.columns.testexec;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public enum NativeTestExecTestColumnLayoutItem implements ColumnLayoutItem {
	TEST_VERSION("column-layout.test-version.name");

	private final String name;
	private final String label;
	private final boolean isSortable;

	NativeTestExecTestColumnLayoutItem(final String name) {
		this.name = name;
		// No header key is set, so getColumnHeaderLabel always falls back to the name key.
		this.label = null;
		this.isSortable = false;
	}

	@Override
	public String getId() {
		return name().toLowerCase();
	}

	@Override
	public String getName() {
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(this.name);
	}

	@Override
	public boolean isSortable() {
		return isSortable;
	}

	@Override
	public String getColumnHeaderLabel() {
		if (this.label != null) {
			return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(this.label);
		} else {
			return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(this.name);
		}
	}

}
