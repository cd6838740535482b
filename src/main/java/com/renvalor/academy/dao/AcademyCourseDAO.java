/*
 * Reads every academy course from the MySQL database, ordered by course id, through the inherited
 * query helper, and maps each row to a course bean.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;

import java.util.List;

/**
 * The academy courses (ac_course), in id order.
 */
public class AcademyCourseDAO extends TableDAO {

    public AcademyCourseDAO() {
        super(DatabaseType.MYSQL);
    }

    public List<AcademyCourseData> selectAll() {
        // Selects every column, but the mapper copies only course_id, name and price; any other
        // column is left out of the bean.
        return query("SELECT * FROM ac_course ORDER BY course_id", rs -> {
            AcademyCourseData data = new AcademyCourseData();
            data.setCourseId(rs.getInt("course_id"));
            data.setName(rs.getString("name"));
            data.setPrice(rs.getFloat("price"));
            return data;
        });
    }
}
