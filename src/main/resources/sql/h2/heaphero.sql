-- Heap dump analysis (com.renvalor.heaphero): the star ratings and reviews users give heap dump reports (HHReviewDAO)
CREATE TABLE IF NOT EXISTS hh_review (
  id INT AUTO_INCREMENT PRIMARY KEY,
  txn_id VARCHAR(255),
  rating INT,
  email VARCHAR(255),
  review_comment VARCHAR(4000),
  file_path VARCHAR(2048),
  last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
