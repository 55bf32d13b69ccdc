// Stand-in for the document engine (outside code): its data provider API, the read side.
package com.lanrarix.template.population;

/**
 * A tree of named values: strings, booleans and nested providers. A name may hold several values
 * (a repeated XML element or a JSON array); they are reached by index.
 */
public interface DataProvider {

	/**
	 * The first value of the name as text ("true"/"false" for a boolean), or null when the name is
	 * absent or holds a nested provider.
	 */
	String getString(String name);

	/** The first value of the name as a boolean: a boolean as stored, text as Boolean.parseBoolean; false when absent. */
	boolean getBoolean(String name);

	/** True when the first value of the name is text. */
	boolean hasStringKey(String name);

	/** True when the first value of the name is a boolean. */
	boolean hasBooleanKey(String name);

	/** True when the first value of the name is a nested provider. */
	boolean hasDataProviderKey(String name);

	/** The nested provider at the index of the name's values, or null when there is none. */
	DataProvider getDataProvider(String name, int index);
}
