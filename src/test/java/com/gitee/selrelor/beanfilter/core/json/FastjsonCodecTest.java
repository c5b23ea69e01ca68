/*
 * Runs User through Fastjson with filterable codecs registered on private configs, with a
 * TestContainer injected for the FASTJSON scope. Serialization drops blacklisted fields and
 * replaces phone and age with constants. Deserialization does the same and also applies constants
 * to fields absent from the input. A null nested bean read through a filterable deserializer stays
 * null. tearDown clears each injection.
 */
package com.gitee.selrelor.beanfilter.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.gitee.selrelor.beanfilter.core.CodecScope;
import com.gitee.selrelor.beanfilter.core.InterceptorContext;
import com.gitee.selrelor.beanfilter.core.SimpleFieldFilter;
import com.gitee.selrelor.beanfilter.core.SimpleValueFilter;
import com.gitee.selrelor.beanfilter.core.TestContainer;
import com.gitee.selrelor.beanfilter.core.User;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Test;

public class FastjsonCodecTest {
	/**
	 * The constants are used in both directions: phone becomes "000" and age becomes the Integer
	 * 18.
	 */
	private final SimpleValueFilter constants = new SimpleValueFilter(User.class, false,
			ImmutableMap.of("phone", "000", "age", 18));

	@After
	public void tearDown() {
		InterceptorContext.clearLocal();
	}

	@Test
	public void serializerFiltersFieldsAndValues() {
		FastjsonFilterableSerializer serializer = new FastjsonFilterableSerializer(User.class);
		SerializeConfig config = new SerializeConfig();
		config.put(User.class, serializer);
		InterceptorContext.injectFilter(new TestContainer(new SimpleFieldFilter(User.class, false, "address"),
				constants, User.class), c -> serializer, c -> null, CodecScope.FASTJSON);
		// The output is parsed back into a JSONObject so the test can check keys and values.
		JSONObject json = JSON.parseObject(JSON.toJSONString(User.sample(), config));
		assertFalse(json.containsKey("address"));
		assertEquals("000", json.getString("phone"));
		assertEquals(18, json.getIntValue("age"));
		assertEquals("Tom", json.getString("name"));
	}

	@Test
	public void deserializerFiltersFieldsAndValues() {
		ParserConfig config = new ParserConfig();
		FastjsonFilterableDeserializer deserializer = new FastjsonFilterableDeserializer(config, User.class, true);
		config.putDeserializer(User.class, deserializer);
		InterceptorContext.injectFilter(new TestContainer(new SimpleFieldFilter(User.class, false, "address",
				"userName"), constants, User.class), c -> null, c -> deserializer, CodecScope.FASTJSON);
		// The input uses the snake_case key user_name, and userName stays null because it is
		// blacklisted.
		User user = JSON.parseObject("{\"name\":\"Tom\",\"phone\":\"123\",\"address\":{\"city\":\"Paris\"},"
				+ "\"user_name\":\"tom\"}", User.class, config);
		assertEquals("Tom", user.name);
		assertEquals("000", user.phone);
		// age is absent from the input yet set to 18, so the constant is applied even without a
		// source value.
		assertEquals(18, user.age);
		assertNull(user.address);
		assertNull(user.userName);
	}

	@Test
	public void nullNestedBeanStaysNull() {
		ParserConfig config = new ParserConfig();
		// A filterable deserializer is registered only for Address and no filter is injected. An
		// explicit null must still leave the field null rather than create an empty Address.
		config.putDeserializer(User.Address.class, new FastjsonFilterableDeserializer(config, User.Address.class, true));
		User user = JSON.parseObject("{\"name\":\"Tom\",\"address\":null}", User.class, config);
		assertEquals("Tom", user.name);
		assertNull(user.address);
	}
}
