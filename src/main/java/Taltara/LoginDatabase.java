/*
 * Keeps a SQLite file with one table of account names and deletes a name from it on request. The
 * constructor loads the driver, creates the parent folder, and creates the table if it is absent.
 * deleteUser then runs a parameterised delete on that single connection.
 */
package Taltara;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 登录数据库 — 玩家账号表（拒签 del 动作从此删号）
 */
public class LoginDatabase {

    private final Connection db;

    public LoginDatabase(File dbFile) throws Exception {
        Class.forName("org.sqlite.JDBC");
        dbFile.getParentFile().mkdirs();
        db = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = db.createStatement()) {
            // The name is the primary key, so each account appears at most once; deleting a name
            // that is not there changes no rows and raises no error.
            st.execute("CREATE TABLE IF NOT EXISTS users (name TEXT PRIMARY KEY)");
        }
    }

    /** 删除玩家账号 */
    public void deleteUser(String name) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM users WHERE name = ?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }
}
