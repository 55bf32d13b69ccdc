// Stand-in for the document engine (outside code): release of a data provider's content.
package com.lanrarix.template.population;

/**
 * Something that holds content it can let go of once a render is done.
 */
public interface Cleanable {

	void cleanup();
}
