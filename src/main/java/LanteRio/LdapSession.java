/*
 * Turns parsed statements into directory work and back into rows. select asks LdapQueryBuilder for
 * a filter and sort order, runs one LdapSearchHandler search, rebuilds each entry as a
 * case-insensitive row with DN, RDN, BaseDN and Id added, filters it again in matches and projects
 * it through valueOf. update first runs such a select to find the DN of every matching entry. Both
 * update and insert end in write, which binds, adds or modifies each DN and unbinds. Settings come
 * from the connection string and the Properties, read once in the constructor.
 */
package LanteRio;

import java.sql.SQLWarning;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine of a connection: runs parsed SQL against the directory. A SELECT becomes an LDAP
 * search through LdapQueryBuilder and LdapSearchHandler; with SupportEnhancedSQL (the default) the
 * WHERE is checked again on each row, for what the LDAP filter could not say.
 */
public class LdapSession {
    /**
     * Shared by every session; it turns a parsed function call into the FilterExpression that
     * select then checks for EXTRACT.
     */
    private static final FunctionConverter CONVERTER = new FunctionConverter();
    /**
     * Matches a value that starts with 10 to 14 digits, optionally followed by '.' or ',' and a
     * fraction captured as group 1, which valueOf reads as microseconds.
     */
    private static final Pattern FRACTION = Pattern.compile("^[0-9]{10,14}(?:[.,]([0-9]+))?");

    /**
     * Holds every name=value pair from the URL and from the Properties; one name may carry several
     * values.
     */
    private final SettingsBase settings = new SettingsCopy();
    private final AdapterFactory adapterFactory = new AdapterFactory();
    /**
     * Bit set read by hasOption; the constructor sets 1024 when a log file is given.
     */
    private int options;
    private LogSink logger;

    /**
     * @param url the settings as name=value;name=value; a name may repeat
     */
    public LdapSession(String url, Properties info) {
        // Each piece is split at its first '=', so a value may itself hold '=': "BaseDN=ou=a,dc=b"
        // gives the name BaseDN and the value "ou=a,dc=b". Pieces with no '=' or with '=' first
        // are skipped, and only the value is trimmed.
        for (String setting : url.split(";")) {
            int equals = setting.indexOf('=');
            if (equals > 0)
                settings.addValue(setting.substring(0, equals), setting.substring(equals + 1).trim());
        }
        // Properties are added after the URL settings, so a name given in both places keeps both
        // values.
        for (String name : info.stringPropertyNames())
            settings.addValue(name, info.getProperty(name));
        // The LogSink is built only when the logfile setting is non-empty; otherwise getLogger
        // returns null and bit 1024 stays clear.
        if (!StringUtil.isEmpty(settings.getValue("logfile"))) {
            options |= 1024;
            logger = new LogSink(settings.getValue("logfile"));
        }
    }

    public SettingsBase getSettings() { return settings; }

    /** 1024: logging to the Logfile. */
    public boolean hasOption(int option) { return (options & option) != 0; }
    public LogSink getLogger() { return logger; }
    public AdapterFactory getAdapterFactory() { return adapterFactory; }

    /**
     * Passes the DNAttributeFilter setting to each LdapQueryBuilder this session creates; a new
     * entry is made on every call.
     */
    private DirectoryEntry builderConfig() {
        DirectoryEntry config = new DirectoryEntry();
        config.put("DNAttributeFilter", settings.getValue("DNAttributeFilter"));
        return config;
    }

    /**
     * Separator between the values of a multi-valued column; it is ';' when the Delimiter setting
     * gives no value.
     */
    private String delimiter() { return StringUtil.valueOrDefault(settings.getValue("Delimiter"), ";"); }

    /**
     * Each operation gets its own handler, context and connector, so rows from one search never
     * mix into another.
     */
    private LdapSearchHandler newHandler() {
        LdapSearchHandler handler = new LdapSearchHandler();
        handler.context = new OperationContext(this);
        handler.connector = new LdapConnector();
        return handler;
    }

    /**
     * These columns are derived from the DN and compared ignoring case; they are never requested
     * from the directory or written to it as attributes.
     */
    private static boolean isPseudoColumn(String name) {
        return name.equalsIgnoreCase("Id") || name.equalsIgnoreCase("DN") || name.equalsIgnoreCase("RDN") || name.equalsIgnoreCase("BaseDN");
    }

