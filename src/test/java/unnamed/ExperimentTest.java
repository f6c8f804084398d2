/*
 * Tests Experiment against a live local PostgreSQL server. load writes a schema script, runs it
 * through setupDatabase and returns a plan path. A run method then writes its plan there, and
 * assertPlan checks the plan's top row count and its final timing line. The cache test restarts
 * the server, so it needs the same rights as clearPostgresCache.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

public class ExperimentTest {

    private final PostgresqlConnect connect = new PostgresqlConnect();
    private final Experiment experiment = new Experiment(connect);
    private final String[] choiceColumns = {"C_CUSTKEY"};
    private final String[] selectedAttributes = {"C_CUSTKEY", "C_NAME"};

    private String load(String schema) throws Exception {
        Path file = Path.of("target/schema.sql");
        // Dropping every table the tests create lets the tests run in any order; the schema
        // argument finishes the column list and adds the data.
        Files.writeString(file, "DROP TABLE IF EXISTS CUSTOMER, CHOICE50, CHOICE10;\n"
                + "CREATE TABLE CUSTOMER (C_CUSTKEY INTEGER, C_NAME TEXT" + schema);
        experiment.setupDatabase(file.toString(), "EXPLAIN ANALYSE SELECT * FROM CUSTOMER;");
        return "target/hippocratic/plan";
    }

    private static void assertPlan(String nameOfFile, int rows) throws IOException {
        List<String> plan = Files.readAllLines(Path.of(nameOfFile));
        // The first line is the top plan node, so its actual row count is the number of rows the
        // query returns.
        assertTrue(plan.get(0).matches(".*actual time=\\S+ rows=" + rows + " .*"));
        assertTrue(plan.get(plan.size() - 1).startsWith("Execution Time"));
    }

    @Test
    public void internalPlanReadsOnlyConsentingRows() throws Exception {
        String plan = load(", C_CUSTKEY_CHOICE BOOLEAN);\nINSERT INTO CUSTOMER VALUES (1, 'a', true), (2, 'b', false), (3, 'c', true);");
        experiment.runInternalExperiment(50, choiceColumns, selectedAttributes, plan);
        // Rows 1 and 3 have the flag set, so 2 of the 3 rows are read.
        assertPlan(plan, 2);
    }

    @Test
    public void externalPlanReadsThatDensitysChoiceTable() throws Exception {
        String plan = load(");\nINSERT INTO CUSTOMER SELECT generate_series(1, 5);\n"
                + "CREATE TABLE CHOICE50 AS SELECT generate_series(1, 3) C_CUSTKEY;\nCREATE TABLE CHOICE10 AS SELECT 4 C_CUSTKEY;");
        experiment.runExternalExperiment(10, choiceColumns, selectedAttributes, plan);
        // Of keys 1 to 5, only key 4 is in CHOICE10, giving 1 row; joining CHOICE50 would give 3.
        assertPlan(plan, 1);
    }

    @Test(expected = IOException.class)
    public void setupDatabaseFailsOnMissingSchema() throws Exception {
        experiment.setupDatabase("target/missing.sql", "SELECT 1");
    }

    @Test
    public void clearPostgresCacheRestartsServer() throws Exception {
        String before = startTime();
        experiment.clearPostgresCache();
        // pg_postmaster_start_time changes only when the server restarts.
        assertNotEquals(before, startTime());
    }

    private String startTime() throws Exception {
        ResultSet resultSet = connect.getConnection().createStatement().executeQuery("SELECT pg_postmaster_start_time()");
        resultSet.next();
        return resultSet.getString(1);
    }
}
