package com.lanrarix.web.service.common;

import java.util.regex.Pattern;

import com.lanrarix.service.validation.ValidationResult;
import com.lanrarix.web.service.init.ServiceProperties;

/**
 * Checks a name against two regular expressions from the settings, one for a bare name and one
 * for a name with its path; a name that matches either one whole passes.
 */
public class RegexPairValidator {

	private final Pattern namePattern;
	private final Pattern nameAndPathPattern;

	private RegexPairValidator(final Pattern namePattern, final Pattern nameAndPathPattern) {
		this.namePattern = namePattern;
		this.nameAndPathPattern = nameAndPathPattern;
	}

	/**
	 * @param nameRegexKey        the setting holding the regular expression of a bare name
	 * @param nameAndPathRegexKey the setting holding the regular expression of a name with its path
	 * @throws IllegalStateException when a setting is missing
	 */
	public static RegexPairValidator fromPropertyKeys(final String nameRegexKey, final String nameAndPathRegexKey) {
		// Both settings are read and compiled when the validator is created, so a missing or
		// invalid expression fails there and not on first use.
		return new RegexPairValidator(compile(nameRegexKey), compile(nameAndPathRegexKey));
	}

	public ValidationResult validate(final String value) {
		// matches() requires the whole value to match, so a partial match never passes. A null
		// value always fails.
		if (value != null && (namePattern.matcher(value).matches() || nameAndPathPattern.matcher(value).matches())) {
			return ValidationResult.VALID;
		}
		// The message quotes both expressions so the caller can see which forms are accepted.
		return new ValidationResult(false, "It must match [" + namePattern.pattern() + "] or [" + nameAndPathPattern.pattern() + "]");
	}

	private static Pattern compile(final String key) {
		final String regex = ServiceProperties.get(key);
		// An empty expression is treated the same as a missing setting.
		if (regex == null || regex.isEmpty()) {
			throw new IllegalStateException("The setting " + key + " is missing");
		}
		// An invalid expression throws PatternSyntaxException here.
		return Pattern.compile(regex);
	}
}
