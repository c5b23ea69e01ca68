/*
 * Tests field filters against the request context held by LocalContext. The tests cover
 * SimpleFieldFilter blacklists and whitelists over a class and its subclasses, snake_case
 * matching, activations combined with AND or OR, and tagged names in FlexibleContextFilter and
 * SimpleFieldFilter that apply only in matching phases and scenes. They also check how tag strings
 * are parsed and how CodecPhase and CodecScope match each other. Tests that enter an environment
 * depend on tearDown leaving it.
 */
package com.gitee.selrelor.beanfilter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gitee.selrelor.beanfilter.core.FlexibleContextFilter.NameMeta;
import com.gitee.selrelor.beanfilter.core.context.FilterContext;
import com.gitee.selrelor.beanfilter.core.context.LocalContext;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class FieldFilterTest {
	public static class Serializing implements Activation {
		@Override
		public boolean active(FilterContext context) {
			// Active only while serializing with a non-null bean, so a null bean turns it off.
			return context.getRequestPhase() == RequestPhase.SERIALIZING && context.getBean() != null;
		}
	}

	public static class Jackson implements Activation {
		@Override
		public boolean active(FilterContext context) {
			return context.getScene() == CodecScene.JACKSON;
		}
	}

	/**
	 * A subclass of User, used to show that a filter set for User also governs its subclasses.
	 */
	static class Admin extends User {
	}

	@After
	public void tearDown() {
		// Leaving the environment after each test keeps one test's entered context from activating
		// filters in the next test.
		LocalContext.exitingEnv();
	}

	@Test
	public void blackAndWhiteListGovernTheBeanHierarchy() {
		SimpleFieldFilter black = new SimpleFieldFilter(User.class, false, "phone");
		assertFalse(black.permit(User.class, "phone"));
		assertFalse(black.permit(Admin.class, "phone"));
		assertTrue(black.permit(User.class, "name"));
		// String is not in the User hierarchy, so the blacklist does not apply and phone passes.
		assertTrue(black.permit(String.class, "phone"));

		SimpleFieldFilter white = new SimpleFieldFilter(User.class, true, "userName");
		assertTrue(white.permit(User.class, "userName"));
		// Without case conversion a whitelist matches names exactly, so the snake form is refused.
		assertFalse(white.permit(User.class, "user_name"));
		assertFalse(white.permit(User.class, "name"));

		// The extra true turns on case conversion, so the listed "user_name" matches both
		// "user_name" and "userName".
		SimpleFieldFilter autoCase = new SimpleFieldFilter(User.class, true, true, "user_name");
		assertTrue(autoCase.permit(User.class, "userName"));
		assertTrue(autoCase.permit(User.class, "user_name"));
		assertFalse(autoCase.permit(User.class, "name"));
	}

	@Test
	public void emptyWhiteListRefusesAndEmptyBlackListPermits() {
		assertFalse(new SimpleFieldFilter(User.class, true).permit(User.class, "name"));
		assertTrue(new SimpleFieldFilter(User.class, false).permit(User.class, "name"));
	}

	@Test
	public void activationGivenByClassOrNameWithAnd() {
		// With true, the activations are combined with AND. String.class and the unknown class
		// name are dropped, because the filter still acts when both Serializing and Jackson hold.
		// Without any entered environment the filter is inactive, so phone passes.
		SimpleFieldFilter filter = new SimpleFieldFilter(User.class, false, false, new String[] {"phone"},
				new Class<?>[] {Serializing.class, String.class},
				new String[] {Jackson.class.getName(), "no.such.Activation"}, true, null, null);
		assertTrue(filter.permit(User.class, "phone"));
		LocalContext.enteringEnv(new User(), RequestPhase.SERIALIZING, CodecScene.JACKSON);
		assertFalse(filter.permit(User.class, "phone"));
		LocalContext.enteringEnv(new User(), RequestPhase.SERIALIZING, CodecScene.FASTJSON);
		assertTrue(filter.permit(User.class, "phone"));
		LocalContext.enteringEnv(null, RequestPhase.SERIALIZING, CodecScene.JACKSON);
		// A null bean makes Serializing false, so the AND fails and phone passes even under
		// Jackson.
		assertTrue(filter.permit(User.class, "phone"));
	}

	@Test
	public void activationWithOr() {
		// With false, the activations are combined with OR. Serializing alone turns the filter on
		// under Fastjson, and when neither holds, phone passes.
		SimpleFieldFilter filter = new SimpleFieldFilter(User.class, false, false, new String[] {"phone"},
				new Class<?>[] {Serializing.class, Jackson.class}, null, false, null, null);
		LocalContext.enteringEnv(new User(), RequestPhase.SERIALIZING, CodecScene.FASTJSON);
		assertFalse(filter.permit(User.class, "phone"));
		LocalContext.enteringEnv(null, RequestPhase.DESERIALIZING, CodecScene.FASTJSON);
		assertTrue(filter.permit(User.class, "phone"));
	}

	@Test
	public void taggedNamesFollowTheLocalContext() {
		// Tags take the form "phase/scope:names". "SE/JA" refuses phone only while serializing
		// with Jackson, "DE" refuses name and age only while deserializing, and the bare ":"
		// prefix applies in every phase and scope. None of them act before an environment is
		// entered.
		FlexibleContextFilter flexible = new FlexibleContextFilter(User.class, false,
				new String[] {"SE/JA:phone", "DE:name,age", ":userName"}, null);
		// The plain list ("age") applies always, while the tagged "SE:phone" only applies while
		// serializing, in any scene.
		SimpleFieldFilter simple = new SimpleFieldFilter(User.class, false, false, new String[] {"age"}, null,
				null, true, new String[] {"SE:phone"}, null);
		assertTrue(flexible.permit(User.class, "userName"));
		assertTrue(simple.permit(User.class, "phone"));
		assertFalse(simple.permit(User.class, "age"));

		LocalContext.enteringEnv(null, RequestPhase.SERIALIZING, CodecScene.JACKSON);
		assertFalse(flexible.permit(User.class, "phone"));
		assertFalse(flexible.permit(User.class, "userName"));
		assertTrue(flexible.permit(User.class, "name"));
		assertFalse(simple.permit(User.class, "phone"));

		LocalContext.enteringEnv(null, RequestPhase.SERIALIZING, CodecScene.FASTJSON);
		assertTrue(flexible.permit(User.class, "phone"));
		assertFalse(simple.permit(User.class, "phone"));

		LocalContext.enteringEnv(null, RequestPhase.DESERIALIZING, CodecScene.JACKSON);
		assertFalse(flexible.permit(User.class, "age"));
		assertTrue(flexible.permit(User.class, "phone"));
		assertTrue(simple.permit(User.class, "phone"));
	}

	@Test
	public void tagParsingDefaultsAndDropsMalformedEntries() {
		// Spaces around tags and names are trimmed. An untagged "x" defaults to BOTH and ALL, and
		// a missing scope defaults to ALL. An unknown tag ("ZZ"), a malformed name, an empty
		// string and null are all dropped.
		assertEquals(ImmutableSet.of(
				new NameMeta(CodecPhase.SERIALIZATION, CodecScope.JSON, Arrays.asList("a", "b")),
				new NameMeta(CodecPhase.BOTH, CodecScope.ALL, Arrays.asList("x")),
				new NameMeta(CodecPhase.DESERIALIZATION, CodecScope.ALL, Arrays.asList("y"))),
				FlexibleContextFilter.parse(new String[] {"SE / JS : a, b", "x", "bad-name", "", null, "ZZ:c",
						"DE:y"}));
	}

	@Test
	public void phaseAndScopeMatch() {
		// match is true when the receiver is covered by its argument. SERIALIZATION is covered by
		// BOTH but not the other way round, NONE matches any non-null phase, and null never
		// matches.
		assertTrue(CodecPhase.SERIALIZATION.match(CodecPhase.BOTH));
		assertFalse(CodecPhase.BOTH.match(CodecPhase.SERIALIZATION));
		assertFalse(CodecPhase.SERIALIZATION.match(CodecPhase.DESERIALIZATION));
		assertTrue(CodecPhase.NONE.match(CodecPhase.DESERIALIZATION));
		assertFalse(CodecPhase.NONE.match(null));

		// Scopes nest: JACKSON lies inside JSON, and JSON inside ALL. THRIFT is not a JSON scope,
		// and NONE matches any non-null scope but not null.
		assertTrue(CodecScope.JACKSON.match(CodecScope.JSON));
		assertTrue(CodecScope.JSON.match(CodecScope.ALL));
		assertFalse(CodecScope.JSON.match(CodecScope.JACKSON));
		assertFalse(CodecScope.THRIFT.match(CodecScope.JSON));
		assertTrue(CodecScope.NONE.match(CodecScope.FASTJSON));
		assertFalse(CodecScope.NONE.match(null));
	}
}
