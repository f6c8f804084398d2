package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class PostgresqlConnect {

    /**
     * No jdbc: prefix here, so psql can take the same URL.
     */
    String url = "postgresql://localhost:5432/postgres";
    String user = "postgres";

    // New each time: clearing the cache restarts the server.
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:" + url, user, "");
    }
}
