-- Application log analysis (io.cyrizo): occurrences of log-error rules (LogErrorPostgresDAO) and the user's own log patterns (YCAppLogMyPatternPostGresDAO)
CREATE TABLE IF NOT EXISTS log_error (
  log_error_id SERIAL PRIMARY KEY,
  org VARCHAR(255),
  app VARCHAR(255),
  log_file VARCHAR(255),
  match_pattern VARCHAR(1250),
  raw_log_line VARCHAR(1250),
  occurred_at TIMESTAMP,
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_log_error_match ON log_error (org, app, log_file, match_pattern, occurred_at);
CREATE TABLE IF NOT EXISTS yc_applog_my_pattern (
  id SERIAL PRIMARY KEY,
  org_id INT,
  pattern VARCHAR(1250),
  api_key VARCHAR(255),
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_yc_applog_my_pattern_org ON yc_applog_my_pattern (org_id);
