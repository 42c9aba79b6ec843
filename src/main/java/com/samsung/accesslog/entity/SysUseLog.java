/*
 * Holds one system-use record, such as a file download. Lombok @Data generates its getters,
 * setters, equals, hashCode and a toString that lists every field, which the info log relies on.
 */
package com.samsung.accesslog.entity;

import com.samsung.accesslog.enums.ReqType;

import java.util.Date;

import lombok.Data;

/**
 * 시스템 사용 이력
 *
 */
@Data
public class SysUseLog {
	private String logOccurId;
	private String description;
	private String nodeId;
	private String userId;
	private String useFromDate;
	private String useFromHhmmss;
	private Date useThruDatetime;
	private long responseTime;
	private String path;
	private String parameter;
	private String url;
	private String useIp;
	private String browserTypeName;
	private String logFlag;
	private ReqType reqType;
	private Date firstRegDatetime;
	private String menuId;
	private String pageId;
	private String method;
}
