/*
 * Runs User through Jackson with JacksonFilterableSerializer and JacksonFilterableDeserializer,
 * injecting a shared TestContainer for the JACKSON scope. Without an injection the serializer
 * matches a plain ObjectMapper. With one, address is dropped and phone and age are replaced in
 * both directions. A deserializer built with both flags false rejects an unknown key.
 */
package com.gitee.selrelor.beanfilter.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.gitee.selrelor.beanfilter.core.CodecScope;
import com.gitee.selrelor.beanfilter.core.InterceptorContext;
import com.gitee.selrelor.beanfilter.core.SimpleFieldFilter;
import com.gitee.selrelor.beanfilter.core.SimpleValueFilter;
import com.gitee.selrelor.beanfilter.core.TestContainer;
import com.gitee.selrelor.beanfilter.core.User;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Test;

/**
 * These suppressions cover the raw JsonDeserializer cast used when the deserializer is registered.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class JacksonCodecTest {
	// Blacklists address and replaces phone with "000" and age with 18, for User only.
	private final TestContainer container = new TestContainer(new SimpleFieldFilter(User.class, false, "address"),
			new SimpleValueFilter(User.class, false, ImmutableMap.of("phone", "000", "age", 18)), User.class);

	@After
	public void tearDown() {
		InterceptorContext.clearLocal();
	}

	private static ObjectMapper mapperWith(JacksonFilterableDeserializer deserializer) {
		return new ObjectMapper()
				.registerModule(new SimpleModule().addDeserializer(User.class, (JsonDeserializer) deserializer));
	}

	@Test
	public void serializerFiltersFieldsAndValues() throws Exception {
		JacksonFilterableSerializer serializer = new JacksonFilterableSerializer(User.class);
		ObjectMapper mapper = new ObjectMapper()
				.registerModule(new SimpleModule().addSerializer(User.class, serializer));
		// No filter is injected yet, so the output must equal that of a plain ObjectMapper.
		assertEquals(new ObjectMapper().writeValueAsString(User.sample()), mapper.writeValueAsString(User.sample()));

		InterceptorContext.injectFilter(container, c -> serializer, c -> null, CodecScope.JACKSON);
		JsonNode json = mapper.readTree(mapper.writeValueAsString(User.sample()));
		assertFalse(json.has("address"));
		assertEquals("000", json.get("phone").asText());
		assertEquals(18, json.get("age").asInt());
		assertEquals("Tom", json.get("name").asText());
	}

	@Test
	public void deserializerFiltersFieldsAndValues() throws Exception {
		// With both flags true, the unknown key and the extra array nested in address are accepted
		// instead of failing the read.
		JacksonFilterableDeserializer deserializer = new JacksonFilterableDeserializer(User.class, true, true);
		InterceptorContext.injectFilter(container, c -> null, c -> deserializer, CodecScope.JACKSON);
		User user = mapperWith(deserializer).readValue("{\"name\":\"Tom\",\"phone\":\"123\","
				+ "\"address\":{\"city\":\"Paris\",\"more\":[{\"a\":1}]},\"user_name\":\"tom\",\"unknown\":[1]}",
				User.class);
		assertEquals("Tom", user.name);
		assertEquals("000", user.phone);
		assertEquals(18, user.age);
		assertNull(user.address);
		// The snake_case key user_name fills the camelCase field userName, since only address is
		// blacklisted here.
		assertEquals("tom", user.userName);
	}

	@Test(expected = UnrecognizedPropertyException.class)
	public void unknownKeyIsRefusedWithoutIgnoreAllUnknown() throws Exception {
		mapperWith(new JacksonFilterableDeserializer(User.class, false, false)).readValue("{\"unknown\":1}",
				User.class);
	}
}
