/*
 * Log flags; the single constant FILE_DOWNLOAD carries its own name as value.
 */
package com.samsung.batch.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LogFlag {
	FILE_DOWNLOAD("FILE_DOWNLOAD");

	private final String value;
}
