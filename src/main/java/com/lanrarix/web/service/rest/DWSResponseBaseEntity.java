package com.lanrarix.web.service.rest;

/**
 * A response entity that the JAX-RS runtime writes itself, as JSON or XML.
 */
public interface DWSResponseBaseEntity {
}
