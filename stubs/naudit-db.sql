-- Database and user for the event table that the reports and the tests use (run as the MariaDB root user).
CREATE DATABASE IF NOT EXISTS naudit;
CREATE USER IF NOT EXISTS 'naudit'@'127.0.0.1' IDENTIFIED BY 'naudit';
CREATE USER IF NOT EXISTS 'naudit'@'localhost' IDENTIFIED BY 'naudit';
GRANT ALL ON naudit.* TO 'naudit'@'127.0.0.1';
GRANT ALL ON naudit.* TO 'naudit'@'localhost';
