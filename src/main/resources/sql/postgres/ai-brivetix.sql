-- AI assistant (ai.brivetix): conversations, their messages and uploaded documents (ConversationPostgresDAO, DocumentPostgresDAO)
CREATE TABLE IF NOT EXISTS conversations (
  conversation_id SERIAL PRIMARY KEY,
  user_id INT,
  title VARCHAR(500),
  app_name VARCHAR(255),
  report_name VARCHAR(500),
  report_session_key VARCHAR(500),
  created_at TIMESTAMP,
  updated_at TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_conversations_user ON conversations (user_id, updated_at);
CREATE TABLE IF NOT EXISTS messages (
  message_id SERIAL PRIMARY KEY,
  conversation_id INT,
  user_id INT,
  role VARCHAR(20),
  content TEXT,
  timestamp TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_messages_conversation ON messages (conversation_id);
CREATE TABLE IF NOT EXISTS documents (
  document_id BIGSERIAL PRIMARY KEY,
  conversation_id BIGINT,
  message_id BIGINT,
  filename VARCHAR(1000),
  content_type VARCHAR(255),
  size_bytes BIGINT,
  sha256 VARCHAR(64),
  storage_type VARCHAR(50),
  doc_path VARCHAR(2000),
  created_at TIMESTAMP,
  created_by INT
);
CREATE INDEX IF NOT EXISTS idx_documents_hash ON documents (sha256, size_bytes);
CREATE INDEX IF NOT EXISTS idx_documents_message ON documents (message_id);
