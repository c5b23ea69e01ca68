/*
 * Checks InterceptorContext. Filters injected for a Jackson serializer apply only until
 * clearLocal, and a LocalSupplyFilter gives back its supply filter only when the installed
 * container associates the bean class. tearDown clears the installation so one test's container
 * cannot affect another.
 */
package com.gitee.selrelor.beanfilter.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.gitee.selrelor.beanfilter.core.json.JacksonFilterableSerializer;

import org.junit.After;
import org.junit.Test;

public class InterceptorContextTest {
	/**
	 * Blacklists phone on User, so its presence in the output shows whether filtering is on.
	 */
	private final IFieldFilter black = new SimpleFieldFilter(User.class, false, "phone");

	@After
	public void tearDown() {
		InterceptorContext.clearLocal();
	}

	@Test
	public void injectedFiltersApplyUntilClearLocal() throws Exception {
		JacksonFilterableSerializer serializer = new JacksonFilterableSerializer(User.class);
		ObjectMapper mapper = new ObjectMapper()
				.registerModule(new SimpleModule().addSerializer(User.class, serializer));
		// The deserializer function returns null because this test only serializes.
		InterceptorContext.injectFilter(new TestContainer(black, IValueFilter.DEFAULT_INSTANCE, User.class),
				c -> serializer, c -> null, CodecScope.JACKSON);
		assertFalse(mapper.writeValueAsString(User.sample()).contains("phone"));
		InterceptorContext.clearLocal();
		// After clearLocal the same serializer writes phone again, which shows the injection was
		// what removed it.
		assertTrue(mapper.writeValueAsString(User.sample()).contains("phone"));
	}

	@Test
	public void localSupplyFilterNeedsTheClassAssociated() {
		LocalSupplyFilter local = new LocalSupplyFilter(User.class, RequestPhase.SERIALIZING, CodecScene.JACKSON);
		SupplyFilter filter = SupplyFilter.of(black);
		local.setSupplyFilter(filter);
		// The container associates only String, so for User the local filter falls back to
		// SupplyFilter.DEFAULT_INSTANCE.
		InterceptorContext.installLocal(new TestContainer(black, IValueFilter.DEFAULT_INSTANCE, String.class));
		assertSame(SupplyFilter.DEFAULT_INSTANCE, local.getSupplyFilter());
		InterceptorContext.installLocal(new TestContainer(black, IValueFilter.DEFAULT_INSTANCE, User.class));
		assertSame(filter, local.getSupplyFilter());
	}
}
