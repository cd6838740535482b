/*
 * Stores and reads rows of the PostgreSQL documents table over JDBC, with each method taking its
 * own connection from the PostgresDBCreator singleton and closing it through try-with-resources.
 * Callers can look up a document by SHA-256 digest plus byte size, insert a new row and get back
 * its generated id, list rows for a conversation or message, and check whether any row still
 * points at a storage path. Every method that reads full rows passes them through mapRow to build
 * Document objects. SQLExceptions are rethrown wrapped in IllegalStateException, and the only
 * state shared across calls is the SQL constants and the logger.
 */
package ai.brivetix.dao;

import ai.brivetix.dto.Document;

import com.renvalor.framework.connector.PostgresDBCreator;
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

public class DocumentPostgresDAO implements DocumentsDAO
{
	public static final Logger s_logger = LogManager.getLogger(DocumentPostgresDAO.class);
	
    /**
     * Digest and size must both match, so equal hashes with different lengths are not treated as
     * one file; with no ORDER BY, LIMIT 1 leaves it to the database which row wins when several
     * match.
     */
    private static final String SELECT_ID_BY_HASH_SIZE =
            "SELECT document_id FROM documents " +
            "WHERE sha256 = ? AND size_bytes = ? " +
            "LIMIT 1";

    /**
     * Same match as the id lookup but returns every column, and the column names here must stay in
     * step with what mapRow reads.
     */
    private static final String SELECT_ANY_BY_HASH_SIZE =
            "SELECT " +
                    "document_id, " +
                    "conversation_id, " +
                    "message_id, " +
                    "filename, " +
                    "content_type, " +
                    "size_bytes, " +
                    "sha256, " +
                    "storage_type, " +
                    "doc_path, " +
                    "created_at, " +
                    "created_by " +
            "FROM documents " +
            "WHERE sha256 = ? AND size_bytes = ? " +
            "LIMIT 1";

    /**
     * document_id is not listed, so the database assigns it; insert fills the ten placeholders in
     * exactly this column order.
     */
    private static final String INSERT_DOCUMENT =
            "INSERT INTO documents ( " +
                    " conversation_id, " +
                    "message_id, " +
                    "filename, " +
                    "content_type, " +
                    "size_bytes, " +
                    "sha256, " +
                    "storage_type, " +
                    "doc_path, " +
                    "created_at, " +
                    "created_by) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Ordering by document_id gives callers a stable ascending order, which usually follows
     * insertion order if ids come from a sequence.
     */
    private static final String SELECT_BY_CONV =
            "SELECT document_id, " +
                    "conversation_id, " +
                    "message_id, " +
                    "filename, " +
                    "content_type, " +
                    "size_bytes, " +
                    "sha256, " +
                    "storage_type, " +
                    "doc_path, " +
                    "created_at, " +
                    "created_by " +
            "FROM documents " +
            "WHERE conversation_id = ? " +
            "ORDER BY document_id";

    private static final String SELECT_BY_MSG =
            "SELECT document_id, " +
                    "conversation_id, " +
                    "message_id, " +
                    "filename, " +
                    "content_type, " +
                    "size_bytes, " +
                    "sha256, " +
                    "storage_type, " +
                    "doc_path, " +
                    "created_at, " +
                    "created_by " +
            "FROM documents " +
            "WHERE message_id = ? " +
            "ORDER BY document_id";

    /**
     * Selects a constant because the caller only needs to know whether a row exists, not its
     * contents.
     */
    private static final String SEL_EXISTS_BY_DOCPATH =
    	    "SELECT 1 FROM documents" +
    	    " WHERE doc_path = ? LIMIT 1";
    
    // ----------------------------------------------------------------
    // Lookups / queries
    // ----------------------------------------------------------------

