/*
 * Unit tests for LanteRio helpers: a class loader cached per jar path, a formatter that refuses
 * every call, an HTTP/3 settings codec, the rewrite of MICROSECOND into EXTRACT, a settings copy
 * and cache, and the LDAP filter builder, run with enhanced SQL on and off.
 */
package LanteRio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.Test;

public class SupportTest {
    @Test
    public void classPathLoaderLoadsFromJarOncePerPath() throws Exception {
        File dir = Files.createTempDirectory("loader").toFile();
        File source = new File(dir, "Greeting.java");
        Files.writeString(source.toPath(), "public class Greeting { public String toString() { return \"hello\"; } }");
        // Needs a JDK, since getSystemJavaCompiler returns null on a bare runtime; a result of 0
        // means the source compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
        File jar = new File(dir, "greeting.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Greeting.class"));
            out.write(Files.readAllBytes(new File(dir, "Greeting.class").toPath()));
        }
        ClassPathLoader loader = ClassPathLoader.forPath(jar.getPath());
        assertEquals("hello", loader.loadClass("Greeting").getDeclaredConstructor().newInstance().toString());
        // Asking for the same path again must give the very same loader, so loaders are cached per
        // path.
        assertSame(loader, ClassPathLoader.forPath(jar.getPath()));
    }

    @Test
    public void unsupportedFormatterRefuses() {
        assertThrows(QueryException.class, () -> new UnsupportedFormatter().format("{0}", new String[] { "x" }));
    }

    @Test
    public void http3SettingsRoundTrip() {
        Http3Settings settings = new Http3Settings();
        settings.setQpackMaxTableCapacity(4096);
        settings.setQpackMaxBlockedStreams(100);
        Http3Settings decoded = new Http3Settings();
        // The encoded bytes are decoded into a fresh object, so both values must survive the round
        // trip.
        decoded.decode(settings.encode());
        assertEquals(4096, decoded.getQpackMaxTableCapacity());
        assertEquals(100, decoded.getQpackMaxBlockedStreams());
    }

    @Test
    public void microsecondBecomesExtract() throws Exception {
        ExpressionList one = new ExpressionList();
        one.add(new ColumnReference("WhenCreated"));
        // MICROSECOND(WhenCreated) must become EXTRACT('MICROSECOND', WhenCreated), with the unit
        // as a literal first and the column second.
        FunctionCall extract = (FunctionCall) new FunctionConverter().convert(new FunctionCall("MICROSECOND", one));
        assertEquals("EXTRACT", extract.getName());
        assertEquals("MICROSECOND", ((ValueExpression) extract.getParameters().get(0)).getLiteral().getValue(null));
        assertEquals("WhenCreated", ((ColumnReference) extract.getParameters().get(1)).getName());
        one.add(new ColumnReference("WhenChanged"));
        // With a second argument the rule no longer matches, so only calls with one argument are
        // rewritten.
        assertFalse(new MicrosecondExtractFunction().matches(new FunctionCall("MICROSECOND", one)));
    }

    @Test
    public void settingsCopyAndCache() throws Exception {
        assertTrue(new SettingsCopy().clone() instanceof SettingsCopy);
        // Only checks that clearing the cache does not throw.
        SettingsCache.clearCache();
    }

    private static LdapQueryBuilder build(String sql, boolean enhanced) throws QueryException {
        // Parses the SQL and builds against the User table schema as a SELECT; buildQuery then
        // fills in the filter and the sort order.
        LdapQueryBuilder builder = new LdapQueryBuilder((QueryStatement) SqlParser.parse(sql, null), TableSchema.load("User"),
            OperationType.SELECT, ";", new DirectoryEntry());
        builder.buildQuery(enhanced);
        return builder;
    }

    @Test
    public void builderMakesLdapFilters() throws QueryException {
        LdapQueryBuilder builder = build("SELECT * FROM User WHERE CN = 'bob' AND Mail LIKE 'b%' ORDER BY CN DESC", true);
        // The WHERE clause is ANDed after objectClass=user, and the % in LIKE 'b%' becomes the
        // LDAP wildcard *.
        assertEquals("(&(objectClass=user)(&(CN=bob)(Mail=b*)))", builder.getFilter());
        // DESC shows as a leading minus on the sort attribute.
        assertEquals("-CN", builder.getSortOrder());
        assertEquals("(&(objectClass=user)(!(CN=bob)))", build("SELECT * FROM User WHERE NOT CN = 'bob'", true).getFilter());
        // An Id holds two parts split by |, and only the part after the | is matched, as
        // distinguishedName.
        assertEquals("(&(objectClass=user)(distinguishedName=cn=Bob,dc=example,dc=com))",
            build("SELECT * FROM User WHERE Id = 'cn=Bob|cn=Bob,dc=example,dc=com'", true).getFilter());
        // With enhanced SQL off, NOT and > are refused while the query is being built.
        assertEquals("The NOT operator is not supported when SupportEnhancedSql=false.",
            assertThrows(QueryException.class, () -> build("SELECT * FROM User WHERE NOT CN = 'bob'", false)).getMessage());
        assertEquals("You can only use =, !=, >=, <= and LIKE when SupportEnhancedSql=false",
            assertThrows(QueryException.class, () -> build("SELECT * FROM User WHERE CN > 'bob'", false)).getMessage());
    }
}
