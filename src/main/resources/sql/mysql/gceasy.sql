-- GC log analysis (com.renvalor.diamondgc): reports run by users (GCReportDAO), their reviews (ReviewDAO) and bills (GCBillDAO)
CREATE TABLE IF NOT EXISTS gc_report (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  o_file_name VARCHAR(1024),
  file_path VARCHAR(2048),
  report_type VARCHAR(32),
  status VARCHAR(64),
  throughput FLOAT,
  avg_pause_time FLOAT,
  max_pause_time FLOAT,
  gc_log_type VARCHAR(32),
  problems VARCHAR(2048),
  origin VARCHAR(255),
  uploaded_date TIMESTAMP NULL,
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  report_active BOOLEAN,
  tags VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS gc_review (
  id INT AUTO_INCREMENT PRIMARY KEY,
  txn_id VARCHAR(255),
  rating INT,
  email VARCHAR(255),
  review_comment VARCHAR(4000),
  file_path VARCHAR(2048),
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS bill (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  amount INT,
  status VARCHAR(32),
  failure_reason VARCHAR(1024),
  product VARCHAR(64),
  plan_type VARCHAR(64),
  payment_gateway_id VARCHAR(255),
  billing_date TIMESTAMP NULL,
  invoice_number VARCHAR(255),
  receipt_number VARCHAR(255),
  last4_digits VARCHAR(8),
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
