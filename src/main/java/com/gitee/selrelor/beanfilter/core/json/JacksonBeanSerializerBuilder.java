/*
 * Extends Jackson's BeanSerializerBuilder to expose its collected state step by step. setConfig
 * supplies the serialization config, builder applies access fixes to the any-getter and type id,
 * and buildProperties turns the collected property writers into an array. setConfig must come
 * first, since both other methods may read _config.
 */
package com.gitee.selrelor.beanfilter.core.json;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder;

class JacksonBeanSerializerBuilder extends BeanSerializerBuilder
{
	/**
	 * Shared across calls and returned when there are no properties but an any-getter or object id
	 * writer exists.
	 */
	private static final BeanPropertyWriter[] NO_PROPERTIES = new BeanPropertyWriter[0];
	JacksonBeanSerializerBuilder(BeanDescription beanDesc) {
		super(beanDesc);
	}
    JacksonBeanSerializerBuilder(BeanSerializerBuilder src) {
		super(src);
	}
    public void setConfig(SerializationConfig config) {
    	_config = config;
    }
	JacksonBeanSerializerBuilder builder() {
        if (_anyGetter != null) {
            _anyGetter.fixAccess(_config);
        }
        if (_typeId != null) {
            if (_config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
                _typeId.fixAccess(_config.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
            }
        }
        return this;
    }
	BeanPropertyWriter[] buildProperties() {
        BeanPropertyWriter[] properties;
        if (_properties == null || _properties.isEmpty()) {
            // null means there is nothing at all to write, which callers can tell apart from the
            // empty NO_PROPERTIES array.
            if (_anyGetter == null && _objectIdWriter == null) { // no properties, that's fine
            	return null;
            }
            properties = NO_PROPERTIES;
        } else {
            int len = _properties.size();
            properties = new BeanPropertyWriter[len];
            _properties.toArray(properties);
            // Access fixing happens only when CAN_OVERRIDE_ACCESS_MODIFIERS is enabled; otherwise
            // the writers are returned as collected.
            if (_config.isEnabled(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS)) {
            	for (int i = 0, end = properties.length; i < end; ++i) {
            		properties[i].fixAccess(_config);
            	}
            }
        }
        return properties;
	}
}
