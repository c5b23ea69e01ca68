/*
 * Stand-in for com.gitee.selrelor.aocache.annotations.AoCacheable, which no registry serves: a plain
 * runtime marker that nothing weaves, so every marked method or constructor keeps its result.
 */
package com.gitee.selrelor.aocache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记方法或构造器的结果可缓存
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface AoCacheable {
}
