package com.soldara.raven.requirement;

/**
 * Represent the requirement status, Also define the precedence between statuses and other characteristics.
 * <p>
 * NOK status is the most important status in red color
 * UNKNOWN status is next important status in grey color
 * NOTRUN in yellow color
 * OK in green color
 * UNCOVERED in blue color
 */

public enum RequirementStatus {
	/**
	 * The declaration order defines the precedence used by {@link #and(RequirementStatus)}
	 */
	OK("OK", 0, "#95C160"),
	/**
	 * The order values (3, 2, 1, 4) do not follow declaration order. and() uses ordinal(), so the
	 * order field has no effect on precedence.
	 */
	NOTRUN("Not Run", 3, "#F1E069"),
	UNKNOWN("Unknown", 2, "#9AA1A8"),
	NOK("NOK", 1, "#D45D52"),
	UNCOVERED("Uncovered", 4, "#3671A3");

	private final String label;
	private final int order;
	private final String color;

	RequirementStatus(String label, int order, String color) {
		this.label = label;
		this.order = order;
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public int getOrder() {
		return order;
	}

	public String getColor() {
		return color;
	}

	/**
	 * Returns null for an unknown label. Matching is exact and case sensitive.
	 */
	public static RequirementStatus valueByLabel(String label) {
		for (RequirementStatus status : values()) {
			if (status.getLabel().equals(label))
				return status;
		}
		return null;
	}

	/**
	 * Returns null for an unknown name instead of throwing, unlike valueOf.
	 */
	public static RequirementStatus valueByName(String name) {
		for (RequirementStatus status : values()) {
			if (status.name().equals(name))
				return status;
		}
		return null;
	}

	/**
	 * UNCOVERED is neutral, and otherwise the later-declared status wins: OK < NOTRUN < UNKNOWN <
	 * NOK. For example, OK.and(NOK) is NOK, NOTRUN.and(UNKNOWN) is UNKNOWN, and NOK.and(UNCOVERED)
	 * is NOK.
	 */
	public RequirementStatus and(RequirementStatus newRequirementStatus) {
		if (newRequirementStatus == UNCOVERED) {
			return this;
		} else if (this == UNCOVERED) {
			return newRequirementStatus;
		} else {
			if (this.ordinal() > newRequirementStatus.ordinal()) {
				return this;
			} else {
				return newRequirementStatus;
			}
		}
	}
}
