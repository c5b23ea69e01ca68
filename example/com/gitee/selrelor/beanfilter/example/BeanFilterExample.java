/*
 * Shows how a caller plugs its own filter container into Jackson and Fastjson. For each library it
 * registers the filterable serializer and deserializer for User, and prints the JSON before any
 * filter is injected. It then injects a container whose single combined filter drops password and
 * masks phone, prints the serialized output and a deserialized User, and removes the injection
 * with InterceptorContext.clearLocal. The two sections run in that same order, and each must clear
 * its injection before the next section starts so that it runs without the earlier filters.
 */
package com.gitee.selrelor.beanfilter.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.gitee.selrelor.beanfilter.core.CodecPhase;
import com.gitee.selrelor.beanfilter.core.CodecScope;
import com.gitee.selrelor.beanfilter.core.ICombinedFilter;
import com.gitee.selrelor.beanfilter.core.IFieldFilter;
import com.gitee.selrelor.beanfilter.core.IFilter;
import com.gitee.selrelor.beanfilter.core.IFilterContainer;
import com.gitee.selrelor.beanfilter.core.IValueFilter;
import com.gitee.selrelor.beanfilter.core.InterceptorContext;
import com.gitee.selrelor.beanfilter.core.SimpleFieldFilter;
import com.gitee.selrelor.beanfilter.core.StringCoverFilter;
import com.gitee.selrelor.beanfilter.core.json.FastjsonFilterableDeserializer;
import com.gitee.selrelor.beanfilter.core.json.FastjsonFilterableSerializer;
import com.gitee.selrelor.beanfilter.core.json.JacksonFilterableDeserializer;
import com.gitee.selrelor.beanfilter.core.json.JacksonFilterableSerializer;

import java.util.Collections;
import java.util.Set;

/**
 * 调用方示例：过滤器容器为User提供黑名单字段过滤（password）与手机号遮盖（phone），
 * 分别用于Jackson和Fastjson的序列化与反序列化
 */
public class BeanFilterExample {
	public static class User {
		public String name;
		public String password;
		public String phone;

		@Override
		public String toString() {
			return "User [name=" + name + ", password=" + password + ", phone=" + phone + "]";
		}
	}

	/**
	 * 调用方的组合过滤器
	 */
	static class UserFilter implements ICombinedFilter {
		/**
		 * The false flag makes the listed names a blacklist. Only password is refused, for User
		 * and its subclasses, and every other field passes.
		 */
		final IFieldFilter fieldFilter = new SimpleFieldFilter(User.class, false, "password");
		/**
		 * The flags 3 and -4 keep the first 3 and the last 4 characters and mask what lies
		 * between. An 11-character phone value keeps 3 + 4 characters, so 4 asterisks appear in
		 * the middle. A null value becomes a single "*".
		 */
		final IValueFilter valueFilter = new StringCoverFilter(User.class, false, "phone", '*', 3, -4,
				false, null, null, true);

		@Override
		public boolean isEmpty(Class<? extends IFilter> filterType) {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		/**
		 * Only User is associated, so the container's filters apply to User beans and to no other
		 * class.
		 */
		@Override
		public Set<Class<?>> associateClasses(CodecPhase phase, CodecScope scope) {
			return Collections.singleton(User.class);
		}

		@Override
		public IFieldFilter getFieldFilterOrDefault() {
			return fieldFilter;
		}

		@Override
		public IValueFilter getValueFilterOrDefault() {
			return valueFilter;
		}
	}

	/**
	 * 调用方的过滤器容器
	 */
	static class UserContainer implements IFilterContainer {
		/**
		 * This one instance is returned for every phase and scope, so serialization and
		 * deserialization share the same blacklist and mask.
		 */
		final ICombinedFilter filter = new UserFilter();

		@Override
		public ICombinedFilter getScenceFilter(CodecPhase phase, CodecScope scope) {
			return filter;
		}

		@Override
		public Set<Class<?>> associateClasses(CodecPhase phase, CodecScope scope) {
			// Delegating keeps the container's associated classes identical to those of its
			// filter.
			return filter.associateClasses(phase, scope);
		}
	}

	/**
	 * The raw JsonDeserializer cast in the Jackson module registration is what needs these
	 * suppressions.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void main(String[] args) throws Exception {
		User user = new User();
		user.name = "Tom";
		user.password = "secret";
		user.phone = "13812345678";
		// The JSON holds the same values as the bean, so the filtered read can be compared with
		// the filtered write.
		String input = "{\"name\":\"Tom\",\"password\":\"secret\",\"phone\":\"13812345678\"}";

		JacksonFilterableSerializer jacksonSerializer = new JacksonFilterableSerializer(User.class);
		JacksonFilterableDeserializer jacksonDeserializer = new JacksonFilterableDeserializer(User.class);
		ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
				.addSerializer(User.class, jacksonSerializer)
				.addDeserializer(User.class, (JsonDeserializer) jacksonDeserializer));
		// Nothing is injected yet, so the filterable serializer writes what a plain ObjectMapper
		// would, with password and phone unchanged.
		System.out.println("Jackson before:  " + mapper.writeValueAsString(user));
		// Both lambdas ignore their argument and return the exact instances registered on this
		// mapper. The JACKSON scope selects the container's Jackson filter.
		InterceptorContext.injectFilter(new UserContainer(), c -> jacksonSerializer,
				c -> jacksonDeserializer, CodecScope.JACKSON);
		System.out.println("Jackson after:   " + mapper.writeValueAsString(user));
		// getScenceFilter ignores the phase, so reading applies the same rules: password is not
		// set and phone is masked.
		System.out.println("Jackson read:    " + mapper.readValue(input, User.class));
		// Clearing here keeps the Jackson injection from carrying into the Fastjson run, which
		// would otherwise start out already filtered.
		InterceptorContext.clearLocal();

		// Fresh configs are used instead of Fastjson's global ones, so only calls that pass these
		// configs see the filterable codecs.
		SerializeConfig serializeConfig = new SerializeConfig();
		ParserConfig parserConfig = new ParserConfig();
		FastjsonFilterableSerializer fastjsonSerializer = new FastjsonFilterableSerializer(User.class);
		FastjsonFilterableDeserializer fastjsonDeserializer = new FastjsonFilterableDeserializer(parserConfig,
				User.class, false);
		serializeConfig.put(User.class, fastjsonSerializer);
		parserConfig.putDeserializer(User.class, fastjsonDeserializer);
		System.out.println("Fastjson before: " + JSON.toJSONString(user, serializeConfig));
		// The Fastjson codecs are selected through the FASTJSON scope, with the same container
		// type as before.
		InterceptorContext.injectFilter(new UserContainer(), c -> fastjsonSerializer,
				c -> fastjsonDeserializer, CodecScope.FASTJSON);
		System.out.println("Fastjson after:  " + JSON.toJSONString(user, serializeConfig));
		System.out.println("Fastjson read:   " + JSON.parseObject(input, User.class, parserConfig));
		// The second injection is cleared before main returns, so no filter stays installed
		// afterwards.
		InterceptorContext.clearLocal();
	}
}
