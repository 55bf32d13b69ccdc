package com.lanrarix.web.service.rest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A structured part of a response: named string outputs, named nested sections, named lists of
 * sections, and optionally a list of whole responses.
 */
public class ApiServiceResponse {

	/**
	 * Insertion order is kept, so outputs are serialized in the order they were added.
	 */
	private final Map<String, String> outputs = new LinkedHashMap<>();
	/**
	 * These three stay null until set, and every serializer checks for null before reading them.
	 */
	private Map<String, ApiServiceResponse> sections;
	private Map<String, List<ApiServiceResponse>> sectionLists;
	/**
	 * When set, the pickup serializers write one element per entry instead of this object's own
	 * fields.
	 */
	private List<ApiServiceResponse> responses;

	/** The outputs, in the order added; never null. */
	public Map<String, String> getOutputs() {
		return outputs;
	}

	/** The nested sections, or null. */
	public Map<String, ApiServiceResponse> getSections() {
		return sections;
	}

	public void setSections(final Map<String, ApiServiceResponse> sections) {
		this.sections = sections;
	}

	/** The lists of sections, or null. */
	public Map<String, List<ApiServiceResponse>> getSectionLists() {
		return sectionLists;
	}

	public void setSectionLists(final Map<String, List<ApiServiceResponse>> sectionLists) {
		this.sectionLists = sectionLists;
	}

	/** The responses this one stands for, or null when it is a single response. */
	public List<ApiServiceResponse> getResponses() {
		return responses;
	}

	public void setResponses(final List<ApiServiceResponse> responses) {
		this.responses = responses;
	}
}