    @Override
    public Long findExistingByHashAndSize(String sha256, long sizeBytes) {
        // Returns the matching document_id, or null when nothing matches; this method catches any
        // Exception, so a failure while getting the connection is also wrapped in
        // IllegalStateException.
        try (Connection con = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(SELECT_ID_BY_HASH_SIZE)) {
            ps.setString(1, sha256);
            ps.setLong(2, sizeBytes);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return null;
            }
        }
        catch(Exception e)
        {
        	throw new IllegalStateException(e);
        }
    }

    @Override
    public Document findAnyByHashAndSize(String sha256, long sizeBytes) {
        // Returns null when no row matches; otherwise returns the single mapped row.
        try (Connection con = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(SELECT_ANY_BY_HASH_SIZE)) {
            ps.setString(1, sha256);
            ps.setLong(2, sizeBytes);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
                return null;
            }
        }
        catch(SQLException e)
        {
        	throw new IllegalStateException(e);
        }
    }

    // ----------------------------------------------------------------
    // Writes
    // ----------------------------------------------------------------

    @Override
    public Long insert(long conversationId,
                       long messageId,
                       String filename,
                       String contentType,
                       long sizeBytes,
                       String sha256,
                       String storageType,
                       String docPath,
                       LocalDateTime now,
                       Integer createdBy) {
        // RETURN_GENERATED_KEYS lets the statement hand back the database-assigned document_id
        // after the insert.
        try (Connection con = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(INSERT_DOCUMENT, Statement.RETURN_GENERATED_KEYS)) {

            // The running idx keeps each set call tied to its placeholder position, so adding a
            // column means adding its set call at the matching spot.
            int idx = 1;
            ps.setLong(idx++, conversationId);
            ps.setLong(idx++, messageId);
            ps.setString(idx++, filename);
            // A null content type is stored as a VARCHAR-typed SQL NULL instead of being passed to
            // setString.
            if (contentType != null) {
                ps.setString(idx++, contentType);
            } else {
                ps.setNull(idx++, Types.VARCHAR);
            }
            ps.setLong(idx++, sizeBytes);
            ps.setString(idx++, sha256);
            ps.setString(idx++, storageType);
            ps.setString(idx++, docPath);
            
            // Timestamp.valueOf throws a NullPointerException when now is null, and only
            // SQLException is caught below, so that error reaches the caller unwrapped.
            Timestamp ts = Timestamp.valueOf(now);
            ps.setTimestamp(idx++, ts);
            
            // setInt takes a primitive, so a null createdBy is written explicitly as an INTEGER
            // NULL.
            if (createdBy != null) {
                ps.setInt(idx++, createdBy);
            } else {
                ps.setNull(idx++, Types.INTEGER);
            }

            int updated = ps.executeUpdate();
            // Exactly one row must be written; any other count raises a plain RuntimeException
            // rather than the wrapped form used for SQL errors.
            if (updated != 1) {
                throw new RuntimeException("Insert did not affect 1 row");
            }

            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
            // Reached only when the insert ran but the driver returned no key row.
            throw new RuntimeException("Insert succeeded but no generated key returned");
        }
        catch(SQLException e)
        {
        	throw new IllegalStateException(e);
        }
    }

    // ----------------------------------------------------------------
    // Listing
    // ----------------------------------------------------------------

    @Override
    public List<Document> listByConversation(long conversationId) {
        // The list is created before the query, so a conversation with no documents yields an
        // empty list, not null.
        List<Document> results = new ArrayList<>();
        try (Connection con = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(SELECT_BY_CONV)) {
            ps.setLong(1, conversationId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }
        }
        catch(SQLException e)
        {
        	throw new IllegalStateException(e);
        }
        return results;
    }

    @Override
    public List<Document> listByMessage(long messageId) {
        List<Document> results = new ArrayList<>();
        try (Connection con = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(SELECT_BY_MSG)) {
            ps.setLong(1, messageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }
        }
        catch(SQLException e)
        {
        	// The log line carries no exception details; the cause travels only inside the
        	// rethrown exception.
        	s_logger.error("Failed to select documents by message");
        	throw new IllegalStateException(e);
        }
        return results;
    }

    // ----------------------------------------------------------------
    // Mapping
    // ----------------------------------------------------------------

    private static Document mapRow(ResultSet rs) throws SQLException {
    	// The Document is created outside the try, so it is returned even when reading a column
    	// fails partway through.
    	Document d = new Document();
        try
        {
        
	        d.id = rs.getLong("document_id");
	        d.conversationId = rs.getLong("conversation_id");
	        d.messageId = rs.getLong("message_id");
	        d.filename = rs.getString("filename");
	        d.contentType = rs.getString("content_type");
	        d.sizeBytes = rs.getLong("size_bytes");
	        d.sha256 = rs.getString("sha256");
	        d.storageType = rs.getString("storage_type");
	        d.docPath = rs.getString("doc_path");
	        // A NULL created_at makes getTimestamp return null, and toLocalDateTime then throws;
	        // the catch below logs that, and createdAt and createdBy are left unset.
	        d.createdAt = rs.getTimestamp("created_at").toLocalDateTime();
	        // getInt returns 0 for SQL NULL, so wasNull must be checked right after it: a NULL
	        // gives createdBy null, while a stored 0 stays 0.
	        int createdByVal = rs.getInt("created_by");
	        d.createdBy = rs.wasNull() ? null : createdByVal;
	        
        } catch(Exception e)
        {
        	// The exception is logged and not rethrown, so the caller receives the Document filled
        	// only up to the column that failed.
        	s_logger.error("Failed to map document resultset - " + ExceptionUtil.getDetails(e));
        }
        return d;
    }

	@Override
	public boolean isDocPathStillReferenced(String docPath) {
		// Returns true when at least one row still uses this doc_path; rs.next() on the SELECT 1
		// result answers that without reading any value.
		try (Connection con = PostgresDBCreator.getInstance().getConnection();
	             PreparedStatement ps = con.prepareStatement(SEL_EXISTS_BY_DOCPATH)) {
	            ps.setString(1, docPath);
	            try (ResultSet rs = ps.executeQuery()) {
	                return rs.next();
	            }
	        }
	        catch(SQLException e)
	        {
	        	throw new IllegalStateException(e);
	        }
	}
}
