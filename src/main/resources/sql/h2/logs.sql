-- Application log analysis (io.cyrizo): the user's own log patterns (YCAppLogMyPatternH2DAO)
CREATE TABLE IF NOT EXISTS yc_applog_my_pattern (
  id INT AUTO_INCREMENT PRIMARY KEY,
  org_id INT,
  pattern VARCHAR(1250),
  api_key VARCHAR(255),
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_yc_applog_my_pattern_org ON yc_applog_my_pattern (org_id);
