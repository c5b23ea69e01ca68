/*
 * Subclasses AroundClosure so that run hands the saved state to convertValue_aroundBody0 as value,
 * target type and join point.
 */
package com.gitee.selrelor.beanfilter.core.json;

import com.fasterxml.jackson.databind.JavaType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class JacksonFilterableDeserializer$AjcClosure1 extends AroundClosure {
    public JacksonFilterableDeserializer$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // State slots are positional: 0 is the value, 1 the JavaType, 2 the JoinPoint.
        return JacksonFilterableDeserializer.convertValue_aroundBody0(state[0], (JavaType) state[1], (JoinPoint) state[2]);
    }
}
