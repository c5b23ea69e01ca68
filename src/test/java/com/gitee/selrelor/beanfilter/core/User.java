/*
 * A test bean with string, int and nested-bean fields. sample() fills every field, so each test
 * can see whether a field was dropped or replaced.
 */
package com.gitee.selrelor.beanfilter.core;

/**
 * 测试用Bean
 */
public class User {
	public String name;
	public String phone;
	public String userName;
	public int age;
	/**
	 * A nested bean, used to check that a blacklisted field drops the whole nested object.
	 */
	public Address address;

	public static class Address {
		public String city;
	}

	public static User sample() {
		User user = new User();
		user.name = "Tom";
		user.phone = "13812345678";
		user.userName = "tom";
		user.age = 3;
		user.address = new Address();
		user.address.city = "Paris";
		return user;
	}
}
