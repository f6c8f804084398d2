/*
 * Runs PostgreSQL query-plan experiments through PostgresqlConnect. setupDatabase loads a schema
 * script with psql. Each run method builds a SELECT over CUSTOMER, filtered either by per-row
 * choice flags or by a join to a choice table, and writePlan saves its EXPLAIN ANALYSE output.
 * clearPostgresCache restarts the server with emptied OS caches so the next run starts cold.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Experiment {

    private final PostgresqlConnect connect;

    public Experiment(PostgresqlConnect connect) {
        this.connect = connect;
    }

    /**
     * Writing 3 to drop_caches frees the Linux page cache, dentries and inodes, and needs root
     * rights; sync runs first so dirty pages are flushed and can be dropped.
     */
    public void clearPostgresCache() {
        try {
            new ProcessBuilder("sh", "-c",
                    "service postgresql stop; sync; echo 3 > /proc/sys/vm/drop_caches; service postgresql start")
                    .inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            // Failures are only printed, so callers carry on even if no restart happened.
            e.printStackTrace();
        }
    }

    public void setupDatabase(String pathToSchema, String query) throws SQLException, IOException, InterruptedException {
        // A missing file throws here, before psql starts.
        new ProcessBuilder("psql", "-q", "-U", connect.user, connect.url)
                .inheritIO().redirectInput(new File(pathToSchema)).start().waitFor();

        runQuery(query).forEach(System.out::println);
    }

    /**
     * Each choice column C becomes a boolean C_CHOICE, and all of them are ANDed: {"A", "B"} gives
     * CUSTOMER WHERE A_CHOICE AND B_CHOICE.
     */
    public void runInternalExperiment(int density, String[] choiceColumns, String[] selectedAttributes, String nameOfFile) throws SQLException, IOException {
        // The density is in the loaded schema: that share of rows has the choice set.
        writePlan(selectedAttributes, "CUSTOMER WHERE " + String.join("_CHOICE AND ", choiceColumns) + "_CHOICE", nameOfFile);
    }

    public void runExternalExperiment(int density, String[] choiceColumns, String[] selectedAttributes, String nameOfFile) throws SQLException, IOException {
        // Density 10 with {"A", "B"} gives CUSTOMER JOIN CHOICE10 USING (A, B).
        writePlan(selectedAttributes, "CUSTOMER JOIN CHOICE" + density + " USING (" + String.join(", ", choiceColumns) + ")", nameOfFile);
    }

    private void writePlan(String[] selectedAttributes, String from, String nameOfFile) throws SQLException, IOException {
        // Made absolute so getParent is not null for a bare file name; an earlier plan at the path
        // is overwritten.
        Path file = Path.of(nameOfFile).toAbsolutePath();
        Files.createDirectories(file.getParent());
        Files.write(file, runQuery("EXPLAIN ANALYSE SELECT " + String.join(", ", selectedAttributes) + " FROM " + from));
    }

    private List<String> runQuery(String query) throws SQLException {
        List<String> lines = new ArrayList<>();
        try (Connection connection = connect.getConnection()) {
            ResultSet resultSet = connection.createStatement().executeQuery(query);
            while (resultSet.next()) {
                // Only the first column is kept; for EXPLAIN it holds one line of plan text per
                // row.
                lines.add(resultSet.getString(1));
            }
        }
        return lines;
    }
}
