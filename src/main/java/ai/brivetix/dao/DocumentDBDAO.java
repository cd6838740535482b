/*
 * Stores and looks up document records in the yb_documents table over JDBC. Each method opens its
 * own connection from JDBCConnector, runs one prepared statement and closes everything through
 * try-with-resources, so calls share no state. Rows can be matched by SHA-256 hash plus byte size,
 * and a separate check tells whether any row still carries a given doc_path. Full rows become
 * Document objects through mapRow, and database errors are rethrown as IllegalStateException
 * wrapping the cause.
 */
package ai.brivetix.dao;

import ai.brivetix.dto.Document;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocumentDBDAO implements DocumentsDAO {
    public static final Logger s_logger = LogManager.getLogger(DocumentDBDAO.class);
    
    /**
     * Only the id of one matching row is read; with several matches and no ORDER BY, which row's
     * id comes back is left to the database.
     */
    private static final String SELECT_ID_BY_HASH_SIZE =
            "SELECT document_id FROM yb_documents WHERE sha256 = ? AND size_bytes = ? LIMIT 1";

    private static final String SELECT_ANY_BY_HASH_SIZE =
            "SELECT document_id, conversation_id, message_id, filename, content_type, size_bytes, sha256, storage_type, doc_path, created_at, created_by FROM yb_documents WHERE sha256 = ? AND size_bytes = ? LIMIT 1";

    private static final String INSERT_DOCUMENT =
            "INSERT INTO yb_documents (  conversation_id, message_id, filename, content_type, size_bytes, sha256, storage_type, doc_path, created_at, created_by) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SELECT_BY_CONV =
            "SELECT document_id, conversation_id, message_id, filename, content_type, size_bytes, sha256, storage_type, doc_path, created_at, created_by FROM yb_documents WHERE conversation_id = ? ORDER BY document_id";

    private static final String SELECT_BY_MSG =
            "SELECT document_id, conversation_id, message_id, filename, content_type, size_bytes, sha256, storage_type, doc_path, created_at, created_by FROM yb_documents WHERE message_id = ? ORDER BY document_id";

    private static final String SEL_EXISTS_BY_DOCPATH = 
            "SELECT 1 FROM yb_documents WHERE doc_path = ? LIMIT 1";

    public DocumentDBDAO() {
    }

    @Override
    public Long findExistingByHashAndSize(String sha256, long sizeBytes) {
        try (Connection con = JDBCConnector.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(SELECT_ID_BY_HASH_SIZE)) {
                ps.setString(1, sha256);
                ps.setLong(2, sizeBytes);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getLong(1);
                    return null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Document findAnyByHashAndSize(String sha256, long sizeBytes) {
        try (Connection c = JDBCConnector.getConnection();
        	     PreparedStatement ps = c.prepareStatement(SELECT_ANY_BY_HASH_SIZE)) {
        	    ps.setString(1, sha256);
        	    ps.setLong(2, sizeBytes);
        	    try (ResultSet rs = ps.executeQuery()) {
        	        if (rs.next()) return mapRow(rs);
        	        return null;
        	    }
        	} catch (SQLException e) {
        	    throw new IllegalStateException(e);
        	}
    }

    /**
     * document_id is left out of the column list so the database assigns it, and that generated id
     * is what this method returns.
     */
    @Override
    public Long insert(long conversationId, long messageId, String filename, String contentType,
            long sizeBytes, String sha256, String storageType, String docPath,
            LocalDateTime now, Integer createdBy) {
    	try (Connection c = JDBCConnector.getConnection();
    		     PreparedStatement ps = c.prepareStatement(INSERT_DOCUMENT, Statement.RETURN_GENERATED_KEYS)) {
    	    // i advances in both branches of each null check, keeping every later value aligned
    	    // with the column order of INSERT_DOCUMENT.
    	    int i = 1;
    	    ps.setLong(i++, conversationId);
    	    ps.setLong(i++, messageId);
    	    ps.setString(i++, filename);
    	    if (contentType != null) ps.setString(i++, contentType); else ps.setNull(i++, Types.VARCHAR);
    	    ps.setLong(i++, sizeBytes);
    	    ps.setString(i++, sha256);
    	    ps.setString(i++, storageType);
    	    ps.setString(i++, docPath);
    	    // Timestamp.valueOf throws NullPointerException for a null now, so callers must pass
    	    // the creation time.
    	    Timestamp ts = Timestamp.valueOf(now);
    	    ps.setTimestamp(i++, ts);
    	    if (createdBy != null) ps.setInt(i++, createdBy); else ps.setNull(i++, Types.INTEGER);

    	    int updated = ps.executeUpdate();
    	    // These RuntimeExceptions are not SQLException, so they reach the caller as they are
    	    // rather than wrapped in IllegalStateException.
    	    if (updated != 1) throw new RuntimeException("Insert did not affect 1 row");
    	    // RETURN_GENERATED_KEYS on the statement makes the new key readable here; the first
    	    // column of the first key row is the id.
    	    try (ResultSet keys = ps.getGeneratedKeys()) {
    	        if (keys.next()) return keys.getLong(1);
    	        throw new RuntimeException("Insert succeeded but no generated key returned");
    	    }
    	} catch (SQLException e) {
    	    throw new IllegalStateException(e);
    	}
    }

    @Override
    public List<Document> listByConversation(long conversationId) {
    	// An unknown conversation yields an empty list, not null; rows arrive in ascending
    	// document_id order.
    	List<Document> results = new ArrayList<>();
    	try (Connection c = JDBCConnector.getConnection()) {
    	    try (PreparedStatement ps = c.prepareStatement(SELECT_BY_CONV)) {
    	        ps.setLong(1, conversationId);
    	        try (ResultSet rs = ps.executeQuery()) {
    	            while (rs.next()) results.add(mapRow(rs));
    	        }
    	    }
    	} catch (SQLException e) {
    	    throw new IllegalStateException(e);
    	}
    	return results;
    }

    @Override
    public List<Document> listByMessage(long messageId) {
        // Same contract as listByConversation but keyed by message_id; a failure is logged before
        // it is rethrown.
        List<Document> results = new ArrayList<>();
        try (Connection c = JDBCConnector.getConnection();
                PreparedStatement ps = c.prepareStatement(SELECT_BY_MSG)) {
               ps.setLong(1, messageId);
               try (ResultSet rs = ps.executeQuery()) {
                   while (rs.next()) results.add(mapRow(rs));
               }
        } catch (SQLException e) {
        	s_logger.error("Failed to select documents by message");
            throw new IllegalStateException(e);
        }
        return results;
    }

    @Override
    public boolean isDocPathStillReferenced(String docPath) {
        try (Connection c = JDBCConnector.getConnection();
                PreparedStatement ps = c.prepareStatement(SEL_EXISTS_BY_DOCPATH)) {
               ps.setString(1, docPath);
               try (ResultSet rs = ps.executeQuery()) {
                   return rs.next();
               }
        } catch (SQLException e) {
               throw new IllegalStateException(e);
        }
    }

    /**
     * Copies one row into a new Document by column name. Any exception while reading is logged and
     * the Document is still returned with only the fields set before it; a NULL created_at, for
     * instance, throws at toLocalDateTime and leaves createdAt and createdBy unset.
     */
    private static Document mapRow(ResultSet rs) throws SQLException {
        Document d = new Document();
        try {
	    d.id = rs.getLong("document_id");
	    d.conversationId = rs.getLong("conversation_id");
	    d.messageId = rs.getLong("message_id");
	    d.filename = rs.getString("filename");
	    d.contentType = rs.getString("content_type");
	    d.sizeBytes = rs.getLong("size_bytes");
	    d.sha256 = rs.getString("sha256");
	    d.storageType = rs.getString("storage_type");
	    d.docPath = rs.getString("doc_path");
	    Timestamp ts = rs.getTimestamp("created_at");
	    d.createdAt = ts.toLocalDateTime();
	    // getInt gives 0 for SQL NULL, so wasNull is checked right after it to keep a missing
	    // creator as null rather than 0.
	    int cb = rs.getInt("created_by");
	    d.createdBy = rs.wasNull() ? null : cb;
        }
        catch (Exception e) {
        	s_logger.error("Failed to map document resultset - " + ExceptionUtil.getDetails(e));
        }
        return d;
    }

} // end class DocumentDBDAO
