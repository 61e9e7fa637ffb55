/*
 * Opens a JDBC connection using the url, user and password loaded once from db.properties when the
 * class loads. It can also prepare one statement on that connection. rollback and close act on
 * whatever the constructors managed to open. SQL errors are printed rather than thrown, so conn or
 * pst stays null when opening fails.
 */
package tech.caldania.easydb;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class DBHelper {

    /**
     * connection settings, read once from db.properties on the classpath
     */
    private static final Properties props = new Properties();

    static {
        try (InputStream in = DBHelper.class.getClassLoader().getResourceAsStream("db.properties")) {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so callers can use the connection and statement directly; close releases both.
     */
    public Connection conn = null;
    public PreparedStatement pst = null;

    public DBHelper() {
        try {
            conn = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public DBHelper(String sql) {
        // Opens the connection first, because the statement is prepared on it.
        this();
        try {
            pst = conn.prepareStatement(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * undo what the open transaction wrote, when a batch fails
     */
    public void rollback() {
        try {
            // The check skips the rollback when the constructor could not connect.
            if (conn != null) {
                conn.rollback();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the statement before the connection it was prepared on.
     */
    public void close() {
        try {
            if (pst != null) {
                pst.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
