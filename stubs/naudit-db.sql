-- Database and user for the event table that the reports and the tests use (run as the MariaDB root user).
CREATE DATABASE IF NOT EXISTS naudit;
CREATE USER IF NOT EXISTS 'naudit'@'127.0.0.1' IDENTIFIED BY 'naudit';
CREATE USER IF NOT EXISTS 'naudit'@'localhost' IDENTIFIED BY 'naudit';
GRANT ALL ON naudit.* TO 'naudit'@'127.0.0.1';
GRANT ALL ON naudit.* TO 'naudit'@'localhost';

-- The log server's event table (the log-server stand-in inserts into it with -db:).
CREATE TABLE IF NOT EXISTS naudit.NAuditEvents (
  SourceIP INT NOT NULL DEFAULT 0, ClientTimestamp BIGINT NOT NULL, ClientMS INT NOT NULL DEFAULT 0,
  ServerTimestamp BIGINT NOT NULL, SessionID INT NOT NULL, Component VARCHAR(255),
  EventID INT NOT NULL, Severity INT NOT NULL, `Grouping` INT NOT NULL DEFAULT 0,
  Originator VARCHAR(255), OriginatorType INT NOT NULL DEFAULT 0, Target VARCHAR(255),
  TargetType INT NOT NULL DEFAULT 0, SubTarget VARCHAR(255), Text1 VARCHAR(255), Text2 VARCHAR(255),
  Text3 VARCHAR(255), Value1 INT NOT NULL DEFAULT 0, Value2 INT NOT NULL DEFAULT 0,
  Value3 INT NOT NULL DEFAULT 0, MIMEType INT NOT NULL DEFAULT 0, DataSize INT NOT NULL DEFAULT 0,
  Data BLOB, Signature VARBINARY(512)) DEFAULT CHARSET=utf8mb4;
