-- Incidents (com.renvalor.ycrash): the incident index (YCIncidentsRemoteDAO), the storage/DB sync flag (KeyValueRemoteDAO),
-- the servers of a multi-server installation (YCServerDAO) and the auto-delete settings and runs (dao.delete)
CREATE TABLE IF NOT EXISTS yc_incidents_info (
  incident_id INT AUTO_INCREMENT PRIMARY KEY,
  ou VARCHAR(255),
  incident_year_month VARCHAR(255),
  timestamp VARCHAR(255),
  appname VARCHAR(1250),
  hostname VARCHAR(1250),
  tags VARCHAR(1250),
  hide_incident BOOLEAN,
  filepath VARCHAR(255),
  summary TEXT,
  created_at TIMESTAMP NULL,
  timezone VARCHAR(255),
  is_problematic_incident BOOLEAN
);
CREATE TABLE IF NOT EXISTS key_value (
  id INT AUTO_INCREMENT PRIMARY KEY,
  ou VARCHAR(255),
  is_db_sync_with_fs BOOLEAN
);
CREATE TABLE IF NOT EXISTS yc_server (
  yc_server_id INT AUTO_INCREMENT PRIMARY KEY,
  yc_server_ip VARCHAR(255),
  is_active BOOLEAN
);
CREATE TABLE IF NOT EXISTS yc_admin_incident_delete (
  delete_incident_id INT AUTO_INCREMENT PRIMARY KEY,
  org_id INT,
  delete_frequency VARCHAR(255),
  who_configured INT,
  when_configured VARCHAR(255),
  bucket_name VARCHAR(255),
  is_active BOOLEAN
);
CREATE TABLE IF NOT EXISTS yc_delete_incident_by_server (
  id INT AUTO_INCREMENT PRIMARY KEY,
  server_ip VARCHAR(255),
  last_executed VARCHAR(255),
  deleted_incidents TEXT,
  status BOOLEAN
);
