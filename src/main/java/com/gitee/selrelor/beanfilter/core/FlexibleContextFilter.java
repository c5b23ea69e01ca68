/*
 * Field filter whose exclude and include names are worked out on each call from the calling
 * thread's LocalContext, not fixed at construction. Each name entry is parsed once, in the
 * constructor, into a NameMeta that tags a group of names with a phase and a scope. Blank,
 * malformed or misspelled entries are dropped. getExcludeNames and getIncludeNames read the
 * current request phase and scene, keep the metas whose phase and scope match them, and return the
 * union of their names. The base class is given empty name arrays, so the names live only in the
 * two meta sets here.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.core.context.LocalContext;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class FlexibleContextFilter extends BaseFieldFilter {
	/**
	 * Both meta sets are unmodifiable and keep input order, and entries that parse to equal metas
	 * appear once.
	 */
	final Set<NameMeta> excludeMetas;
	final Set<NameMeta> includeMetas;

	public FlexibleContextFilter(Class<?> beanClass, boolean autoCase, String[] excludeNames,
			String[] includeNames) {
		// Whitelist mode is chosen when there are no exclude names: for example, excludeNames null
		// and includeNames {"a"} gives a whitelist including a. Both arrays are kept in either
		// mode, with no active-on classes and and set to true.
		this(beanClass, autoCase, excludeNames == null || excludeNames.length == 0, excludeNames,
				includeNames, EMPTY_CLASS_ARRAY, EMPTY_STRING_ARRAY, true);
	}

	public FlexibleContextFilter(Class<?> beanClass, boolean autoCase, boolean whiteList,
			String[] filterNames, Class<?>[] activeOnClasses, String[] activeOnClassNames, boolean and) {
		// In whitelist mode filterNames become the include entries and the excludes are empty;
		// otherwise they become the exclude entries.
		this(beanClass, autoCase, whiteList, whiteList ? EMPTY_STRING_ARRAY : filterNames,
				whiteList ? filterNames : EMPTY_STRING_ARRAY, activeOnClasses, activeOnClassNames, and);
	}

	protected FlexibleContextFilter(Class<?> beanClass, boolean autoCase, boolean whiteList,
			String[] excludeNames, String[] includeNames, Class<?>[] activeOnClasses,
			String[] activeOnClassNames, boolean and) {
		super(beanClass, autoCase, whiteList, EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY,
				activeOnClasses, activeOnClassNames, and);
		// Null arrays become empty ones, since parse(String[]) cannot take null.
		this.excludeMetas = parse(MoreObjects.firstNonNull(excludeNames, EMPTY_STRING_ARRAY));
		this.includeMetas = parse(MoreObjects.firstNonNull(includeNames, EMPTY_STRING_ARRAY));
	}

	@Override
	public Set<String> getExcludeNames() {
		// Recomputed on every call, so the result follows the phase and scene in effect on the
		// calling thread.
		return dynamicNamesOf(excludeMetas);
	}

	@Override
	public Set<String> getIncludeNames() {
		return dynamicNamesOf(includeMetas);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(excludeMetas, includeMetas);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FlexibleContextFilter other = (FlexibleContextFilter) obj;
		if (!Objects.equals(excludeMetas, other.excludeMetas)) {
			return false;
		}
		if (!Objects.equals(includeMetas, other.includeMetas)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FlexibleContextFilter [excludeMetas=").append(excludeMetas)
				.append(", includeMetas=").append(includeMetas).append("]");
		return builder.toString();
	}

	private static Set<String> dynamicNamesOf(Set<NameMeta> metas) {
		LocalContext ctx = LocalContext.getCurrentContext();
		return FlexibleContextFilter.namesOf(ctx.getRequestPhase().phase, ctx.getScene().scope,
				metas);
	}

	@AoWeakCacheable
	static Set<String> namesOf(CodecPhase phase, CodecScope scope, Set<NameMeta> metas) {
		// A null phase or scope counts as NONE, and NONE on either side gives an empty set before
		// any meta is examined.
		phase = MoreObjects.firstNonNull(phase, CodecPhase.NONE);
		scope = MoreObjects.firstNonNull(scope, CodecScope.NONE);
		if (phase.equals(CodecPhase.NONE) || scope.equals(CodecScope.NONE)) {
			return Collections.emptySet();
		}

		// Names from all matching metas are merged in meta order, with duplicates kept once: if
		// SE:a,b and BO:b,c both match, the result is [a, b, c].
		Set<String> result = new LinkedHashSet<>();
		FluentIterable<Set<String>> iter = FluentIterable.from(metas).filter(new MetaMatcher(phase, scope))
				.transform(NAMES_OF_META_FUN);
		for (Set<String> t : iter) {
			result.addAll(t);
		}
		return Collections.unmodifiableSet(result);
	}

	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/** format: [PHASE][/SCOPE]:name[,name...] */
	private final static String META_REGEX = "^(?:((?:NO|BO|SE|DE)\\w*?)?(?:/((?:NO|AL|TH|JS|JA|FA)\\w*?)?)?:)?(\\w+(?:,\\w+)*)$";
	private final static Function<String, NameMeta> NAME_META_FUN;
	private final static Function<NameMeta, Set<String>> NAMES_OF_META_FUN;
	static {
		// Wraps parse(String) so that a bad phase or scope tag gives null instead of an exception,
		// letting parse(String[]) drop the entry without failing the constructor.
		NAME_META_FUN = new Function<String, NameMeta>() {
			@Override
			public NameMeta apply(String input) {
				try {
					return FlexibleContextFilter.parse(input);
				} catch (IllegalArgumentException e) {
					// A misspelled phase or scope tag, such as "SEX:a", makes the entry malformed.
					return null;
				}
			}
		};
		NAMES_OF_META_FUN = new Function<NameMeta, Set<String>>() {
			@Override
			public Set<String> apply(NameMeta input) {
				return input.names;
			}
		};
	}

	/**
	 * StringTokenizer skips empty tokens, so "a,,b" gives [a, b]; a null input or delimiter gives
	 * an empty list.
	 */
	private static final List<String> elementsOf(String input, String delim) {
		List<String> list = new ArrayList<>();
		if (input == null || delim == null) {
			return list;
		}
		for (StringTokenizer st = new StringTokenizer(input, delim); st.hasMoreTokens();) {
			list.add(st.nextToken());
		}
		return list;
	}

	private static CodecPhase parsePhase(String input) {
		// Picks the first constant, in declaration order, whose name begins with the tag, so a
		// short prefix is enough; a tag that no constant begins with, such as "DEX", throws.
		for (CodecPhase element : CodecPhase.values()) {
			if (element.name().startsWith(input)) {
				return element;
			}
		}
		throw new IllegalArgumentException("INVALID parse " + input);
	}

	/**
	 * Same prefix rule as parsePhase, applied to the scope constants.
	 */
	private static CodecScope parseScope(String input) {
		for (CodecScope element : CodecScope.values()) {
			if (element.name().startsWith(input)) {
				return element;
			}
		}
		throw new IllegalArgumentException("INVALID scope: " + input);
	}

	/**
	 * Whitespace is stripped first, so " SE / AL : a , b " reads as "SE/AL:a,b", giving phase tag
	 * SE in group 1, scope tag AL in group 2 and names a,b in group 3. An absent phase means BOTH
	 * and an absent scope means ALL, so a plain "a,b" applies everywhere. Blank input, and text
	 * that fails the anchored pattern such as "a-b" or "XX:a", returns null.
	 */
	static NameMeta parse(String input) {
		input = CharMatcher.whitespace().removeFrom(Strings.nullToEmpty(input));
		if (input.isEmpty()) {
			return null;
		}
		Pattern pattern = Pattern.compile(META_REGEX);
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			return new NameMeta(
					Optional.ofNullable(matcher.group(1)).map(FlexibleContextFilter::parsePhase)
							.orElse(CodecPhase.BOTH),
					Optional.ofNullable(matcher.group(2)).map(FlexibleContextFilter::parseScope)
							.orElse(CodecScope.ALL),
					elementsOf(matcher.group(3), ","));
		}
		return null;
	}

	static Set<NameMeta> parse(String[] input) {
		// Null results from blank, unmatched or misspelled entries are removed. Equal metas collapse
		// into one, keeping input order.
		Set<NameMeta> l = FluentIterable.from(input).transform(NAME_META_FUN)
				.filter(Predicates.notNull()).copyInto(new LinkedHashSet<NameMeta>());
		return Collections.unmodifiableSet(l);
	}

	private static class MetaMatcher implements Predicate<NameMeta> {
		final CodecPhase phase;
		final CodecScope scope;

		MetaMatcher(CodecPhase phase, CodecScope scope) {
			this.phase = phase;
			this.scope = scope;
		}

		@Override
		public boolean apply(NameMeta input) {
			// Defers to the phase's and scope's own match rules, and keeps a meta only if both
			// accept it.
			return phase.match(input.phase) && scope.match(input.scope);
		}

		@Override
		public int hashCode() {
			// Equality uses only phase and scope.
			return Objects.hash(phase, scope);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MetaMatcher other = (MetaMatcher) obj;
			if (phase != other.phase) {
				return false;
			}
			if (scope != other.scope) {
				return false;
			}
			return true;
		}

	}

	static class NameMeta {
		final CodecPhase phase;
		final CodecScope scope;
		final Set<String> names;

		NameMeta(CodecPhase phase, CodecScope scope, Collection<String> names) {
			this.phase = phase;
			this.scope = scope;
			// Copies the names into an ordered set, so "a,a,b" keeps [a, b].
			this.names = Collections.unmodifiableSet(new LinkedHashSet<>(names));
		}

		@Override
		public int hashCode() {
			// Set equality ignores order, so SE:a,b and SE:b,a are equal and parse(String[]) keeps
			// only the first.
			return Objects.hash(names, phase, scope);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			NameMeta other = (NameMeta) obj;
			if (!Objects.equals(names, other.names)) {
				return false;
			}
			if (phase != other.phase) {
				return false;
			}
			if (scope != other.scope) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("NameMeta [phase=").append(phase).append(", scope=").append(scope)
					.append(", names=").append(names).append("]");
			return builder.toString();
		}
	}
}
