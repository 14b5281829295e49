/*
 * Turns one SQL text into a statement object. It splits the text into tokens once, then walks them
 * with a recursive-descent parser that moves a single position forward. SELECT, INSERT and UPDATE
 * fill a QueryStatement's items, filter and sort list as they are read, and EXEC fills an
 * SPStatement. Parameters are replaced by literal values during parsing, and any tokens left after
 * a complete statement are an error.
 */
package LanteRio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SELECT, INSERT, UPDATE and EXEC into a QueryStatement or an SPStatement. String literals
 * are kept as tokens starting with ' and [bracketed] names as tokens starting with [; `@name`
 * parameters are bound from the given list as values.
 */
class SqlParser {
    /**
     * The alternatives are tried left to right: quoted strings with '' as an escaped quote,
     * bracketed names, two-character operators, numbers with an optional minus, words that may
     * contain @ and dots, then any single non-space character. For example, Name >= 'x' gives
     * Name, >= and 'x'.
     */
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\[[^\\]]*\\]|[<>!]=|<>|-?[0-9][0-9.]*|[\\w@.]+|[^\\s]");
    /** In the order of ComparisonOperator. */
    private static final List<String> OPERATORS = List.of("=", "!=", ">", ">=", "<", "<=", "LIKE");
    private final List<String> tokens = new ArrayList<>();
    private final ParameterList parameters;
    private final String sql;
    private int position;

    private SqlParser(String sql, ParameterList parameters) throws QueryException {
        this.sql = sql;
        this.parameters = parameters;
        Matcher token = TOKEN.matcher(sql);
        while (token.find()) {
            String text = token.group();
            // When a quote or bracket is never closed, the last alternative matches the opening
            // character by itself, which is how an unterminated literal is caught.
            if (text.equals("'") || text.equals("["))
                throw error("unterminated " + text);
            // Semicolons are dropped wherever they appear. A quoted token keeps its opening mark,
            // loses its closing one and has '' reduced to ', so 'O''Brien' becomes 'O'Brien and
            // [Group Name] becomes [Group Name.
            if (!text.equals(";"))
                tokens.add(text.startsWith("'") || text.startsWith("[") ? text.substring(0, text.length() - 1).replace("''", "'") : text);
        }
    }

    /**
     * Returns a QueryStatement or, for EXEC, an SPStatement.
     */
    static Object parse(String sql, ParameterList parameters) throws QueryException {
        return new SqlParser(sql, parameters).statement();
    }

    private Object statement() throws QueryException {
        Object statement;
        if (accept("SELECT")) {
            List<SelectItem> items = new ArrayList<>();
            if (!accept("*")) {
                do {
                    items.add(selectItem());
                } while (accept(","));
            }
            expect("FROM");
            QueryStatement query = new QueryStatement(OperationType.SELECT, name());
            query.selectItems.addAll(items);
            query.where = accept("WHERE") ? or() : null;
            if (accept("ORDER")) {
                expect("BY");
                do {
                    FilterExpression column = new ColumnReference(name());
                    // DESC sets the direction and a following ASC is then skipped; with neither,
                    // the item sorts ascending.
                    query.sortItems.add(new SortItem(column, accept("DESC") ? SortDirection.Desc : SortDirection.Asc));
                    accept("ASC");
                } while (accept(","));
            }
            statement = query;
        } else if (accept("INSERT")) {
            expect("INTO");
            QueryStatement query = new QueryStatement(OperationType.INSERT, name());
            List<String> columns = new ArrayList<>();
            expect("(");
            do {
                columns.add(name());
            } while (accept(","));
            expect(")");
            expect("VALUES");
            expect("(");
            // The VALUES list must hold exactly as many values as there are columns, and each pair
            // becomes one SelectItem.
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0)
                    expect(",");
                query.selectItems.add(new SelectItem(columns.get(i), value()));
            }
            expect(")");
            statement = query;
        } else if (accept("UPDATE")) {
            QueryStatement query = new QueryStatement(OperationType.UPDATE, name());
            expect("SET");
            do {
                String column = name();
                expect("=");
                query.selectItems.add(new SelectItem(column, value()));
            } while (accept(","));
            query.where = accept("WHERE") ? or() : null;
            statement = query;
        } else if (accept("EXEC") || accept("EXECUTE")) {
            SPStatement procedure = new SPStatement(name());
            // Arguments run to the end of the tokens as name = value pairs with optional commas
            // between them; each name is stored without its first character.
            while (position < tokens.size()) {
                String parameter = next();
                expect("=");
                procedure.parameters.put(parameter.substring(1), value().getLiteral().getValue(null));
                accept(",");
            }
            statement = procedure;
        } else {
            throw error("expected SELECT, INSERT, UPDATE or EXEC");
        }
        if (position < tokens.size())
            throw error("unexpected " + tokens.get(position));
        return statement;
    }

    /**
     * A name followed by ( is a function call whose arguments are comma-separated operands; an
     * empty list, as in COUNT(), is allowed.
     */
    private SelectItem selectItem() throws QueryException {
        String name = name();
        if (!accept("("))
            return new ColumnReference(name);
        ExpressionList arguments = new ExpressionList();
        while (!accept(")")) {
            if (!arguments.isEmpty())
                expect(",");
            arguments.add(operand());
        }
        return new FunctionCall(name, arguments);
    }

    /**
     * Precedence runs from OR through AND to NOT, and each level chains left to right. For
     * example, a = 1 OR b = 2 AND c = 3 gives Or(a = 1, And(b = 2, c = 3)).
     */
    private Criteria or() throws QueryException {
        Criteria left = and();
        while (accept("OR"))
            left = new CompositeFilter(left, LogicalOperator.Or, and());
        return left;
    }

    private Criteria and() throws QueryException {
        Criteria left = not();
        while (accept("AND"))
            left = new CompositeFilter(left, LogicalOperator.And, not());
        return left;
    }

    /**
     * An opening parenthesis here always starts a grouped condition, so a comparison cannot begin
     * with a parenthesised operand. Otherwise exactly one operand, operator, operand comparison is
     * read.
     */
    private Criteria not() throws QueryException {
        if (accept("NOT"))
            return new NotFilter(not());
        if (accept("(")) {
            Criteria inner = or();
            expect(")");
            return inner;
        }
        FilterExpression left = operand();
        String operator = next().toUpperCase();
        // The operator's position in OPERATORS selects the ComparisonOperator. <> is read as !=,
        // giving index 1, and like matches LIKE in any case.
        int comparison = OPERATORS.indexOf(operator.equals("<>") ? "!=" : operator);
        if (comparison < 0)
            throw error("unknown operator " + operator);
        return new ComparisonFilter(left, ComparisonOperator.values()[comparison], operand());
    }

    private FilterExpression operand() throws QueryException {
        // The next token is only peeked at: quoted strings, parameters, numbers, NULL, TRUE and
        // FALSE are values, and anything else must be a column name.
        String token = peek();
        if (token.startsWith("'") || token.startsWith("@") || token.matches("-?[0-9.]+")
            || token.equalsIgnoreCase("NULL") || token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE"))
            return value();
        return new ColumnReference(name());
    }

    private ValueExpression value() throws QueryException {
        String token = next();
        LiteralValue literal;
        if (token.startsWith("'"))
            literal = new LiteralValue(LiteralType.STRING, token.substring(1));
        else if (token.equalsIgnoreCase("NULL"))
            literal = new LiteralValue(LiteralType.NULL, null);
        else if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE"))
            literal = new LiteralValue(LiteralType.BOOLEAN, token.toLowerCase());
        else if (token.startsWith("@")) {
            // With no parameter list, as when SQL text is run directly, every @name is an error.
            Parameter parameter = parameters == null ? null : parameters.find(token);
            if (parameter == null)
                throw error("no value for parameter " + token);
            Object value = parameter.getValue();
            // A null value becomes NULL, a VARCHAR parameter becomes a string, and any other type
            // becomes a number written with toString. For example, a Types.INTEGER parameter bound
            // to 42 gives the number 42.
            literal = new LiteralValue(value == null ? LiteralType.NULL : parameter.getType() == Types.VARCHAR ? LiteralType.STRING : LiteralType.NUMBER, value == null ? null : value.toString());
        } else if (token.matches("-?[0-9.]+"))
            literal = new LiteralValue(LiteralType.NUMBER, token);
        else
            throw error("expected a value, found " + token);
        return new ValueExpression(literal);
    }

    private String name() throws QueryException {
        String token = next();
        // A name is either a bracketed token or one that starts with a letter or underscore; the
        // bracket kept by the tokenizer is removed here.
        if (!token.startsWith("[") && !Character.isLetter(token.charAt(0)) && token.charAt(0) != '_')
            throw error("expected a name, found " + token);
        return token.startsWith("[") ? token.substring(1) : token;
    }

    /**
     * Matches case-insensitively and consumes the token only on a match; at the end of the input
     * it returns false rather than failing.
     */
    private boolean accept(String keyword) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) throws QueryException {
        if (!accept(keyword))
            throw error("expected " + keyword + (position < tokens.size() ? ", found " + tokens.get(position) : ""));
    }

    /**
     * Fails at the end of the input, so next and every required read report an unexpected end
     * instead of an index error.
     */
    private String peek() throws QueryException {
        if (position >= tokens.size())
            throw error("unexpected end");
        return tokens.get(position);
    }

    private String next() throws QueryException {
        String token = peek();
        position++;
        return token;
    }

    /**
     * The exception is returned rather than thrown, so each caller writes throw error(...); the
     * message ends with the whole SQL text.
     */
    private QueryException error(String message) {
        return new QueryException("SQL Syntax Error", "Malformed SQL, " + message + ": " + sql);
    }
}
