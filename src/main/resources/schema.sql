CREATE TABLE IF NOT EXISTS attach_file (
	file_id VARCHAR(64) PRIMARY KEY,
	file_name VARCHAR(1000),
	file_path_name VARCHAR(1000),
	file_size BIGINT,
	owner_object_pk_id VARCHAR(64),
	file_extension_name VARCHAR(64),
	description VARCHAR(1000),
	from_date VARCHAR(8),
	thru_date VARCHAR(8),
	file_mime_type_name VARCHAR(255),
	deleted BOOLEAN DEFAULT FALSE NOT NULL,
	download_type VARCHAR(100),
	order_idx INT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS sys_use_log (
	log_occur_id VARCHAR(64) PRIMARY KEY,
	description VARCHAR(1000),
	node_id VARCHAR(100),
	user_id VARCHAR(100),
	use_from_date VARCHAR(8),
	use_from_hhmmss VARCHAR(6),
	use_thru_datetime TIMESTAMP,
	response_time BIGINT,
	path VARCHAR(2000),
	parameter VARCHAR(4000),
	url VARCHAR(4000),
	use_ip VARCHAR(100),
	browser_type_name VARCHAR(1000),
	log_flag VARCHAR(50),
	req_type VARCHAR(20),
	first_reg_datetime TIMESTAMP,
	menu_id VARCHAR(100),
	page_id VARCHAR(100),
	method VARCHAR(10)
);
