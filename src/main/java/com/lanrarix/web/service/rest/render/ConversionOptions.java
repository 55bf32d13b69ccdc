package com.lanrarix.web.service.rest.render;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.population.DataProvider;

/**
 * What a combined document is made as: the request it answers and the format it is written in.
 */
public class ConversionOptions {

	/**
	 * The request data supplies outputName, which RenderCombiner uses to name a zipped combined
	 * document.
	 */
	private final DataProvider instructionData;
	/**
	 * The format supplies the file suffix and the extension of the entry name.
	 */
	private final ConversionFormat format;

	/**
	 * @param instructionData the request provider of the render (its parameters, and under "data" the data)
	 * @param format          the format of the combined document
	 */
	public ConversionOptions(final DataProvider instructionData, final ConversionFormat format) {
		this.instructionData = instructionData;
		this.format = format;
	}

	public DataProvider getInstructionData() {
		return instructionData;
	}

	public ConversionFormat getFormat() {
		return format;
	}
}
