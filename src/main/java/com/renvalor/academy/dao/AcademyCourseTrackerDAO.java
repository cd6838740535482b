/*
 * Stores and reads one progress row per user, course and video in the ac_course_tracker table over
 * JDBC. Each public method opens its own connection from JDBCConnector and a prepared statement in
 * try-with-resources, checks its arguments, binds them in placeholder order and runs the SQL. Any
 * exception, including the method's own argument checks, is logged with ExceptionUtil details and
 * rethrown as an IllegalStateException with a generic message. Reads go through map, which turns
 * the first result row into an AcademyCourseTrackerData or null. Updates only change rows that
 * insert has already created, so insert must run first for each user, course and video.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyCourseTrackerData;
import com.renvalor.academy.entity.VideoStatus;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyCourseTrackerDAO {

    protected static final Logger s_logger =
            LogManager.getLogger(AcademyCourseTrackerDAO.class);

    /**
     * course_tracker_id and last_updated are not in the column list, so the row gets whatever
     * values the table gives them by default.
     */
    private static final String INSERT_COURSE_TRACKER = "INSERT INTO ac_course_tracker "
            + "(user_id, course_id, video_id, video_status, video_timestamp) VALUES (?, ?, ?, ?, ?)";

    /**
     * The row is matched on user, course and video together, and last_updated is set by the
     * database clock through NOW(), not by Java.
     */
    private static final String UPDATE_VIDEO_TIMESTAMP =
            "UPDATE ac_course_tracker set video_timestamp = ?, last_updated = NOW() "
                    + "WHERE user_id = ? AND course_id = ? AND video_id = ?";

    private static final String UPDATE_VIDEO_STATUS =
            "UPDATE ac_course_tracker set video_status = ?, last_updated = NOW() "
                    + "WHERE user_id = ? AND course_id = ? AND video_id = ?";
    /**
     * SELECT * is used because map reads every column by name.
     */
    private static final String SELECT_BY_USER_COURSE_VIDEO =
            "SELECT * FROM ac_course_tracker WHERE user_id = ? AND course_id = ? AND video_id = ?";
    /**
     * Has no WHERE clause, so it empties the whole table.
     */
    private static final String DELETE_ALL = "DELETE FROM ac_course_tracker";


    /**
     * Copies the entity's fields into the parameter form. A null trackerData throws a
     * NullPointerException here, outside any try, so it is not wrapped or logged.
     */
    public void insert(AcademyCourseTrackerData trackerData) {
        insert(trackerData.getUserId(),
                trackerData.getCourseId(),
                trackerData.getVideoId(),
                trackerData.getVideoStatus(),
                trackerData.getVideoTimestamp());
    }

    public void insert(int userId, int courseId, int videoId, VideoStatus videoStatus, String videoTimestamp) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_COURSE_TRACKER)) {

            // Only zero is rejected for each id here, so negative ids are bound as given.
            if (userId == 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (courseId == 0) {
                throw new IllegalStateException("Course Id isn't valid!");
            }
            if (videoId == 0) {
                throw new IllegalStateException("Video Id isn't valid!");
            }
            if (!StringUtil.isValid(videoTimestamp)) {
                throw new IllegalStateException("Video Timestamp isn't valid!");
            }

            statement.setInt(1, userId);
            statement.setInt(2, courseId);
            statement.setInt(3, videoId);
            // A null status is stored as SQL NULL. Otherwise the enum's toString text is stored,
            // and map later reads it back through VideoStatus.lineantValueOf.
            if (videoStatus == null) {
                statement.setString(4, null);
            } else {
                statement.setString(4, videoStatus.toString());
            }
            statement.setString(5, videoTimestamp);
            statement.execute();
        } catch (Exception exception) {
            s_logger.error("Failed to insert in ac_course_tracker. userId: " + userId
                    + ", courseId: " + courseId
                    + ", videoId: " + videoId
                    + ", videoStatus: " + videoStatus
                    + ", videoTimestamp: " + videoTimestamp
                    + ". Due to:  "
                    + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't insert data.");
        }
    }

    /**
     * Returns the JDBC update count, normally 1 when the row exists. It returns 0 when no row
     * matches the triple, and it never inserts one. For example, calling it for user 5, course 2,
     * video 9 before insert returns 0.
     */
    public int updateVideoTimestamp(int userId, int courseId, int videoId, String videoTimestamp) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_VIDEO_TIMESTAMP)) {

            // User id must be positive, while course and video ids are rejected only when zero.
            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (courseId == 0) {
                throw new IllegalStateException("Course Id isn't valid!");
            }
            if (videoId == 0) {
                throw new IllegalStateException("Video Id isn't valid!");
            }
            if (!StringUtil.isValid(videoTimestamp)) {
                throw new IllegalStateException("Video Timestamp isn't valid!");
            }

            // Indexes follow the placeholders in UPDATE_VIDEO_TIMESTAMP: the new value comes
            // first, then the three key columns.
            statement.setString(1, videoTimestamp);
            statement.setInt(2, userId);
            statement.setInt(3, courseId);
            statement.setInt(4, videoId);

            return statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update videoTimestamp for userId:" + userId +
                    ", courseId: " + courseId + ", videoId: " + videoId + ", Due to " +
                    ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update video timestamp.");
        }
    }

    /**
     * Works like updateVideoTimestamp but writes the status's toString text. It returns 0 when no
     * row matches.
     */
    public int updateVideoStatus(int userId, int courseId, int videoId, VideoStatus videoStatus) {

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_VIDEO_STATUS)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (courseId == 0) {
                throw new IllegalStateException("Course Id isn't valid!");
            }
            if (videoId == 0) {
                throw new IllegalStateException("Video Id isn't valid!");
            }
            // Unlike insert, a null status is refused here, so this method cannot set the column
            // back to NULL.
            if (videoStatus == null) {
                throw new IllegalStateException("Video Status isn't valid!");
            }

            statement.setString(1, videoStatus.toString());
            statement.setInt(2, userId);
            statement.setInt(3, courseId);
            statement.setInt(4, videoId);

            return statement.executeUpdate();
        } catch (Exception exception) {
            s_logger.error("Failed to update videoStatus for userId:" + userId +
                    ", courseId: " + courseId + ", videoId: " + videoId + ", Due to " +
                    ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, couldn't update video status.");
        }
    }

    /**
     * Returns null when no row matches. If several rows share the triple, only the first one the
     * database returns is mapped.
     */
    public AcademyCourseTrackerData selectByUserCourseVideo(int userId, int courseId,
                                                            int videoId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_COURSE_VIDEO)) {

            if (userId <= 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (courseId == 0) {
                throw new IllegalStateException("Course Id isn't valid!");
            }
            if (videoId == 0) {
                throw new IllegalStateException("Video Id isn't valid!");
            }

            statement.setInt(1, userId);
            statement.setInt(2, courseId);
            statement.setInt(3, videoId);
            // The result set is not in the try-with-resources list. It is closed along with the
            // statement that produced it.
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch (Exception exception) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(exception));
            // Every failure, bad arguments included, is reported with this same message after
            // logging.
            throw new IllegalStateException("Sorry, couldn't retrieve User");
        }
    }

    /**
     * Empties the whole table, unlike the other methods, which touch a single row.
     */
    public void deleteAll() {
        // Runs before any connection is opened and outside the try, so anything it throws reaches
        // the caller unwrapped and without a log entry.
        DBDeleteUtil.canDelete();
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)) {
            statement.execute();
        } catch (Exception exception) {
            s_logger.error("Failed to delete all course tracker data - " + ExceptionUtil.getDetails(exception));
            throw new IllegalStateException("Sorry, failed to delete all course tracker data");
        }
    }

    /**
     * Maps every remaining row in cursor order into a new list. An empty result gives an empty
     * list, not null.
     */
    private static List<AcademyCourseTrackerData> mapAll(ResultSet resultSet) throws SQLException {

        List<AcademyCourseTrackerData> trackerDataList = new ArrayList<>();
        while (resultSet.next()) {
            AcademyCourseTrackerData trackerData = new AcademyCourseTrackerData();
            trackerData.setCourseTrackerId(resultSet.getInt("course_tracker_id"));
            trackerData.setUserId(resultSet.getInt("user_id"));
            trackerData.setCourseId(resultSet.getInt("course_id"));
            trackerData.setVideoId(resultSet.getInt("video_id"));
            String videoStatus = resultSet.getString("video_status");
            trackerData.setVideoStatus(VideoStatus.lineantValueOf(videoStatus));
            trackerData.setVideoTimestamp(resultSet.getString("video_timestamp"));
            trackerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            trackerDataList.add(trackerData);
        }

        return trackerDataList;
    }

    /**
     * Moves the cursor at most once, so any later rows are ignored.
     */
    private static AcademyCourseTrackerData map(ResultSet resultSet) throws SQLException {

        AcademyCourseTrackerData trackerData = null;
        // A false result from next means no row, and the method returns the initial null. For
        // example, a query with no match gives null, not an empty object.
        if (resultSet.next()) {
            trackerData = new AcademyCourseTrackerData();
            trackerData.setCourseTrackerId(resultSet.getInt("course_tracker_id"));
            trackerData.setUserId(resultSet.getInt("user_id"));
            trackerData.setCourseId(resultSet.getInt("course_id"));
            trackerData.setVideoId(resultSet.getInt("video_id"));
            String videoStatus = resultSet.getString("video_status");
            trackerData.setVideoStatus(VideoStatus.lineantValueOf(videoStatus));
            trackerData.setVideoTimestamp(resultSet.getString("video_timestamp"));
            trackerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
        }

        return trackerData;
    }

}
