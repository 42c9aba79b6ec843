/*
 * Request helpers: UTF-8 URL decoding and the client address.
 */
package com.samsung.common.util;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class WebUtil {

	public String getDecodedRequestUrl(String url) {
		// Plus signs also decode to spaces, and a malformed percent escape throws
		// IllegalArgumentException.
		return URLDecoder.decode(url, StandardCharsets.UTF_8);
	}

	public String getClientIp(HttpServletRequest request) {
		// This is the address of the immediate peer as the servlet container reports it.
		return request.getRemoteAddr();
	}
}
