/*
 * Records system-use entries in one of two ways. insertAccessLog inserts the entry through the
 * MyBatis SqlSession under the mapped statement name insertSysUseLog. logAccess writes the entry
 * to the application log at info level instead.
 */
package com.samsung.accesslog;

import com.samsung.accesslog.entity.SysUseLog;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 접근 이력 저장
 *
 */
@Service
public class AccessLogService {
	private static final Logger log = LogManager.getLogger(AccessLogService.class);

	private final SqlSession sqlSession;

	public AccessLogService(SqlSession sqlSession) {
		this.sqlSession = sqlSession;
	}

	public void insertAccessLog(SysUseLog sysUseLog) {
		sqlSession.insert("insertSysUseLog", sysUseLog);
	}

	public void logAccess(SysUseLog sysUseLog) {
		// The placeholder takes the entry's Lombok-generated toString, so the line lists every
		// field, for example description=report.txt.
		log.info("Access: {}", sysUseLog);
	}
}
