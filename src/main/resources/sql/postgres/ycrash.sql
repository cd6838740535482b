-- Incidents (com.renvalor.ycrash): the incident index (YcIncidentsPostgresDAO), the storage/DB sync flag (KeyValuePostgresDAO)
-- and the M3 metrics (dao.m3.postgresEE)
CREATE TABLE IF NOT EXISTS yc_incidents_info (
  incident_id SERIAL PRIMARY KEY,
  ou VARCHAR(255),
  incident_year_month VARCHAR(255),
  timestamp VARCHAR(255),
  appname VARCHAR(1250),
  hostname VARCHAR(1250),
  tags VARCHAR(1250),
  hide_incident BOOLEAN,
  filepath VARCHAR(255),
  summary TEXT,
  created_at TIMESTAMPTZ,
  timezone VARCHAR(255),
  is_problematic_incident BOOLEAN
);
CREATE TABLE IF NOT EXISTS key_value (
  id SERIAL PRIMARY KEY,
  ou VARCHAR(255),
  is_db_sync_with_fs BOOLEAN
);
CREATE TABLE IF NOT EXISTS gc_metrics (
  id text, org text, host text, process_id int, app text, time_stamp timestamp, timezone_id text,
  throughput FLOAT, pause_time FLOAT, object_creation_rate text,
  PRIMARY KEY (id, time_stamp)
);
CREATE TABLE IF NOT EXISTS m3_action (
  id text, org text, host text, action text, time_stamp timestamp, reasons text,
  is_discarded_action boolean, discard_rule_match_string text,
  PRIMARY KEY (id, time_stamp)
);
CREATE TABLE IF NOT EXISTS td_metrics (
  id text, org text, host text, process_id int, app text, time_stamp timestamp, timezone_id text,
  runnable int, timed_waiting int, waiting int, blocked_thread int, terminated int, in_native int,
  thread_blocked int, unable_determine int,
  PRIMARY KEY (id, time_stamp)
);
CREATE TABLE IF NOT EXISTS top_metrics (
  id text, org text, host text, process_id int, app text, time_stamp timestamp, timezone_id text,
  os_type text, cpu float, memory float,
  PRIMARY KEY (id, time_stamp)
);
CREATE TABLE IF NOT EXISTS response_time_metrics (
  id text, org text, host text, process_id int, app text, time_stamp timestamp, timezone_id text,
  response_time FLOAT,
  PRIMARY KEY (id, time_stamp)
);
CREATE TABLE IF NOT EXISTS transactions (
  id text, org text, host text, process_id int, app text, time_stamp timestamp, timezone_id text,
  transaction_name text, response_time FLOAT, status_code text,
  PRIMARY KEY (id, time_stamp)
);
CREATE TABLE IF NOT EXISTS logical_process (
  id text, org text, host text, process_id int, app text, ps_cmd_sanitized text, logical_pid text,
  PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_gc_metrics_id_timestamp ON gc_metrics(id, time_stamp);
CREATE INDEX IF NOT EXISTS idx_td_metrics_id_timestamp ON td_metrics(id, time_stamp);
CREATE INDEX IF NOT EXISTS idx_top_metrics_id_timestamp ON top_metrics(id, time_stamp);
-- m3_action tables made without app get it here; a no-op where it is there
ALTER TABLE m3_action ADD COLUMN IF NOT EXISTS app text;