    /**
     * Runs a SELECT; maxRows 0 gives every row.
     */
    protected ResultCursor select(QueryStatement query, int maxRows) throws QueryException {
        TableSchema schema = TableSchema.load(query.getTable());
        // Enhanced matching stays on unless the SupportEnhancedSQL setting parses to false.
        boolean enhanced = StringUtil.parseBoolean(settings.getValue("SupportEnhancedSQL"), true);
        LdapQueryBuilder builder = new LdapQueryBuilder(query, schema, OperationType.SELECT, delimiter(), builderConfig());
        builder.buildQuery(enhanced);

        List<FilterExpression> items = new ArrayList<>();
        List<ColumnMeta> columns = new ArrayList<>();
        // Each select item yields one output expression and one result column at the same index,
        // so valueOf results line up with the metadata.
        for (SelectItem item : query.getSelectItems()) {
            if (item instanceof FunctionCall) {
                FilterExpression converted;
                try {
                    converted = CONVERTER.convert((FunctionCall) item);
                } catch (Exception e) {
                    throw new DataAccessException(e);
                }
                // Only EXTRACT survives conversion. Any other function, or a conversion that
                // yields something other than a call, fails validation under the item's name.
                if (!(converted instanceof FunctionCall) || !((FunctionCall) converted).getName().equalsIgnoreCase("EXTRACT"))
                    throw ErrorFactory.create("Query Validation Error", "The function [{0}] is not supported.", item.getName());
                items.add(converted);
                columns.add(new ColumnMeta(item.getName()));
            } else {
                ColumnMeta column = schema.getColumn(item.getName());
                columns.add(column);
                items.add(new ColumnReference(column.getName()));
            }
        }
        // An empty select list means every schema column, pseudo-columns included, in schema
        // order.
        if (items.isEmpty()) {
            for (ColumnMeta column : schema.getColumns()) {
                columns.add(column);
                items.add(new ColumnReference(column.getName()));
            }
        }

        Hashtable<String, String> modes = new Hashtable<>();
        Hashtable<String, String> base64 = new Hashtable<>();
        List<String> attributes = new ArrayList<>();
        // Attributes are requested for all schema columns, not only the selected ones, because the
        // row built below and checked against the WHERE reads every column.
        for (ColumnMeta column : schema.getColumns()) {
            String attribute = LdapQueryBuilder.stripTypeSuffix(column.getName());
            if (isPseudoColumn(attribute))
                continue;
            attributes.add(attribute);
            // Keys are lower-cased attribute names. A column whose other:dataFormat is byColumn
            // gets BYCOLUMN, and every other column gets delimited.
            modes.put(attribute.toLowerCase(), "byColumn".equalsIgnoreCase(column.getProperty("other:dataFormat")) ? "BYCOLUMN" : "delimited");
            if ("BASE64".equalsIgnoreCase(column.getProperty("other:Encoding")))
                base64.put(attribute.toLowerCase(), "BASE64");
        }
        LdapSearchHandler handler = newHandler();
        handler.attributeModes = modes;
        handler.base64Attributes = base64;
        // maxRows is still applied in the row loop after WHERE filtering, so passing 0 for a
        // complex search only keeps the server from cutting rows before that check.
        handler.sizeLimit = builder.isComplex() ? 0 : maxRows;
        handler.search("search", StringUtil.valueOrDefault(settings.getValue("BaseDN"), ""), builder.getFilter(), builder.getSortOrder(), attributes.toArray(new String[0]));

        ResultCursor cursor = new ResultCursor(columns.toArray(new ColumnMeta[0]));
        for (Map<String, List<String>> entry : handler.context.rows) {
            // Only the first referral becomes the warning. Its vendor code is the number before
            // the first ':' in the text, so "10: referral" gives 10, and a non-numeric prefix
            // gives 0.
            if (entry.containsKey("referral:Exception") && cursor.warnings == null) {
                String text = entry.get("referral:Exception").get(0);
                List<String> urls = entry.getOrDefault("referral:URLs#", new ArrayList<>());
                cursor.warnings = new SQLWarning(text + " " + String.join(" ", urls), null, StringUtil.parseInt(text.substring(0, text.indexOf(':')), 0));
            }
            // Entries without a DN, such as one that carries only a referral, add no row.
            if (!entry.containsKey("dn#"))
                continue;
            Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String dn = entry.get("dn#").get(0);
            // The DN is split at its first comma: "cn=a,ou=b,dc=c" gives RDN "cn=a", BaseDN
            // "ou=b,dc=c" and Id "cn=a|cn=a,ou=b,dc=c". A DN with no comma is its own RDN, with an
            // empty BaseDN.
            int comma = dn.indexOf(',');
            row.put("DN", dn);
            row.put("RDN", comma < 0 ? dn : dn.substring(0, comma));
            row.put("BaseDN", comma < 0 ? "" : dn.substring(comma + 1));
            row.put("Id", row.get("RDN") + "|" + dn);
            for (ColumnMeta column : schema.getColumns()) {
                // A value stored under the column name wins over one stored under the name plus
                // '#'. Only the first of several values is kept, and pseudo-columns keep the
                // values derived from the DN.
                List<String> values = entry.containsKey(column.getName()) ? entry.get(column.getName()) : entry.get(column.getName() + "#");
                if (!isPseudoColumn(column.getName()) && values != null)
                    row.put(column.getName(), values.get(0));
            }
            // Rows that fail the WHERE are dropped before the count, so maxRows counts only
            // returned rows.
            if (enhanced && query.getWhere() != null && !matches(query.getWhere(), row))
                continue;
            // The limit is checked before adding a row: with maxRows 2, the third matching row
            // ends the loop.
            if (maxRows > 0 && cursor.rows.size() >= maxRows)
                break;
            String[] values = new String[items.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = valueOf(items.get(i), row);
            cursor.rows.add(values);
        }
        return cursor;
    }

    /**
     * A column reads the row map ignoring case and a literal gives its text. A function call is an
     * EXTRACT whose first parameter names the unit and whose second gives the time value.
     */
    private String valueOf(FilterExpression expression, Map<String, String> row) throws QueryException {
        if (expression instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) expression;
            String unit = valueOf(call.getParameters().get(0), row);
            String time = valueOf(call.getParameters().get(1), row);
            Matcher fraction = FRACTION.matcher(StringUtil.valueOrDefault(time, ""));
            // The unit is checked before the time, so an unsupported unit fails even on rows whose
            // time is NULL.
            if (!"MICROSECOND".equalsIgnoreCase(unit))
                throw ErrorFactory.create("Query Validation Error", "EXTRACT of [{0}] is not supported.", unit);
            // A NULL time, or one that does not start with 10 to 14 digits, gives NULL.
            if (time == null || !fraction.find())
                return null;
            // The fraction is padded and cut to six digits: "0123456789.25" gives the group "25",
            // then "250000" and 250000. A time with no fraction gives 0, and digits past the sixth
            // are dropped.
            return String.valueOf(Integer.parseInt((StringUtil.valueOrDefault(fraction.group(1), "") + "000000").substring(0, 6)));
        }
        if (expression instanceof ValueExpression)
            return ((ValueExpression) expression).getLiteral().getValue(null);
        return row.get(((ColumnReference) expression).getName());
    }

