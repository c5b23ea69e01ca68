/*
 * Writes a bean as JSON through a BeanSerializer whose property list can be narrowed by a field
 * filter and whose values can be rewritten by a value filter, both held in a per-instance
 * SupplyFilter. Serialization that uses Jackson's filter-id path goes through the same
 * serializeFields as the plain path. serializeFields enters a thread-local serializing context
 * holding the bean and always exits it afterward. doSerializeFields first drops the writers the
 * field filter denies. When a value filter is present, it then wraps each remaining writer in
 * Writer, which passes the getter's result through the filter before writing.
 */
package com.gitee.selrelor.beanfilter.core.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.gitee.selrelor.beanfilter.core.CodecPhase;
import com.gitee.selrelor.beanfilter.core.CodecScene;
import com.gitee.selrelor.beanfilter.core.Filterable;
import com.gitee.selrelor.beanfilter.core.IFieldFilter;
import com.gitee.selrelor.beanfilter.core.IFilter;
import com.gitee.selrelor.beanfilter.core.LocalSupplyFilter;
import com.gitee.selrelor.beanfilter.core.RequestPhase;
import com.gitee.selrelor.beanfilter.core.SupplyFilter;
import com.gitee.selrelor.beanfilter.core.context.LocalContext;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 支持字段过滤与值过滤的{@link BeanSerializer}。
 */
public class JacksonFilterableSerializer extends BeanSerializer implements Filterable{
	private static final long serialVersionUID = 1224417865395279034L;
	/**
	 * Holds the filter that getSupplyFilter reads; injectFilter replaces it.
	 */
	private final LocalSupplyFilter localSupplyFilter;

	public JacksonFilterableSerializer(Class<?> beanClass) {
		// The builder is created from the class by createBeanSerializer.
		this(createBeanSerializer(beanClass));
	}

	private JacksonFilterableSerializer(JacksonBeanSerializerBuilder builder) {
		super(builder.getBeanDescription().getType()
				, builder, builder.buildProperties(), builder.getFilteredProperties());
		localSupplyFilter = new LocalSupplyFilter(handledType()
				, RequestPhase.SERIALIZING, CodecScene.JACKSON);
	}

	/**
	 * 返回应用于当前serializer的过滤器。
	 */
	protected SupplyFilter getSupplyFilter(){
		return localSupplyFilter.getSupplyFilter();
	}

	@Override
	public void injectFilter(Supplier<? extends IFilter> fieldFilterSupplier,
			Supplier<? extends IFilter> valueFilterSupplier, CodecPhase codecPhase) {
		// When both suppliers are null the current filter stays in place.
		if(fieldFilterSupplier != null || valueFilterSupplier != null){
			// 合并字段过滤器与值过滤器
			SupplyFilter supplyFilter = SupplyFilter.combine2(fieldFilterSupplier, valueFilterSupplier);
			localSupplyFilter.setSupplyFilter(supplyFilter);
		}
	}

	@Override
	protected void serializeFieldsFiltered(Object bean, JsonGenerator gen, SerializerProvider provider)
			throws IOException, JsonGenerationException {
		// Sends the filter-id path through the same context handling and filtering;
		// doSerializeFields still applies any PropertyFilter found for the id.
		serializeFields(bean, gen, provider);
	}

	/**
	 * 见父类{@link BeanSerializer#serializeFields(Object, JsonGenerator, SerializerProvider)}，修改部分代码,
	 * 使其支持字段过滤与值过滤
	 */
	@Override
	protected void serializeFields(Object bean, JsonGenerator gen, SerializerProvider prov)
			throws IOException{

		// 设置当前线程的序列化上下文
		try {
			LocalContext.enteringEnv(bean, RequestPhase.SERIALIZING
					, CodecScene.JACKSON);
			doSerializeFields(bean, gen, prov);
		} finally {
			LocalContext.exitingEnv();
			
		}
		
	}

