// Stand-in for the document engine (outside code): its in-memory data provider.
package com.lanrarix.template.population;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A data provider held in memory. Each name keeps its values in order; a value is a String, a
 * Boolean or a nested DataProvider.
 */
public class MemoryDataProvider implements MutableDataProvider, Cleanable {

	private final Map<String, List<Object>> values = new LinkedHashMap<>();

	/** The top-level names, whatever kind of value they hold, in the order they were added. */
	public Set<String> getStringKeys() {
		return new LinkedHashSet<>(values.keySet());
	}

	@Override
	public String getString(final String name) {
		final Object value = first(name);
		return value instanceof String || value instanceof Boolean ? value.toString() : null;
	}

	@Override
	public boolean getBoolean(final String name) {
		final Object value = first(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value instanceof String && Boolean.parseBoolean(((String) value).trim());
	}

	@Override
	public boolean hasStringKey(final String name) {
		return first(name) instanceof String;
	}

	@Override
	public boolean hasBooleanKey(final String name) {
		return first(name) instanceof Boolean;
	}

	@Override
	public boolean hasDataProviderKey(final String name) {
		return first(name) instanceof DataProvider;
	}

	@Override
	public DataProvider getDataProvider(final String name, final int index) {
		final List<Object> list = values.get(name);
		if (list == null || index < 0 || index >= list.size()) {
			return null;
		}
		final Object value = list.get(index);
		return value instanceof DataProvider ? (DataProvider) value : null;
	}

	@Override
	public void setString(final String name, final String value) {
		if (value != null) {
			set(name, value);
		}
	}

	@Override
	public void addDataProvider(final String name, final DataProvider provider) {
		append(name, provider);
	}

	/** Adds a String, Boolean or DataProvider as the next indexed value of the name. */
	void append(final String name, final Object value) {
		values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	/** Empties this provider and the nested providers it holds. */
	@Override
	public void cleanup() {
		for (final List<Object> list : values.values()) {
			for (final Object value : list) {
				if (value instanceof Cleanable) {
					((Cleanable) value).cleanup();
				}
			}
		}
		values.clear();
	}

	private void set(final String name, final Object value) {
		final List<Object> list = new ArrayList<>();
		list.add(value);
		values.put(name, list);
	}

	private Object first(final String name) {
		final List<Object> list = values.get(name);
		return list == null || list.isEmpty() ? null : list.get(0);
	}
}
