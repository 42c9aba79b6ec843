/*
 * Request kinds for a system-use record; WEB is the only one.
 */
package com.samsung.accesslog.enums;

public enum ReqType {
	WEB
}
