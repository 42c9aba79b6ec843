package com.samsung.authentication;

import java.security.Principal;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the larger program's signed-in account: sign-in is not part of this service.
 * The current user is the principal of the current HTTP request, or none.
 */
@Getter
@RequiredArgsConstructor
public class Account {
	private final String userId;

	public static Account currentUser() {
		if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
			Principal principal = attributes.getRequest().getUserPrincipal();
			if (principal != null) {
				return new Account(principal.getName());
			}
		}
		return null;
	}
}
