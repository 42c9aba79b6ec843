/*
 * Generates identifiers as random UUIDs with the hyphens removed, leaving 32 hexadecimal
 * characters.
 */
package com.samsung.common;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class IdGenService {

	public String getNextStringId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
