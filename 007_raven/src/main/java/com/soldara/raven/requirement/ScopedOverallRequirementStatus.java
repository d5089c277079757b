/*
 * Holds one scope and four requirement statuses, one for each pairing of the configuration's
 * latest and final flags. Instances are built only through the nested Builder, since the
 * constructor is private. Equality and hash code use the scope alone, so two instances with the
 * same scope but different statuses are equal and collapse to one in a set. Static helpers create
 * instances with all four statuses UNCOVERED or NOTRUN, find the entry for a scope in a
 * collection, and pick the single status that the two flags select.
 */
package com.soldara.raven.requirement;

import static com.soldara.raven.requirement.RequirementStatus.NOTRUN;
import static com.soldara.raven.requirement.RequirementStatus.UNCOVERED;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.storage.Scope;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents all Requirement interpretations (latest, latestFinal, explicitFinal, and explicitNonFinal) with the same {@link Scope}
 */
@DoNotObfuscate
public class ScopedOverallRequirementStatus {
	/**
	 * Any of these stays null when its builder setter was not called.
	 */
	private Scope scope;
	private RequirementStatus latest;
	private RequirementStatus latestFinal;
	private RequirementStatus explicitFinal;
	private RequirementStatus explicitNonFinal;

	private ScopedOverallRequirementStatus() {
	}

	public Scope getScope() {
		return scope;
	}

	public RequirementStatus getLatest() {
		return latest;
	}

	public RequirementStatus getLatestFinal() {
		return latestFinal;
	}

	public RequirementStatus getExplicitFinal() {
		return explicitFinal;
	}

	public RequirementStatus getExplicitNonFinal() {
		return explicitNonFinal;
	}

	/**
	 * Compares scopes only, through EqualsBuilder, which treats two null scopes as equal. The four
	 * statuses are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ScopedOverallRequirementStatus)) return false;

		ScopedOverallRequirementStatus other = (ScopedOverallRequirementStatus) o;

		return new EqualsBuilder()
			.append(scope, other.scope)
			.isEquals();
	}

	/**
	 * Hashes the scope alone, matching equals, so instances that are equal always share a hash.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
			.append(scope)
			.toHashCode();
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Gives the same result as builder().scope(scope).allStatuses(UNCOVERED).build().
	 */
	public static ScopedOverallRequirementStatus buildUncoveredScopedOverallRequirementStatus(Scope scope) {
		return ScopedOverallRequirementStatus.builder()
		                                     .scope(scope)
		                                     .explicitFinal(UNCOVERED)
		                                     .latestFinal(UNCOVERED)
		                                     .latest(UNCOVERED)
		                                     .explicitNonFinal(UNCOVERED)
		                                     .build();
	}

	public static ScopedOverallRequirementStatus buildNotRunScopedOverallRequirementStatus(Scope scope) {
		return ScopedOverallRequirementStatus.builder()
		                                     .scope(scope)
		                                     .explicitFinal(NOTRUN)
		                                     .latestFinal(NOTRUN)
		                                     .latest(NOTRUN)
		                                     .explicitNonFinal(NOTRUN)
		                                     .build();
	}

	/**
	 * Returns empty for a null or empty collection or a null scope. Null elements are skipped, but
	 * every other element needs a non-null scope, since isSameScope calls equals on it. With a
	 * parallel stream, findAny may return any matching element, so if several share the scope the
	 * result can differ between calls.
	 */
	public static Optional<ScopedOverallRequirementStatus> findRequirementStatusWithScope(@Nullable Collection<ScopedOverallRequirementStatus> statuses, @Nullable RequirementScope scope) {
		if (CollectionUtils.isEmpty(statuses) || scope == null) {
			return Optional.empty();
		}
		return statuses.parallelStream()
		               .filter(Objects::nonNull)
		               .filter(status -> ScopedOverallRequirementStatus.isSameScope(status, scope))
		               .findAny();
	}

	/**
	 * Picks one of the four statuses. Both flags give latestFinal, latest alone gives latest,
	 * final alone gives explicitFinal, and neither gives explicitNonFinal.
	 */
	public static RequirementStatus getStatusWithConfiguration(@Nonnull RavenConfiguration configuration, @Nonnull ScopedOverallRequirementStatus status) {
		if (configuration.useLatestStatus()) {
			if (configuration.useFinalStatus()) {
				return status.getLatestFinal();
			} else {
				return status.getLatest();
			}
		} else {
			if (configuration.useFinalStatus()) {
				return status.getExplicitFinal();
			} else {
				return status.getExplicitNonFinal();
			}
		}
	}

	/**
	 * Calls the stored Scope's equals with the RequirementScope argument, so the match rests on
	 * how Scope defines equality.
	 */
	private static boolean isSameScope(@Nonnull ScopedOverallRequirementStatus statusWithScope, @Nonnull RequirementScope scope) {
		return statusWithScope.getScope().equals(scope);
	}

	public final static class Builder {
		private Scope scope;
		private RequirementStatus latest;
		private RequirementStatus latestFinal;
		private RequirementStatus explicitFinal;
		private RequirementStatus explicitNonFinal;

		private Builder() {
		}

		/**
		 * Copies the five field references from source, and setters called afterwards override
		 * single values. For example, copyFrom(s).latest(NOK).build() keeps s's scope and its
		 * other three statuses.
		 */
		public Builder copyFrom(ScopedOverallRequirementStatus source)
		{
			this.scope = source.getScope();
			this.latest = source.getLatest();
			this.latestFinal = source.getLatestFinal();
			this.explicitFinal = source.getExplicitFinal();
			this.explicitNonFinal = source.getExplicitNonFinal();
			return this;
		}

		public Builder scope(Scope scope) {
			this.scope = scope;
			return this;
		}

		public Builder latest(RequirementStatus latest) {
			this.latest = latest;
			return this;
		}

		public Builder latestFinal(RequirementStatus latestFinal) {
			this.latestFinal = latestFinal;
			return this;
		}

		public Builder explicitFinal(RequirementStatus explicitFinal) {
			this.explicitFinal = explicitFinal;
			return this;
		}

		public Builder explicitNonFinal(RequirementStatus explicitNonFinal) {
			this.explicitNonFinal = explicitNonFinal;
			return this;
		}

		/**
		 * Sets the four statuses but leaves scope untouched.
		 */
		public Builder allStatuses(RequirementStatus status) {
			this.latest = status;
			this.latestFinal = status;
			this.explicitFinal = status;
			this.explicitNonFinal = status;
			return this;
		}

		/**
		 * No field is checked, so unset values reach the result as null. Each call creates a new
		 * instance from the builder's current values.
		 */
		public ScopedOverallRequirementStatus build() {
			ScopedOverallRequirementStatus statusWithScope = new ScopedOverallRequirementStatus();
			statusWithScope.latestFinal = this.latestFinal;
			statusWithScope.explicitNonFinal = this.explicitNonFinal;
			statusWithScope.scope = this.scope;
			statusWithScope.explicitFinal = this.explicitFinal;
			statusWithScope.latest = this.latest;
			return statusWithScope;
		}
	}
}
