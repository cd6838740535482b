-- AI assistant (ai.brivetix): conversations, their messages and uploaded documents (ConversationDBDAO, DocumentDBDAO)
CREATE TABLE IF NOT EXISTS yb_conversations (
  conversation_id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT,
  title VARCHAR(500),
  app_name VARCHAR(255),
  report_name VARCHAR(500),
  report_session_key VARCHAR(500),
  created_at TIMESTAMP,
  updated_at TIMESTAMP,
  INDEX idx_yb_conversations_user (user_id, updated_at)
);
CREATE TABLE IF NOT EXISTS yb_messages (
  message_id INT AUTO_INCREMENT PRIMARY KEY,
  conversation_id INT,
  user_id INT,
  role VARCHAR(20),
  content LONGTEXT,
  created_at TIMESTAMP,
  INDEX idx_yb_messages_conversation (conversation_id)
);
CREATE TABLE IF NOT EXISTS yb_documents (
  document_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  conversation_id BIGINT,
  message_id BIGINT,
  filename VARCHAR(1000),
  content_type VARCHAR(255),
  size_bytes BIGINT,
  sha256 VARCHAR(64),
  storage_type VARCHAR(50),
  doc_path VARCHAR(2000),
  created_at TIMESTAMP,
  created_by INT,
  INDEX idx_yb_documents_hash (sha256, size_bytes),
  INDEX idx_yb_documents_message (message_id)
);
