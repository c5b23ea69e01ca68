/*
 * Converts field names from snake_case to lower camelCase with Guava's CaseFormat. Only names that
 * contain an underscore are converted, and a Guava Function wraps that check for APIs that take
 * functions.
 */
package com.gitee.selrelor.beanfilter.core.utils;

import com.google.common.base.CaseFormat;
import com.google.common.base.Function;

/**
 * 字段名命名风格转换：snake-case（user_name）与小驼峰camel-case（userName）
 */
public class CaseSupport {
	/**
	 * 将snake-case名称转为camel-case，其它名称原样返回
	 */
	public static final Function<String, String> TO_CAMEL_CASE_IF_SNAKE = new Function<String, String>() {
		@Override
		public String apply(String input) {
			return toCamelcaseIfSnake(input);
		}
	};

	/**
	 * 是否为snake-case名称，不含下划线的名称不是snake-case
	 */
	public static boolean isSnakecase(String name) {
		// Null counts as not snake-case, so toCamelcaseIfSnake returns a null name unchanged.
		return name != null && name.indexOf('_') >= 0;
	}

	/**
	 * snake-case名称转为camel-case，例如"user_name"转为"userName"
	 */
	public static String toCamelcase(String name) {
		return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name);
	}

	/**
	 * 为snake-case名称时转为camel-case，否则原样返回
	 */
	public static String toCamelcaseIfSnake(String name) {
		// A name without an underscore, such as "userName", is returned as the same instance.
		return isSnakecase(name) ? toCamelcase(name) : name;
	}
}
