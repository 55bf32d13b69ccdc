package com.lanrarix.web.service.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.account.error.AccountEnvironmentError.DocumentationVisibility;

/**
 * Marks a REST service with its application area and whether its documentation is public.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceDocumentation {

	/**
	 * Neither element has a default, so every annotated service must set both. RUNTIME retention
	 * keeps them readable through reflection.
	 */
	ApplicationArea area();

	DocumentationVisibility visibility();
}
