package com.lanrarix.web.service.util;

/**
 * Masks secrets (access keys, passwords, attachments) before they are logged.
 */
public class DataMasking {

	/** How a value is masked. */
	public enum MaskType {
		/**
		 * The front half is replaced by '*' and the back half shown, so the length is kept: e.g.
		 * "ABCDEFGH" gives "****EFGH".
		 */
		MASK_FRONT_HALF,
		/** The first ten characters are shown, then "..." and the full length, e.g. "PD94bWwgdm...[5120]". */
		MASK_SHOW_FIRST_TEN_CHARS
	}

	/** The masked value; null stays null. */
	public static String mask(final String value, final MaskType type) {
		if (value == null) {
			return null;
		}
		if (type == MaskType.MASK_SHOW_FIRST_TEN_CHARS) {
			// A value of ten characters or fewer is returned whole.
			return value.length() <= 10 ? value : value.substring(0, 10) + "...[" + value.length() + "]";
		}
		// For an odd length the shown back half is the longer one: "ABCDE" gives "**CDE". Any type
		// other than MASK_SHOW_FIRST_TEN_CHARS ends up here.
		final int half = value.length() / 2;
		return "*".repeat(half) + value.substring(half);
	}
}
