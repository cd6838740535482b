/*
 * Stores and reads rows of the documents table in H2 through JDBC, turning each row into a
 * Document with mapRow. Every public method opens its own connection from the shared H2DBCreator
 * instance, binds values into one of the SQL constants below, and closes connection, statement and
 * result set through try-with-resources, so no state is kept between calls. Hash-and-size lookups
 * let a caller find an already stored copy before calling insert, and the doc_path check tells
 * whether a stored path is still used by any row. JDBC errors leave each method wrapped in
 * IllegalStateException.
 */
package ai.brivetix.dao;

import ai.brivetix.dto.Document;

import com.renvalor.framework.connector.H2DBCreator;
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

public class DocumentResidentDAO implements DocumentsDAO {
    /**
     * Used only on the error paths of listByMessage and mapRow.
     */
    public final static Logger s_logger = LogManager.getLogger(DocumentResidentDAO.class);

    /* ==================== SQL Constants ==================== */

    private static final String SELECT_ID_BY_HASH_SIZE =
        "SELECT document_id FROM documents WHERE sha256 = ? AND size_bytes = ? LIMIT 1";

    /**
     * Same filter as the id-only query, but it selects every column that mapRow reads by name;
     * with no ORDER BY, the query does not fix which row comes back when several match.
     */
    private static final String SELECT_ANY_BY_HASH_SIZE =
        "SELECT document_id, conversation_id, message_id, filename, content_type, size_bytes, sha256, " +
        "storage_type, doc_path, created_at, created_by " +
        "FROM documents WHERE sha256 = ? AND size_bytes = ? LIMIT 1";

    /**
     * The ten placeholders follow this column order, and insert binds them by a running index, so
     * any column change must be made in both places.
     */
    private static final String INSERT_DOCUMENT =
        "INSERT INTO documents (" +
        "  conversation_id, message_id, filename, content_type, size_bytes, sha256, " +
        "storage_type, doc_path, created_at, created_by" +
        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Rows come back in ascending document_id order.
     */
    private static final String SELECT_BY_CONV =
        "SELECT document_id, conversation_id, message_id, filename, content_type, size_bytes, sha256, " +
        "storage_type, doc_path, created_at, created_by " +
        "FROM documents WHERE conversation_id = ? ORDER BY document_id";

    private static final String SELECT_BY_MSG =
        "SELECT document_id, conversation_id, message_id, filename, content_type, size_bytes, sha256, " +
        "storage_type, doc_path, created_at, created_by " +
        "FROM documents WHERE message_id = ? ORDER BY document_id";

    /**
     * Only whether a row exists matters, so a constant is selected and the scan stops at the first
     * match.
     */
    private static final String SEL_EXISTS_BY_DOCPATH =
        "SELECT 1 FROM documents WHERE doc_path = ? LIMIT 1";

    /* ==================== Methods ==================== */

    @Override
    public Long findExistingByHashAndSize(String sha256, long sizeBytes) {
        // Unlike the other methods this catches Exception, so any failure, not only SQLException,
        // is rethrown as IllegalStateException.
        try (Connection c = H2DBCreator.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT_ID_BY_HASH_SIZE)) {
            ps.setString(1, sha256);
            ps.setLong(2, sizeBytes);
            try (ResultSet rs = ps.executeQuery()) {
                // The id of the first match is boxed; null signals that no row has this hash and
                // size.
                if (rs.next()) return rs.getLong(1);
                return null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Document findAnyByHashAndSize(String sha256, long sizeBytes) {
        try (Connection c = H2DBCreator.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT_ANY_BY_HASH_SIZE)) {
            ps.setString(1, sha256);
            ps.setLong(2, sizeBytes);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
                return null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Long insert(
        long conversationId,
        long messageId,
        String filename,
        String contentType,
        long sizeBytes,
        String sha256,
        String storageType,
        String docPath,
        LocalDateTime now,
        Integer createdBy          // nullable
    ) {
        try (Connection c = H2DBCreator.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(INSERT_DOCUMENT, Statement.RETURN_GENERATED_KEYS)) {

            // Each call to i++ moves to the next placeholder, keeping the bindings aligned with
            // INSERT_DOCUMENT.
            int i = 1;
            ps.setLong(i++, conversationId);
            ps.setLong(i++, messageId);
            ps.setString(i++, filename);
            // A null contentType is stored as SQL NULL typed as VARCHAR.
            if (contentType != null) ps.setString(i++, contentType); else ps.setNull(i++, Types.VARCHAR);
            ps.setLong(i++, sizeBytes);
            ps.setString(i++, sha256);
            ps.setString(i++, storageType);
            ps.setString(i++, docPath);
            // now must not be null, since Timestamp.valueOf throws NullPointerException, which the
            // SQLException handler does not catch.
            Timestamp ts = Timestamp.valueOf(now);
            ps.setTimestamp(i++, ts);
            // setInt cannot take null, so a missing creator is bound as an INTEGER NULL.
            if (createdBy != null) ps.setInt(i++, createdBy); else ps.setNull(i++, Types.INTEGER);

            int rows = ps.executeUpdate();
            // A single-row insert must report exactly one affected row.
            if (rows != 1) throw new RuntimeException("Insert did not affect 1 row");

            // RETURN_GENERATED_KEYS on prepareStatement makes the new key readable here; its first
            // column is taken as document_id.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
            throw new RuntimeException("Insert succeeded but no generated key returned");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Document> listByConversation(long conversationId) {
        List<Document> out = new ArrayList<>();
        try (Connection c = H2DBCreator.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT_BY_CONV)) {
            ps.setLong(1, conversationId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(mapRow(rs));
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Document> listByMessage(long messageId) {
        List<Document> out = new ArrayList<>();
        try (Connection c = H2DBCreator.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT_BY_MSG)) {
            ps.setLong(1, messageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(mapRow(rs));
            }
            return out;
        } catch (SQLException e) {
        	// This is the only query method that logs before it rethrows.
        	s_logger.error("Failed to select documents by message");
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isDocPathStillReferenced(String docPath) {
        try (Connection c = H2DBCreator.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement(SEL_EXISTS_BY_DOCPATH)) {
            ps.setString(1, docPath);
            try (ResultSet rs = ps.executeQuery()) {
                // true as soon as any row still points at docPath; false means no row uses it.
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ==================== Row Mapper ==================== */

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
            // A NULL created_at makes toLocalDateTime throw, which the catch below absorbs.
            d.createdAt = rs.getTimestamp("created_at").toLocalDateTime();

            // getInt returns 0 for SQL NULL, so wasNull separates a missing creator from a real id
            // 0.
            int cb = rs.getInt("created_by");
            d.createdBy = rs.wasNull() ? null : cb;

        } catch (Exception e) {
        	// The exception is logged and not rethrown, so the caller still gets the Document, and
        	// fields after the failing column keep their default values.
        	s_logger.error("Failed to map document resultset - " + ExceptionUtil.getDetails(e));
        }

        return d;
    }
}