	protected void doSerializeFields(Object bean, JsonGenerator gen, SerializerProvider prov)
			throws IOException {
		final BeanPropertyWriter[] props;
        // When a view is active, the view-specific list is used, and it may contain null entries.
        if (_filteredProps != null && prov.getActiveView() != null) {
            props = filterProperty(_filteredProps);
        } else {
            props = filterProperty(_props);
        }

        PropertyFilter filter = (_propertyFilterId != null)
                ? findPropertyFilter(prov, _propertyFilterId, bean) : null;

        int i = 0;

        try {
            for (final int len = props.length; i < len; ++i) {
    			BeanPropertyWriter prop = props[i];
                if (prop != null) { // can have nulls in filtered list
                	// Only the value filter triggers wrapping, so a new Writer is created per
                	// property on every serialization.
                	if(getSupplyFilter().getValueFilter() != null){
                		prop = new Writer(prop);
                	}
                    if (filter != null) {
                        filter.serializeAsField(bean, gen, prov, prop);
                    } else {
                        prop.serializeAsField(bean, gen, prov);
                    }
                }
            }
            if (_anyGetterWriter != null) {
                if (filter != null) {
                    _anyGetterWriter.getAndFilter(bean, gen, prov, filter);
                } else {
                    _anyGetterWriter.getAndSerialize(bean, gen, prov);
                }
            }
        } catch(Exception e) {
            // i equals props.length only after the loop has completed, so the failure came from
            // the any-getter. props is the filtered array, so props[i] is the writer that failed.
            String name = (i == props.length) ? "[anySetter]" : props[i].getName();
            wrapAndThrow(prov, e, bean, name);
        } catch(StackOverflowError e) { // Bit tricky, can't really wrap... so:
            // Let's specify problematic property name, to give hint
            JsonMappingException mapE = new JsonMappingException(gen, "Infinite recursion (StackOverflowError)", e);
            String name = (i == props.length) ? "[anySetter]" : props[i].getName();
            mapE.prependPath(new JsonMappingException.Reference(bean, name));
            throw mapE;
        }
	}
	/**
	 * Without a field filter the input array is returned as is. Otherwise a new array holds only
	 * the permitted writers, in input order; the null entries of a view's list are dropped.
	 */
	private BeanPropertyWriter[] filterProperty(BeanPropertyWriter[] input){
		IFieldFilter filter = getSupplyFilter().getFieldFilter();
		if(filter != null){
			ArrayList<BeanPropertyWriter> list = new ArrayList<BeanPropertyWriter>();
			for(BeanPropertyWriter writer: input){
				// Null entries are dropped here, and each remaining writer is checked by name
				// against the bean's handled type.
				if(writer != null && getSupplyFilter().permit(handledType(), writer.getName())){
					list.add(writer);
				}
			}
			return list.toArray(new BeanPropertyWriter[0]);
		} else {
			return input;
		}
	}

	/**
	 * 见父类{@link BeanPropertyWriter#serializeAsField(Object, JsonGenerator, SerializerProvider)}，
	 * 修改其中处理属性值部分代码。
	 */
	class Writer extends BeanPropertyWriter{
		/**
		 * Takes over the base writer's serializers, name and settings.
		 */
		public Writer(BeanPropertyWriter base) {
			super(base);
		}

		@Override
		public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov)
				throws Exception {
			// The filtered value drives every check below, so null handling and suppression apply
			// to what the filter returned, not to the raw getter value.
			Object value = getSupplyFilter().process(handledType(), getName(), get(bean));
			// Null handling is bit different, check that first
			if (value == null) {
				// Without a null serializer, a null value omits the field entirely, name included.
				if (_nullSerializer != null) {
					gen.writeFieldName(_name);
					_nullSerializer.serialize(null, gen, prov);
				}
				return;
			}
			JsonSerializer<Object> ser = _serializer;
			// With no fixed serializer, one is looked up by the value's runtime class and cached
			// in the dynamic map.
			if (ser == null) {
				Class<?> cls = value.getClass();
				PropertySerializerMap map = _dynamicSerializers;
				ser = map.serializerFor(cls);
				if (ser == null) {
					ser = _findAndAddDynamic(map, cls, prov);
				}
			}
			// MARKER_FOR_EMPTY suppresses empty values; any other suppressable value suppresses
			// values equal to it.
			if (_suppressableValue != null) {
				if (MARKER_FOR_EMPTY == _suppressableValue) {
					if (ser.isEmpty(prov, value)) {
						return;
					}
				}
				else if (_suppressableValue.equals(value)) {
					return;
				}
			}
			if (value == bean) {
				if (_handleSelfReference(bean, gen, prov, ser)) {
					return;
				}
			}
			gen.writeFieldName(_name);
			// If the filter returns a value outside the declared type, for example a String for an
			// Integer property, the serializer is looked up by the value's runtime class.
			// Properties with a primitive declared type skip this lookup.
			if(!getType().isPrimitive() && !getType().isTypeOrSuperTypeOf(value.getClass())){// 子类对象
				ser = prov.findValueSerializer(value.getClass());
			}
			// A type serializer adds polymorphic type information around the value.
			if (_typeSerializer == null) {
				ser.serialize(value, gen, prov);
			} else {
				ser.serializeWithType(value, gen, prov, _typeSerializer);
			}
		}
	}
	private static JacksonBeanSerializerBuilder createBeanSerializer(Class<?> beanClass) {
		try{
			// Introspects the class with a new ObjectMapper's default serialization config. The
			// builder comes from JacksonBeanSerializerFactory.instance, using a provider created
			// with that factory.
			JavaType type = TypeFactory.defaultInstance().constructType(beanClass);
			ObjectMapper mapper = new ObjectMapper();
			BeanDescription desc = mapper.getSerializationConfig().introspect(type);
			SerializerProvider provider = ((DefaultSerializerProvider)mapper.getSerializerProvider())
					.createInstance(mapper.getSerializationConfig()
									, JacksonBeanSerializerFactory.instance);
	        return JacksonBeanSerializerFactory.instance.constructBeanSerializerBuilder(provider, desc);
		}catch(Exception e){
			// Any failure becomes an ExceptionInInitializerError, which is an Error.
			throw new ExceptionInInitializerError(e);
		}
	}
}
