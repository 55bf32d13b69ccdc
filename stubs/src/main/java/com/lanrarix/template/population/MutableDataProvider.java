// Stand-in for the document engine (outside code): its data provider API, the write side.
package com.lanrarix.template.population;

/**
 * A data provider whose values can be changed.
 */
public interface MutableDataProvider extends DataProvider {

	/** Replaces the values of the name with the text; a null value changes nothing. */
	void setString(String name, String value);

	/** Adds the provider as the next indexed value of the name. */
	void addDataProvider(String name, DataProvider provider);
}
