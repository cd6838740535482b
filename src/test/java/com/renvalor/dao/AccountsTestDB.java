/*
 * Test helper for the account DAO tests: init points uploadDir at a target folder, newUser inserts
 * a user with a random email and reads it back, and isResidentDB reports whether the teams
 * database resolves to H2.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.DatabaseType;

import java.util.UUID;

/**
 * The accounts tests use the resident H2 database under -DuploadDir (created with the tables of
 * sql/h2 when first opened); each test makes its own users.
 */
public final class AccountsTestDB {

    private AccountsTestDB() {
    }

    public static void init() {
        // An uploadDir already given on the command line is kept; only an unset one falls back to
        // target/test-uploadDir.
        if (System.getProperty("uploadDir") == null) {
            System.setProperty("uploadDir", "target/test-uploadDir");
        }
    }

    /** A new user of the enterprise database, stored with the password hash the sign-in checks. */
    public static User newUser(String password, boolean verified) {
        init();
        UserDAO dao = UserDAOFactory.getUserDAO();
        User user = new User();
        user.setName("Test User");
        user.setEmail("user-" + UUID.randomUUID() + "@example.com");
        user.setPassword(CodecUtil.base64Encode(CodecUtil.md5Hex(password)));
        user.setEnterprise("Example Inc");
        user.setUserType(UserType.BASIC);
        user.setIsVerified(verified);
        dao.insert(user);
        // Read back by email so the returned user carries the id the database assigned; the random
        // UUID keeps the email unique across repeated runs on the same database.
        return dao.selectByEmail(user.getEmail());
    }

    public static boolean isResidentDB() {
        init();
        return DatabaseType.findTeamsDB() == DatabaseType.H2;
    }
}
