/*
 * Reads and writes rows of the ac_video table over JDBC, opening a new connection from
 * JDBCConnector for each call and closing it with try-with-resources. Writes check their inputs
 * inside the open connection. Any failure, validation included, is logged with its details and
 * replaced by an IllegalStateException that carries a fixed user-facing message. Reads hand their
 * ResultSet to static mappers: mapAll and map build plain video objects, while joinMapAll also
 * attaches one user's course-tracker row to each video from the course query.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyCourseTrackerData;
import com.renvalor.academy.entity.AcademyVideoData;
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

public class AcademyVideoDAO {
    public static final Logger s_logger = LogManager.getLogger(AcademyVideoDAO.class);
    public AcademyVideoDAO() {}

    private static final String INSERT_QUERY = "INSERT INTO ac_video (course_id, title, description, url, thumbnail) VALUES (?, ?, ?, ?, ?)";
    public void insert(AcademyVideoData videoData) {
        // Passes the fields one by one; the object's video id, total duration and presenter are
        // not written, because the INSERT names only five columns.
        insert(videoData.getCourseId(), videoData.getTitle(), videoData.getDescription(), videoData.getUrl(), videoData.getThumbnail());
    }
    public void insert(int courseId, String title, String description, String url, String thumbnail) {
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY)) {
                // These checks run after the connection and statement are open. Their exceptions
                // fall to the outer catch, so callers get the generic message and the specific
                // reason reaches only the log. Only courseId 0 is rejected, so negative ids pass,
                // and description and thumbnail are not checked.
                if(courseId == 0) throw new IllegalStateException("Course Id isn't valid!");
                if(!StringUtil.isValid(title)) throw new IllegalStateException("Video title isn't valid!");
                if(!StringUtil.isValid(url)) throw new IllegalStateException("Video URL isn't valid!");

                statement.setInt(1, courseId);
                statement.setString(2, title);
                statement.setString(3, description);
                statement.setString(4, url);
                statement.setString(5, thumbnail);
                statement.execute();
            }
        } catch(Exception e) {
            s_logger.error("Failed to insert in ac_video for courseId: " + courseId + " Due to:  " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert data.");
        }
    }

    private static String SELECT_ALL_AC_VIDEO_DATA_SQL = "SELECT * FROM ac_video";
    public List<AcademyVideoData> selectAll() {
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_AC_VIDEO_DATA_SQL)) {
                // The ResultSet is closed along with its statement when the inner try ends, after
                // mapAll has read every row.
                ResultSet resultSet = statement.executeQuery();
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all ac_video records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve video data");
        }
    }

    /**
     * The user filter sits in the join condition rather than in WHERE, so every video of the
     * course appears once per matching tracker row, and a video the user never touched still
     * appears, with null tracker columns. last_updated is selected only from ac_course_tracker.
     */
    private static String SELECT_ALL_AC_VIDEO_DATA_BY_COURSE_SQL =
            "SELECT acv.video_id, acv.title, acv.description, acv.url, acv.thumbnail, acv.course_id, acv.total_duration, acv.presenter, "
            + "acct.user_id, acct.video_status, acct.video_timestamp, acct.last_updated "
            + "FROM ac_video acv "
            + "LEFT OUTER JOIN ac_course_tracker acct ON acct.video_id = acv.video_id AND acct.user_id = ? "
            + "WHERE acv.course_id = ?"
            ;
    public List<AcademyVideoData> selectAllByCourse(int courseId, int userId) {
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_AC_VIDEO_DATA_BY_COURSE_SQL)) {
                // A courseId of 0 is rejected only after the connection opens; the exception is
                // caught below and rethrown with the generic message.
                if(courseId == 0) throw new IllegalStateException("Sorry, Course id isn't valid.");
                // Parameter order follows the SQL text: the first placeholder is the tracker user
                // in the join and the second is the course in WHERE. For courseId 4 and userId 7
                // this binds 7 then 4.
                statement.setInt(1, userId);
                statement.setInt(2, courseId);
                ResultSet resultSet = statement.executeQuery();
                return joinMapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all ac_video records by course id - " + courseId + ", Due to " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve video data");
        }
    }

    private static final String DELETE_ALL =
            "DELETE FROM ac_video"
            ;

    public void deleteAll() {
        // Runs before any connection is opened and outside the try, so anything it throws reaches
        // the caller unwrapped and no delete is attempted.
        DBDeleteUtil.canDelete();
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(DELETE_ALL)) {
                // With no WHERE clause, one statement removes every ac_video row.
                statement.execute();
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete all video - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all videos");
        }
    }

    /**
     * Reads every remaining row and maps columns by name, returning an empty list when there are
     * no rows. The query must supply each named column, or the getter throws SQLException.
     */
    public static List<AcademyVideoData> mapAll(ResultSet resultSet) throws SQLException {
        List<AcademyVideoData> academyVideoDataList = new ArrayList<>();
        while(resultSet.next()) {
            AcademyVideoData academyVideoData = new AcademyVideoData();
            academyVideoData.setVideoId(resultSet.getInt("video_id"));
            academyVideoData.setCourseId(resultSet.getInt("course_id"));
            academyVideoData.setTitle(resultSet.getString("title"));
            academyVideoData.setDescription(resultSet.getString("description"));
            academyVideoData.setUrl(resultSet.getString("url"));
            academyVideoData.setThumbnail(resultSet.getString("thumbnail"));
            academyVideoData.setTotalDuration(resultSet.getInt("total_duration"));
            academyVideoData.setPresenter(resultSet.getString("presenter"));
            academyVideoData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            academyVideoDataList.add(academyVideoData);
        }

        return academyVideoDataList;
    }

    /**
     * Maps videos the same way as mapAll and adds a tracker object for every row, even when the
     * outer join found no tracker row. In that case getInt gives 0 for user_id, and getString
     * gives null for video_status and video_timestamp. For example, video 3 unseen by user 7
     * yields a tracker with userId 0 and videoId 3, because the video id comes from ac_video.
     */
    public static List<AcademyVideoData> joinMapAll(ResultSet resultSet) throws SQLException {
        List<AcademyVideoData> academyVideoDataList = new ArrayList<>();
        while(resultSet.next()) {
            AcademyVideoData academyVideoData = new AcademyVideoData();
            academyVideoData.setVideoId(resultSet.getInt("video_id"));
            academyVideoData.setCourseId(resultSet.getInt("course_id"));
            academyVideoData.setTitle(resultSet.getString("title"));
            academyVideoData.setDescription(resultSet.getString("description"));
            academyVideoData.setUrl(resultSet.getString("url"));
            academyVideoData.setThumbnail(resultSet.getString("thumbnail"));
            academyVideoData.setTotalDuration(resultSet.getInt("total_duration"));
            academyVideoData.setPresenter(resultSet.getString("presenter"));
            // In the course query this column is the tracker's last_updated, so the video gets
            // null when the user has no tracker row.
            academyVideoData.setLastUpdated(resultSet.getTimestamp("last_updated"));

            /*Adding tracker data as part of this join.*/
            AcademyCourseTrackerData trackerData = new AcademyCourseTrackerData();
            String videoStatus = resultSet.getString("video_status");
            trackerData.setVideoStatus(VideoStatus.lineantValueOf(videoStatus));
            trackerData.setVideoTimestamp(resultSet.getString("video_timestamp"));
            trackerData.setUserId(resultSet.getInt("user_id"));
            trackerData.setVideoId(resultSet.getInt("video_id"));
            // Reads the same last_updated column as the video above, so both objects hold the same
            // timestamp.
            trackerData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            academyVideoData.setTrackerData(trackerData);

            academyVideoDataList.add(academyVideoData);
        }
        return academyVideoDataList;
    }

    /**
     * Advances at most one row, returning null for an empty result and ignoring any rows after the
     * first.
     */
    public static AcademyVideoData map(ResultSet resultSet) throws SQLException {
        AcademyVideoData academyVideoData = null;
        if(resultSet.next()) {
            academyVideoData = new AcademyVideoData();
            academyVideoData.setVideoId(resultSet.getInt("video_id"));
            academyVideoData.setCourseId(resultSet.getInt("course_id"));
            academyVideoData.setTitle(resultSet.getString("title"));
            academyVideoData.setUrl(resultSet.getString("url"));
            academyVideoData.setThumbnail(resultSet.getString("thumbnail"));
            academyVideoData.setTotalDuration(resultSet.getInt("total_duration"));
            academyVideoData.setPresenter(resultSet.getString("presenter"));
            academyVideoData.setLastUpdated(resultSet.getTimestamp("last_updated"));
        }
        return academyVideoData;
    }
}
