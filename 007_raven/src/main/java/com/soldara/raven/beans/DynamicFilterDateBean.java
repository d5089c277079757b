/*
 * Describes one date filter condition and turns it into concrete dates on request. The condition
 * is a relative "within the last" or "more than" duration, a pair of absolute dates, or a pair of
 * relative offsets. Each static factory rejects blank input and fills exactly one of the four
 * fields, leaving the others null, so only the matching getter can yield a value and the rest
 * return empty. Relative durations are parsed into seconds by Atlassian's DateUtils and added to
 * the current time when the getter runs, so repeated calls drift with the clock. Unparseable input
 * yields an empty Optional, not an exception.
 */
package com.soldara.raven.beans;

import com.atlassian.core.util.DateUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.soldara.raven.util.NumberUtils;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicFilterDateBean {
	private static final Logger logger = LoggerFactory.getLogger(DynamicFilterDateBean.class);

	private String withinTheLast;
	private String moreThan;
	private Pair<String, String> dateBetween;
	private Pair<String, String> inRange;

	private DynamicFilterDateBean() {}

	public static DynamicFilterDateBean withinTheLast(final String withinTheLast) {
		if (StringUtils.isBlank(withinTheLast)) {
			throw new IllegalArgumentException("withinTheLast can't be empty!");
		}
		final DynamicFilterDateBean bean =  new DynamicFilterDateBean();
		// Only the single relative forms are trimmed here. The pair forms keep their raw strings,
		// and parseDurationOffsetSeconds trims again in any case.
		bean.withinTheLast = withinTheLast.trim();
		return bean;
	}

	public static DynamicFilterDateBean moreThan(final String moreThan) {
		if (StringUtils.isBlank(moreThan)) {
			throw new IllegalArgumentException("moreThan can't be empty!");
		}
		final DynamicFilterDateBean bean =  new DynamicFilterDateBean();
		bean.moreThan = moreThan.trim();
		return bean;
	}

	public static DynamicFilterDateBean dateBetween(final String rangeBegin, final String rangeEnd) {
		if (StringUtils.isBlank(rangeBegin) || StringUtils.isBlank(rangeEnd)) {
			throw new IllegalArgumentException("rangeBegin and/or rangeEnd can't be empty!");
		}
		final DynamicFilterDateBean bean =  new DynamicFilterDateBean();
		// Stored as given; the strings are validated only when getDateBetween is called.
		bean.dateBetween = Pair.of(rangeBegin, rangeEnd);
		return bean;
	}

	public static DynamicFilterDateBean inRange(final String inRange, final String rangeEnd) {
		if (StringUtils.isBlank(inRange) || StringUtils.isBlank(rangeEnd)) {
			throw new IllegalArgumentException("inRange and/or rangeEnd can't be empty!");
		}
		final DynamicFilterDateBean bean =  new DynamicFilterDateBean();
		// The left value is the start offset and rangeEnd is the end offset, both measured from
		// the same moment.
		bean.inRange = Pair.of(inRange, rangeEnd);
		return bean;
	}

	public Optional<Date> getWithinTheLast() {
		// The offset is added, not subtracted, so reaching back into the past takes a negative
		// duration.
		return getDateWithOffset(new Date(), withinTheLast);
	}

	public Optional<Date> getMoreThan() {
		return getDateWithOffset(new Date(), moreThan);
	}

	public Optional<DateUtils.DateRange> getDateBetween() {
		if (dateBetween == null ) {
			return Optional.empty();
		}

		// JqlDateSupport is looked up at call time. If either string fails validation, the whole
		// range is empty rather than half-open.
		final JqlDateSupport dateSupport =  ComponentAccessor.getComponent(JqlDateSupport.class);
		// if is a valid date
		if (dateSupport.validate(dateBetween.getLeft()) && dateSupport.validate(dateBetween.getRight())) {
			final Date begin = dateSupport.convertToDate(dateBetween.getLeft());
			final Date end = dateSupport.convertToDate(dateBetween.getRight());
			return Optional.of(new DateUtils.DateRange(begin, end));
		}
		return Optional.empty();
	}

	public Optional<DateUtils.DateRange> getInRange() {
		if (inRange == null) {
			return Optional.empty();
		}

		// One shared "now" for both ends, so the gap between the resulting dates equals exactly
		// the gap between the two offsets.
		final Date today = new Date();
		final Optional<Date> left = getDateWithOffset(today, inRange.getLeft());
		final Optional<Date> right = getDateWithOffset(today, inRange.getRight());

		if(left.isPresent() && right.isPresent()) {
			return Optional.of(new DateUtils.DateRange(left.get(), right.get()));
		}
		return Optional.empty();
	}

	private  Optional<Date> getDateWithOffset(final Date date, final String offSet) {
		// Uses commons-lang DateUtils by its full name because the imported DateUtils is
		// Atlassian's. addSeconds returns a new Date and leaves the input unchanged.
		return parseDurationOffsetSeconds(offSet).map(offsetSeconds -> org.apache.commons.lang3.time.DateUtils.addSeconds(date, offsetSeconds));
	}

	private Optional<Integer> parseDurationOffsetSeconds(final String offset) {
		// StringUtils.trim turns null into null, which the blank check then maps to empty, so an
		// unset field needs no separate null check.
		final String trimmed = StringUtils.trim(offset);
		if (StringUtils.isBlank(trimmed)) {
			return Optional.empty();
		}

		try {
			// Any exception thrown while parsing or narrowing the long to an int is caught and
			// logged at debug level, and the caller sees only an empty result.
			return Optional.of(NumberUtils.safeDowncastLongToInteger(DateUtils.getDurationWithNegative(trimmed)));
		} catch (Exception exception) {
			logger.debug("Exception while parsing an offset duration", exception);
			logger.debug("Duration is not a valid: {}", trimmed);
			return Optional.empty();
		}
	}
}
