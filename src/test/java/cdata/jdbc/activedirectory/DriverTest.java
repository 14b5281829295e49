/*
 * End-to-end tests that go through DriverManager to an in-memory LDAP server, started once for the
 * whole class. Each test builds a URL from the fixed connection settings plus its own, runs SQL,
 * and compares either the rows flattened to strings or the SQLException message. The server is
 * shared, so entries that one test inserts or changes stay there for the tests that run after it.
 */
package cdata.jdbc.activedirectory;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;

import standin.StandInDirectory;

/** Each job through DriverManager, against the stand-in directory. */
public class DriverTest {
    private static StandInDirectory directory;

    @BeforeClass
    public static void start() throws Exception { directory = new StandInDirectory(0, 0); }

    @AfterClass
    public static void stop() { directory.server.shutDown(true); }

    private static Connection connect(String settings) throws SQLException {
        // Tests append settings that repeat names already given here, such as Password=wrong, and
        // expect the later value to take effect.
        return DriverManager.getConnection("jdbc:activedirectory:Server=localhost;Port=" + directory.getLdapPort()
            + ";AuthDN=cn=Admin,ou=Users,dc=example,dc=com;Password=admin-secret;BaseDN=dc=example,dc=com;" + settings);
    }

    /** The rows of a query, each as its values joined by |. */
    private static List<String> rows(String settings, String sql) throws SQLException {
        try (Connection connection = connect(settings); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                // A one-column row can be null, as updateReplacesAndRemoves relies on; in a longer
                // row a null value becomes the text null.
                String row = rs.getString(1);
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                    row += "|" + rs.getString(i);
                rows.add(row);
            }
            return rows;
        }
    }

    private static String error(String settings, String sql) {
        return assertThrows(SQLException.class, () -> rows(settings, sql)).getMessage();
    }

    @Test
    public void selectFiltersAndSorts() throws SQLException {
        // Multi-valued Mail and MemberOf come back joined by semicolons, and LIKE 'a%' matches a
        // capitalised CN, so matching ignores case.
        assertEquals(List.of("Bob|bob@example.com|cn=Staff,ou=Users,dc=example,dc=com",
                "Alice|alice@example.com;alice.smith@example.com|cn=Staff,ou=Users,dc=example,dc=com;cn=Admins,ou=Users,dc=example,dc=com"),
            rows("", "SELECT CN, Mail, MemberOf FROM User WHERE CN LIKE 'a%' OR CN = 'bob' ORDER BY CN DESC"));
    }

    @Test
    public void rangedMembersComeBackWhole() throws SQLException {
        // Staff has four members but the server sends at most two per range, so getting all four
        // shows the later ranges were fetched and joined. Group is bracketed because it is an SQL
        // keyword.
        assertEquals(List.of("cn=Alice,ou=Users,dc=example,dc=com;cn=Bob,ou=Users,dc=example,dc=com;cn=Carol,ou=Users,dc=example,dc=com;"
            + "cn=Dan,ou=Users,dc=example,dc=com"), rows("", "SELECT Member FROM [Group] WHERE CN = 'Staff'"));
    }

    @Test
    public void enhancedSqlChecksWhatLdapCannot() throws SQLException {
        // The CN that equals 'alice' when case is ignored must be left out, so > is a strict
        // comparison.
        List<String> names = rows("", "SELECT CN FROM User WHERE CN > 'alice' AND NOT Mail = 'alice@example.com;bob@example.com'");
        assertTrue(!names.contains("Alice") && names.contains("Bob"));
        // The value holds parentheses and *, which are special in LDAP filters, yet the query must
        // still run and return only the matching row.
        assertEquals(List.of("Bob"), rows("", "SELECT CN FROM User WHERE CN <> 'a(b)*' AND NOT Mail = '' AND Mail = 'bob@example.com'"));
        try (Connection connection = connect(""); Statement limited = connection.createStatement()) {
            limited.setMaxRows(1);
            // A nested NOT over an OR, together with a one-row limit, must still give a row.
            assertTrue(limited.executeQuery("SELECT CN FROM User WHERE CN <> 'x' AND NOT (CN <> 'Dan' OR RDN = 'x') AND CN <> 'y'").next());
        }
        // The setting's name is given as SupportEnhancedSQL, which differs in case from the name
        // in the message, so setting names are matched ignoring case.
        assertEquals("You can only use =, !=, >=, <= and LIKE when SupportEnhancedSql=false",
            error("SupportEnhancedSQL=false", "SELECT CN FROM User WHERE CN > 'alice'"));
    }

    @Test
    public void directoryErrorsBecomeSqlExceptions() {
        // 49 is LDAP's invalid-credentials result code, and it shows in the message prefix.
        assertTrue(error("Password=wrong", "SELECT CN FROM User").startsWith("LDAP Code: 49."));
        assertEquals("Invalid AuthMechanism [FOO] specified.", error("AuthMechanism=FOO", "SELECT CN FROM User"));
        assertEquals("Invalid SSLMode [FOO] specified.", error("SSLMode=FOO", "SELECT CN FROM User"));
    }

    @Test
    public void referralBecomesWarning() throws SQLException {
        try (Connection connection = connect("BaseDN=ou=Elsewhere,dc=example,dc=com")) {
            Statement statement = connection.createStatement();
            statement.executeQuery("SELECT CN FROM User");
            // The search ends in a referral, LDAP result code 10. It is reported as a statement
            // warning that carries the referral URL, not thrown as an exception.
            assertEquals(10, statement.getWarnings().getErrorCode());
            assertTrue(statement.getWarnings().getMessage().contains("ldap://other.example.com/ou=Elsewhere,dc=example,dc=com"));
        }
    }

    @Test
    public void logfileGetsBindAndEntries() throws Exception {
        File log = File.createTempFile("driver", ".log");
        // At verbosity 4 the log holds the bind attempt and the entry's attribute values, here the
        // second Mail value.
        rows("Logfile=" + log + ";Verbosity=4", "SELECT CN FROM User WHERE CN = 'Alice'");
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("LDAP Bind Attempt: Host='localhost'") && text.contains("mail='alice.smith@example.com'"));
    }

    @Test
    public void guidIsBase64OrFriendly() throws SQLException {
        String sql = "SELECT ObjectGUID FROM User WHERE CN = 'Alice'";
        // The same GUID bytes, shown as base64 by default and as braced hex groups with
        // FriendlyGUID.
        assertEquals(List.of("AQEBARERISEAAQIDBAUGBw=="), rows("", sql));
        assertEquals(List.of("{01010101-1111-2121-0001-020304050607}"), rows("FriendlyGUID=true", sql));
    }

    @Test
    public void insertAddsEntries() throws SQLException {
        try (Connection connection = connect("BaseDN=ou=Users,dc=example,dc=com")) {
            Statement statement = connection.createStatement();
            // The new DN is the RDN followed by the connection's BaseDN; on the next line a BaseDN
            // column replaces it for that row.
            assertEquals(1, statement.executeUpdate("INSERT INTO User (RDN, CN, Mail) VALUES ('CN=Dave', 'Dave', 'dave@example.com')"));
            assertEquals(1, statement.executeUpdate("INSERT INTO User (RDN, BaseDN, CN) VALUES ('CN=Faye', 'dc=example,dc=com', 'Faye')"));
            // Adding the same RDN again fails with code 68, entry already exists.
            assertTrue(assertThrows(SQLException.class, () -> statement.executeUpdate("INSERT INTO User (RDN) VALUES ('CN=Dave')"))
                .getMessage().startsWith("LDAP Code: 68."));
            assertEquals("When performing an INSERT, a relative distinguished name (RDN) must be specified.",
                assertThrows(SQLException.class, () -> statement.executeUpdate("INSERT INTO User (CN) VALUES ('Gus')")).getMessage());
        }
        assertEquals(List.of("CN=Dave,ou=Users,dc=example,dc=com|dave@example.com"), rows("", "SELECT DN, Mail FROM User WHERE CN = 'Dave'"));
        assertEquals(List.of("CN=Faye,dc=example,dc=com"), rows("", "SELECT DN FROM User WHERE CN = 'Faye'"));
    }

    @Test
    public void updateReplacesAndRemoves() throws SQLException {
        try (Connection connection = connect("")) {
            // The lowercase 'dan' still finds the entry. Setting Mail to NULL then removes the
            // attribute, so the next read gives null.
            assertEquals(1, connection.createStatement().executeUpdate("UPDATE User SET Mail = 'new@example.com' WHERE CN = 'dan'"));
            assertEquals(List.of("new@example.com"), rows("", "SELECT Mail FROM User WHERE CN = 'Dan'"));
            assertEquals(1, connection.createStatement().executeUpdate("UPDATE User SET Mail = NULL WHERE CN = 'dan'"));
            assertNull(rows("", "SELECT Mail FROM User WHERE CN = 'Dan'").get(0));
        }
    }

    @Test
    public void getGroupMembersGivesEachMember() throws SQLException {
        String id = rows("", "SELECT Id FROM [Group] WHERE CN = 'Staff'").get(0);
        try (Connection connection = connect(""); ResultSet members = connection.createStatement().executeQuery("EXEC GetGroupMembers @GroupId = '" + id + "'")) {
            assertEquals("Member", members.getMetaData().getColumnName(1));
            int count = 0;
            while (members.next())
                count++;
            assertEquals(4, count);
        }
        // A group that does not exist gives no rows rather than an error, while an unknown
        // procedure is named in the error message.
        assertEquals(List.of(), rows("", "EXEC GetGroupMembers @GroupId = 'cn=Nobody|cn=Nobody,dc=example,dc=com'"));
        assertTrue(error("", "EXEC GetNothing @GroupId = '1'").contains("[GetNothing]"));
    }

    @Test
    public void tlsConnectsOnlyWithTrust() throws SQLException {
        String sql = "SELECT CN FROM User WHERE CN = 'Alice'";
        // SSLServerCert=* accepts the server's self-signed certificate. IMPLICIT uses TLS from the
        // start on the LDAPS port, while EXPLICIT upgrades the plain port.
        assertEquals(List.of("Alice"), rows("Port=" + directory.getLdapsPort() + ";SSLMode=IMPLICIT;SSLServerCert=*", sql));
        assertEquals(List.of("Alice"), rows("SSLMode=EXPLICIT;SSLServerCert=*", sql));
        // Without that setting the certificate is not trusted, and the connection fails with code
        // 91.
        assertTrue(error("Port=" + directory.getLdapsPort() + ";SSLMode=IMPLICIT", sql).startsWith("LDAP Code: 91."));
    }

    @Test
    public void digestMd5Binds() throws SQLException {
        String digest = "AuthMechanism=DIGESTMD5;AuthDN=cn=Alice,ou=Users,dc=example,dc=com;Password=";
        assertEquals(List.of("Bob"), rows(digest + "alice-secret", "SELECT CN FROM User WHERE CN = 'Bob'"));
        assertTrue(error(digest + "wrong", "SELECT CN FROM User").startsWith("LDAP Code: 49."));
    }

    @Test
    public void pagingStopsAtMaxRows() throws Exception {
        File record = File.createTempFile("record", ".txt");
        // PageSize=1 is passed inside internalconfig, and RecordToFile writes each request the
        // driver sends as one line.
        try (Connection connection = connect("internalconfig=PageSize=1;RecordToFile=" + record)) {
            Statement statement = connection.createStatement();
            statement.setMaxRows(2);
            ResultSet rows = statement.executeQuery("SELECT CN FROM User");
            assertTrue(rows.next() && rows.next() && !rows.next());
        }
        List<String> requests = Files.readAllLines(record.toPath());
        assertTrue(requests.contains("BIND cn=Admin,ou=Users,dc=example,dc=com -> 0 success"));
        // Pages hold one row and the limit is two, so exactly two SEARCH requests show that paging
        // stops once the limit is reached.
        assertEquals(2, requests.stream().filter(line -> line.startsWith("SEARCH ")).count());
    }

    @Test
    public void microsecondOfWhenCreated() throws SQLException {
        assertEquals(List.of("Alice|123456", "Bob|500000", "Carol|0"),
            rows("", "SELECT CN, MICROSECOND(WhenCreated) FROM User WHERE CN <= 'Carol' ORDER BY CN"));
        // An unknown function name appears in brackets in the error message.
        assertTrue(error("", "SELECT FOO(CN) FROM User").contains("[FOO]"));
    }
}
