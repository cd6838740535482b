-- Application log analysis (io.cyrizo): occurrences of log-error rules (LogErrorDBDAO) and the cloud log-error rules (YcLogErrorSettingsDAO)
CREATE TABLE IF NOT EXISTS ycc_log_error (
  log_error_id INT AUTO_INCREMENT PRIMARY KEY,
  org_id INT,
  org_name VARCHAR(255),
  app_name VARCHAR(255),
  log_file VARCHAR(255),
  match_pattern VARCHAR(1250),
  raw_log_line VARCHAR(1250),
  occurence_at TIMESTAMP NULL,
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  INDEX idx_ycc_log_error_match (org_name, app_name, log_file, occurence_at)
);
CREATE TABLE IF NOT EXISTS ycc_log_error_settings (
  id INT AUTO_INCREMENT PRIMARY KEY,
  org_id INT,
  org_name VARCHAR(255),
  app_name VARCHAR(255),
  api_key VARCHAR(255),
  match_pattern VARCHAR(1250),
  match_criteria VARCHAR(50),
  time_window VARCHAR(50),
  count INT,
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  INDEX idx_ycc_log_error_settings_org (org_id)
);
