/*
 * Each call builds a new UserDAO on the teams database, whose type then chooses user or user_ee.
 */
package com.renvalor.dao;

import com.renvalor.util.DatabaseType;

public class UserDAOFactory {

    /** The users of the database the edition keeps its teams in. */
    public static UserDAO getUserDAO() {
        return new UserDAO(DatabaseType.findTeamsDB());
    }
}
