-- Build records: execreation_build_details (DBUtilImpl, DataBaseUtilImpl) and ExeCreationBuildDetails (DataBaseUtil),
-- with the users and passwords that the code names. Run as MariaDB's root: mysql < db/schema.sql

CREATE DATABASE IF NOT EXISTS execreation_build_details;

CREATE TABLE IF NOT EXISTS execreation_build_details.binarycreation_build_details (
	id INT AUTO_INCREMENT PRIMARY KEY,
	build_id VARCHAR(255),
	task_name VARCHAR(255),
	product_id VARCHAR(255),
	product_name VARCHAR(255),
	branch_name VARCHAR(255),
	unique_id VARCHAR(255),
	input_zip_name VARCHAR(255),
	output_binary_name VARCHAR(255),
	binary_key VARCHAR(255),
	binary_source_dir VARCHAR(255),
	mail_id VARCHAR(255),
	time_limit VARCHAR(255),
	available_gateway_ports VARCHAR(255),
	suitable_server VARCHAR(255),
	server_name VARCHAR(255),
	allocated_gateway_port VARCHAR(255),
	allocated_port VARCHAR(255),
	start_time VARCHAR(255),
	end_time VARCHAR(255),
	duration_time VARCHAR(255),
	status VARCHAR(255),
	process VARCHAR(255),
	build_running_status VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS execreation_build_details.binary_creation_build_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	build_id VARCHAR(255),
	task_name VARCHAR(255),
	product_name VARCHAR(255),
	branch_name VARCHAR(255),
	unique_id VARCHAR(255),
	input_zip_name VARCHAR(255),
	output_binary_name VARCHAR(255),
	binary_key VARCHAR(255),
	binary_source_dir VARCHAR(255),
	mail_id VARCHAR(255),
	time_limit VARCHAR(255),
	suitable_server VARCHAR(255),
	server_name VARCHAR(255),
	allocated_port VARCHAR(255),
	start_time VARCHAR(255),
	end_time VARCHAR(255),
	duration_time VARCHAR(255),
	status VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS execreation_build_details.binary_creation_process_details (
	binary_creation_build_info_id VARCHAR(255),
	task_name VARCHAR(255),
	product_name VARCHAR(255),
	branch_name VARCHAR(255),
	process VARCHAR(255),
	start_time VARCHAR(255),
	end_time VARCHAR(255),
	duration_time VARCHAR(255),
	status VARCHAR(255)
);

CREATE DATABASE IF NOT EXISTS ExeCreationBuildDetails;

CREATE TABLE IF NOT EXISTS ExeCreationBuildDetails.ExeCreationClientInfo (
	RegressionId INT AUTO_INCREMENT PRIMARY KEY,
	buildId VARCHAR(255),
	uniqueid VARCHAR(255),
	message VARCHAR(255),
	starttime BIGINT,
	endtime BIGINT,
	status VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ExeCreationBuildDetails.ExeCreationProcessTimeDetails (
	buildId VARCHAR(255),
	uniqueId VARCHAR(255),
	message VARCHAR(255),
	duration BIGINT
);

-- IDBUtil's user
CREATE USER IF NOT EXISTS '<DB_USER>'@'%' IDENTIFIED BY '<DB_PASSWORD>';
GRANT ALL ON execreation_build_details.* TO '<DB_USER>'@'%';
-- DataBaseUtilImpl's user
CREATE USER IF NOT EXISTS '<db-user>'@'%' IDENTIFIED BY '<db-password>';
GRANT ALL ON execreation_build_details.* TO '<db-user>'@'%';
-- DataBaseUtil's root with an empty password over TCP; the local socket login stays
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('');
