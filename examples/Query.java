/*
 * Command-line JDBC client: opens the connection named by the first argument, then runs each later
 * argument as its own statement, printing either a count of changed rows or a tab-separated header
 * followed by the rows.
 */
import java.sql.*;

/**
 * Runs each SQL statement on the URL's connection; prints each result's columns and rows.
 */
public class Query {
    public static void main(String[] args) throws SQLException {
        try (Connection connection = DriverManager.getConnection(args[0])) {
            for (int i = 1; i < args.length; i++) {
                Statement statement = connection.createStatement();
                // execute returns false when the statement yields no result set, so the update
                // count is printed instead.
                if (!statement.execute(args[i])) {
                    System.out.println(statement.getUpdateCount() + " entries changed");
                    continue;
                }
                ResultSet rows = statement.getResultSet();
                int columns = rows.getMetaData().getColumnCount();
                // The header comes first, then one line per row; every value but the last is
                // followed by a tab, and the last by a newline.
                for (int c = 1; c <= columns; c++)
                    System.out.print(rows.getMetaData().getColumnName(c) + (c < columns ? "\t" : "\n"));
                while (rows.next()) {
                    for (int c = 1; c <= columns; c++)
                        System.out.print(rows.getString(c) + (c < columns ? "\t" : "\n"));
                }
            }
        }
    }
}
