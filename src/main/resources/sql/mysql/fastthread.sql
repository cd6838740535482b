-- Thread dump analysis (com.renvalor.fastthread): reports run by users (FTReportDAO), their reviews (FTReviewDAO) and the users' stack patterns (MyPatternDBDAO)
CREATE TABLE IF NOT EXISTS ft_report (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  o_file_name VARCHAR(1024),
  file_path VARCHAR(2048),
  report_type VARCHAR(32),
  status VARCHAR(64),
  problems INT,
  total_thread_count INT,
  total_thread_groups INT,
  total_thread_dumps INT,
  origin VARCHAR(255),
  uploaded_date TIMESTAMP NULL,
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  report_active BOOLEAN,
  side_effects VARCHAR(1024),
  is_fm BOOLEAN DEFAULT FALSE,
  tags VARCHAR(1024)
);
-- tags came after the first ft_report tables: an older table gets the column
ALTER TABLE ft_report ADD COLUMN IF NOT EXISTS tags VARCHAR(1024);
CREATE TABLE IF NOT EXISTS ft_review (
  id INT AUTO_INCREMENT PRIMARY KEY,
  txn_id VARCHAR(255),
  rating INT,
  email VARCHAR(255),
  review_comment VARCHAR(4000),
  file_path VARCHAR(2048),
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ft_my_pattern (
  id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  pattern_name VARCHAR(255),
  stack_lines VARCHAR(8000),
  updated_by VARCHAR(255),
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
