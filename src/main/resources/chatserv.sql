-- Database, account and table of the chat server; safe to run again.
CREATE DATABASE IF NOT EXISTS chatserv;
CREATE USER IF NOT EXISTS 'chat'@'localhost' IDENTIFIED BY '<db-password>';
CREATE USER IF NOT EXISTS 'chat'@'127.0.0.1' IDENTIFIED BY '<db-password>';
GRANT ALL PRIVILEGES ON chatserv.* TO 'chat'@'localhost';
GRANT ALL PRIVILEGES ON chatserv.* TO 'chat'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS chatserv.user (
	id INT AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(255) NOT NULL,
	-- SHA1 hex string
	password CHAR(40) NOT NULL,
	-- user names separated by spaces
	blocked TEXT NOT NULL,
	broadcast TEXT NOT NULL
);
