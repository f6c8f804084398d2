/*
 * Runs benchmark passes over customer tables of 1, 5, 10 and 15 million rows through one shared
 * Experiment bound to a PostgresqlConnect. The internal pass loads a separate schema for each size
 * and density pair and runs one internal experiment on it. The external pass loads one schema per
 * size and runs every density on it. Each step clears the cache first, then sets up the database,
 * then runs.
 */
package unnamed;

import java.io.IOException;
import java.sql.SQLException;

public class Main {

    public static void main(String[] args) {
        PostgresqlConnect connect = new PostgresqlConnect();
        Experiment experiment = new Experiment(connect);


        // C_CUSTKEY is the only choice column, while all eight customer attributes are selected in
        // both passes.
        String[] choiceColumns = {"C_CUSTKEY"};

        String[] selectedAttributes = {
                "C_CUSTKEY", "C_NAME", "C_ADDRESS", "C_NATIONKEY", "C_PHONE", "C_ACCTBAL", "C_MKTSEGMENT", "C_COMMENT"
        };

        int[] experimentSizes = {1, 5, 10, 15};
        int[] densities = {100, 90, 50, 10, 1};

        for (int i : experimentSizes) {
            System.out.println("\nFor " + i + " million rows");

            for (int density: densities) {
                try {
                    System.out.println("Using Density " + density);
                    // The size and density go into the directory path, so i=5 and density=90 loads
                    // customer5million/internal90/schema_internal.sql.
                    String pathToSchema = "/home/researcher/tpch-data/customer" + i + "million/internal" + density + "/schema_internal.sql";

                    experiment.clearPostgresCache();

                    experiment.setupDatabase(
                            pathToSchema,
                            "EXPLAIN ANALYSE SELECT * FROM CUSTOMER;");

                    // For density 90 and 5 million rows the name becomes
                    // hippocratic/internal_density90_5million-keyonly.
                    String nameOfFile = "hippocratic/internal_density" + density + "_" + i + "million";

                    nameOfFile = nameOfFile + "-keyonly";

                    experiment.runInternalExperiment(density, choiceColumns, selectedAttributes, nameOfFile);
                } catch(SQLException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    e.printStackTrace();
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        int[] externalExperimentSizes = {1, 5, 10, 15};

        int[] externalDensities = {100, 90, 50, 10, 1};

        for (int i : externalExperimentSizes) {
            System.out.println("\nFor " + i + " million rows");

            // There is no density in this path, unlike the internal schema.
            String pathToSchema = "/home/researcher/tpch-data/customer" + i + "million/schema_external.sql";

            experiment.clearPostgresCache();

            // The try encloses the density loop, so one exception skips the remaining densities
            // for this size.
            try {
                // The external schema is loaded once and shared by all densities
                experiment.setupDatabase(
                        pathToSchema,
                        "EXPLAIN ANALYSE SELECT * FROM CUSTOMER;");

                for (int density: externalDensities) {
                    System.out.println("Using Density " + density);

                    String nameOfFile = "hippocratic/external_density" + density + "_" + i + "million";
                    nameOfFile = nameOfFile + "-keyonly";

                    experiment.runExternalExperiment(density, choiceColumns, selectedAttributes, nameOfFile);

                }

            } catch(SQLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
