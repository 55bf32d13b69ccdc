package com.lanrarix.web.service.rest;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jakarta.ws.rs.core.HttpHeaders;

/**
 * Request headers for tests: answers getRequestHeader and getHeaderString from name/value pairs.
 */
public class TestHeaders {

	public static HttpHeaders of(final String... nameValues) {
		final Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < nameValues.length; i += 2) {
			map.put(nameValues[i], List.of(nameValues[i + 1]));
		}
		return (HttpHeaders) Proxy.newProxyInstance(TestHeaders.class.getClassLoader(), new Class<?>[] { HttpHeaders.class },
				(proxy, method, args) -> {
					final List<String> values = map.get(args[0]);
					if (method.getName().equals("getRequestHeader")) {
						return values;
					}
					if (method.getName().equals("getHeaderString")) {
						return values == null ? null : String.join(",", values);
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
