/*
 * Builds a bean serializer builder for a bean description by taking the same steps as Jackson's
 * BeanSerializerFactory, but without building the serializer itself. It collects the bean
 * properties and removes overlapping type ids. It then adds virtual properties and removes
 * unwanted JDK and ignored properties, and only after that derives the Object Id handler from the
 * final list. Next it records the properties, the filter id, an optional any-getter writer and
 * view information on a JacksonBeanSerializerBuilder, and returns whatever that builder's
 * builder() method gives.
 */
package com.gitee.selrelor.beanfilter.core.json;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.PropertyMetadata;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.ser.AnyGetterWriter;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 构造{@link JacksonBeanSerializerBuilder}的{@link BeanSerializerFactory}，
 * 以与{@link BeanSerializerFactory}构造BeanSerializer相同的方式填充builder，但不调用build()
 */
public class JacksonBeanSerializerFactory extends BeanSerializerFactory {
	private static final long serialVersionUID = 1L;

	/**
	 * A shared instance, so callers need no factory of their own.
	 */
	public static final JacksonBeanSerializerFactory instance = new JacksonBeanSerializerFactory();

	protected JacksonBeanSerializerFactory() {
		// A null factory config means the default configuration, just as Jackson's own
		// BeanSerializerFactory.instance is created.
		super(null);
	}

	/**
	 * 填充Bean属性、虚拟属性、Object Id、过滤器id、any-getter与视图信息，返回{@link JacksonBeanSerializerBuilder#builder()}
	 */
	public JacksonBeanSerializerBuilder constructBeanSerializerBuilder(SerializerProvider prov,
			BeanDescription beanDesc) throws JsonMappingException {
		final SerializationConfig config = prov.getConfig();
		JacksonBeanSerializerBuilder builder = new JacksonBeanSerializerBuilder(beanDesc);
		builder.setConfig(config);

		List<BeanPropertyWriter> props = findBeanProperties(prov, beanDesc, builder);
		// findBeanProperties can return null. An empty mutable list takes its place so that
		// virtual properties can still be appended below.
		if (props == null) {
			props = new ArrayList<BeanPropertyWriter>();
		} else {
			props = removeOverlappingTypeIds(prov, beanDesc, builder, props);
		}
		// Virtual properties are added into props in place, which is why props must be a mutable
		// list at this point.
		prov.getAnnotationIntrospector().findAndAddVirtualProperties(config, beanDesc.getClassInfo(), props);
		props = filterUnwantedJDKProperties(config, beanDesc, props);
		// Annotation-based ignorals are applied after JDK property removal, so the Object Id
		// handler and the builder see only the surviving properties.
		props = filterBeanProperties(config, beanDesc, props);

		// The Object Id handler is derived from the final property list, so it must come after all
		// filtering and before the properties are stored.
		builder.setObjectIdWriter(constructObjectIdHandler(prov, beanDesc, props));
		builder.setProperties(props);
		builder.setFilterId(findFilterId(config, beanDesc));

		AnnotatedMember anyGetter = beanDesc.findAnyGetter();
		if (anyGetter != null) {
			JavaType anyType = anyGetter.getType();
			JavaType valueType = anyType.getContentType();
			JsonSerializer<?> anySer = findSerializerFromAnnotation(prov, anyGetter);
			// Without an annotated serializer, a MapSerializer is built for the any-getter's map
			// type. It uses static typing when the config enables it and a type serializer for the
			// map's value type.
			if (anySer == null) {
				anySer = MapSerializer.construct((Set<String>) null, anyType,
						config.isEnabled(MapperFeature.USE_STATIC_TYPING),
						createTypeSerializer(config, valueType), null, null, null);
			}
			// A synthetic optional property named after the any-getter gives the AnyGetterWriter
			// its property metadata.
			BeanProperty.Std anyProp = new BeanProperty.Std(PropertyName.construct(anyGetter.getName()),
					valueType, null, anyGetter, PropertyMetadata.STD_OPTIONAL);
			builder.setAnyGetter(new AnyGetterWriter(anyProp, anyGetter, anySer));
		}
		// Views are processed last because they act on the properties already stored in the
		// builder.
		processViews(config, builder);
		return builder.builder();
	}
}