    /**
     * A condition holds for a multi-valued column when it holds for the whole value or for one
     * of its delimited values; NULL matches nothing.
     */
    private boolean matches(FilterExpression filter, Map<String, String> row) throws QueryException {
        // The right side is evaluated only when the left side does not already decide the result.
        if (filter instanceof CompositeFilter) {
            CompositeFilter composite = (CompositeFilter) filter;
            boolean left = matches(composite.getLeft(), row);
            return composite.getOperator() == LogicalOperator.And ? left && matches(composite.getRight(), row) : left || matches(composite.getRight(), row);
        }
        // Because a comparison with NULL is false, NOT around it is true: NOT (mail = 'x') keeps
        // rows that have no mail.
        if (filter instanceof NotFilter)
            return !matches(((NotFilter) filter).getFilter(), row);
        ComparisonFilter comparison = (ComparisonFilter) filter;
        String left = valueOf(comparison.getLeft(), row);
        String right = valueOf(comparison.getRight(), row);
        if (left == null || right == null)
            return false;
        ComparisonOperator operator = comparison.getOperator();
        // The pattern is quoted text in which each % becomes .* and each _ becomes one character.
        // It must match the whole value, ignoring case, so 'jo%' matches "John" but not "Ajo".
        Pattern like = operator != ComparisonOperator.LIKE ? null
            : Pattern.compile(("\\Q" + right + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // The candidates are the delimited parts followed by the whole value, so with delimiter
        // ';' the value "a;b" equals both 'b' and 'a;b'.
        List<String> candidates = StringUtil.toList(StringUtil.split(left, false, delimiter()));
        candidates.add(left);
        for (String value : candidates) {
            // Two integers compare as numbers, so '10' > '9'. Anything else compares as text
            // ignoring case, where "10" sorts before "9". Integers beyond the long range make
            // parseLong throw NumberFormatException.
            int order = value.matches("-?[0-9]+") && right.matches("-?[0-9]+") ? Long.compare(Long.parseLong(value), Long.parseLong(right)) : value.compareToIgnoreCase(right);
            // An operator not named in this chain falls through to order <= 0.
            if (like != null ? like.matcher(value).matches() : operator == ComparisonOperator.EQUAL ? order == 0
                : operator == ComparisonOperator.NOT_EQUAL ? order != 0 : operator == ComparisonOperator.BIGGER ? order > 0
                : operator == ComparisonOperator.BIGGER_EQUAL ? order >= 0 : operator == ComparisonOperator.SMALLER ? order < 0 : order <= 0)
                return true;
        }
        return false;
    }

    /**
     * Runs an INSERT; the entry goes under the BaseDN setting unless a BaseDN value is given.
     */
    protected int insert(QueryStatement query) throws QueryException {
        TableSchema schema = TableSchema.load(query.getTable());
        DirectoryEntry entry = new DirectoryEntry();
        // The entry's DN starts from the BaseDN setting. buildInsert receives the entry, and the
        // dn read back afterwards is the one written.
        entry.put("DN", settings.getValue("BaseDN"));
        List<LdapQueryBuilder.Operand> operands = new LdapQueryBuilder(query, schema, OperationType.INSERT, delimiter(), builderConfig()).buildInsert(entry);
        // The objectClass is the schema's other:objectClass, with schema.getName(0) passed as the
        // fallback. A non-null class makes write add rather than modify, and the result is 1
        // because one DN is written.
        return write(List.of(entry.get("dn")), operands, StringUtil.defaultIfEmpty(schema.getProperty(0, "other:objectClass"), schema.getName(0)));
    }

    /**
     * Runs an UPDATE on every entry its WHERE matches; a NULL value removes the attribute.
     */
    protected int update(QueryStatement query) throws QueryException {
        // The update's WHERE drives a DN-only SELECT with no row limit, so the enhanced per-row
        // check applies to updates as well.
        QueryStatement find = new QueryStatement(OperationType.SELECT, query.getTable());
        find.selectItems.add(new ColumnReference("DN"));
        find.where = query.getWhere();
        List<String> dns = new ArrayList<>();
        // row[0] is the DN because DN is the only select item.
        for (String[] row : select(find, 0).rows)
            dns.add(row[0]);
        TableSchema schema = TableSchema.load(query.getTable());
        // A null objectClass makes write modify each DN. When no rows match, nothing is modified
        // and 0 is returned.
        return write(dns, new LdapQueryBuilder(query, schema, OperationType.UPDATE, delimiter(), builderConfig()).prepareInsertValues(), null);
    }

    /**
     * Adds each entry with the objectClass, or modifies it when there is none. RDN, BaseDN, DN
     * and Id are not attributes.
     */
    private int write(List<String> dns, List<LdapQueryBuilder.Operand> operands, String objectClass) throws QueryException {
        // names and values stay aligned by index, with objectClass first when present.
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (objectClass != null) {
            names.add("objectClass");
            values.add(objectClass);
        }
        for (LdapQueryBuilder.Operand operand : operands) {
            if (!isPseudoColumn(operand.column.getName())) {
                names.add(LdapQueryBuilder.stripTypeSuffix(operand.column.getName()));
                values.add(operand.value);
            }
        }
        String[] attributeNames = names.toArray(new String[0]);
        String[] attributeValues = values.toArray(new String[0]);
        LdapSearchHandler handler = newHandler();
        // The handler is configured for add or modify before the connector reports to it and
        // before the bind.
        handler.configure(objectClass == null ? "modify" : "add");
        handler.connector.setListener(handler);
        handler.bind();
        for (String dn : dns) {
            if (objectClass == null)
                handler.connector.modify(dn, attributeNames, attributeValues);
            else
                handler.connector.add(dn, attributeNames, attributeValues);
            // The check runs after every DN, so a failure stops the loop there while entries
            // already written stay written.
            handler.checkError();
        }
        handler.unbind();
        // This is the number of DNs processed, which equals the number written when no check
        // fails.
        return dns.size();
    }
}
