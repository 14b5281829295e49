package LanteRio;

import java.util.ArrayList;
import java.util.List;

public class LdapQueryBuilder {

    public enum OperandType {

        STRING, NUMBER, BOOLEAN, FORMULA, COLUMN, PSEUDOCOLUMN, NULL, UNKNOWN, 
    }

    public class Operand {

        public String value = "";

        public OperandType type = OperandType.UNKNOWN;

        public ColumnMeta column = null;

    }

    private QueryStatement request;

    private OperationType operation;

    private TableSchema schema;

    private String sortOrder = "";

    private String filter = "";

    private String delimiter;

    private boolean complex = false;

    private DirectoryEntry config = null;

    private boolean selected;

    public LdapQueryBuilder(QueryStatement request, TableSchema schema, OperationType operation, String delimiter, DirectoryEntry config) {
        this.request = request;
        this.operation = operation;
        this.schema = schema;
        this.selected = false;
        this.delimiter = delimiter;
        this.config = config;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isComplex() {
        return complex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void buildQuery(boolean isEnhancedSqlSupported) throws QueryException {
        StringBuilder subfilter = new StringBuilder();
        if (operation.equals(OperationType.SELECT)) {
            sortOrder = this.buildOrderBy((OrderBy)request);
            selected = true;
            if (request != null && request.getWhere() != null) {
                boolean where = this.buildCriteria(request.getWhere(), isEnhancedSqlSupported, subfilter);
                complex = complex || where;
            }
            String objectClassValue = StringUtil.isEmpty(schema.getProperty(0, "other:objectClass")) ? schema.getName(0) : schema.getProperty(0, "other:objectClass");
            if (!StringUtil.isEmpty(subfilter.toString())) {
                subfilter.insert(0, "(&(objectClass=" + objectClassValue + ")");
                subfilter.append(")");
            } else {
                subfilter.append("(objectClass=");
                subfilter.append(objectClassValue);
                subfilter.append(")");
            }
            filter = subfilter.toString();
        }
    }

    public List<Operand> prepareInsertValues() throws QueryException {
        ArrayList<Operand> insertValues = new ArrayList<Operand>();
        for (SelectItem item : request.getSelectItems()) {
            ValueExpression value = (ValueExpression)item.getValue();
            Operand valueOperand = this.toValueOperand(value);
            valueOperand.column = schema.getColumn(item.getColumnName());
            if (!StringUtil.isEmpty(valueOperand.column.getProperty("other:Encoding")) && !StringUtil.defaultIfEmpty(valueOperand.column.getProperty("other:Encoding"), "").toUpperCase().equals("UTF8")) throw ErrorFactory.create("ProviderADQueryValidation", "Only UTF8 encoded columns can be inserted or updated.");
            insertValues.add(valueOperand);
        }
        return insertValues;
    }

    public List<Operand> buildInsert(DirectoryEntry dn) throws QueryException {
        String rdn = "";
        String baseDN = "";
        String DN = "";
        ArrayList<Operand> insertValues = new ArrayList<Operand>();
        for (SelectItem item : request.getSelectItems()) {
            ValueExpression value = (ValueExpression)item.getValue();
            Operand valueOperand = this.toValueOperand(value);
            valueOperand.column = schema.getColumn(item.getColumnName());
            if (StringUtil.isEmpty(valueOperand.value) || valueOperand.type == OperandType.NULL) continue;
            if (!StringUtil.isEmpty(valueOperand.column.getProperty("other:Encoding")) && !StringUtil.defaultIfEmpty(valueOperand.column.getProperty("other:Encoding"), "").toUpperCase().equals("UTF8")) throw ErrorFactory.create("ProviderADQueryValidation", "Only UTF8 encoded columns can be inserted or updated.");
            insertValues.add(valueOperand);
            if (StringUtil.equalsIgnoreCase(valueOperand.column.getName(), "RDN")) {
                rdn = valueOperand.value;
                continue;
            }
            if (StringUtil.equalsIgnoreCase(valueOperand.column.getName(), "BASEDN")) {
                baseDN = valueOperand.value;
                continue;
            }
            if (!StringUtil.equalsIgnoreCase(valueOperand.column.getName(), "DN")) continue;
            DN = valueOperand.value;
        }
        if (StringUtil.isEmpty(rdn)) {
            throw ErrorFactory.create("Query Validation Error", "When performing an INSERT, a relative distinguished name (RDN) must be specified.");
        }
        if (StringUtil.isEmpty(baseDN)) {
            dn.put("dn", rdn + "," + dn.get("DN"));
        } else {
            dn.put("dn", rdn + "," + baseDN);
        }
        return insertValues;
    }

    private String buildOrderBy(OrderBy orderBy) throws QueryException {
        StringBuilder orderByField = new StringBuilder();
        for (SortItem item : orderBy.getItems()) {
            if (!(item.getExpression() instanceof ColumnReference)) continue;
            ColumnReference col = (ColumnReference)item.getExpression();
            ColumnMeta column = null;
            try {
                column = schema.getColumn(col.getName());
            }
            catch (QueryException e) {
                // unknown columns are left out of the sort order
            }
            if (column == null) continue;
            String colName = column.getName();
            if (colName.equalsIgnoreCase("id")) {
                colName = "dn";
            } else if (colName.equalsIgnoreCase("rdn")) {
                colName = "dn";
            }
            if (orderByField.length() > 0) {
                orderByField.append(" ");
            }
            if (item.getDirection() == SortDirection.Desc) {
                orderByField.append("-");
            }
            orderByField.append(colName);
        }
        return orderByField.toString();
    }

    private boolean buildCriteria(FilterExpression filterItem, boolean isEnhancedSqlSupported, StringBuilder query) throws QueryException {
        boolean isComplexFilter = false;
        if (filterItem instanceof CompositeFilter) {
            CompositeFilter compositeItem = (CompositeFilter)filterItem;
            LogicalOperator operator = compositeItem.getOperator();
            StringBuilder subcriteria = new StringBuilder();
            if (operator == LogicalOperator.Or) {
                subcriteria.append("(|");
            } else if (operator == LogicalOperator.And) {
                subcriteria.append("(&");
            }
            boolean leftSkip = this.buildCriteria(compositeItem.getLeft(), isEnhancedSqlSupported, subcriteria);
            boolean rightSkip = this.buildCriteria(compositeItem.getRight(), isEnhancedSqlSupported, subcriteria);
            this.complex |= leftSkip || rightSkip;
            if ((leftSkip || rightSkip) && operator != LogicalOperator.And) return true;
            if (rightSkip) {
                subcriteria.replace(0, 2, "");
            } else {
                subcriteria.append(")");
            }
            query.append(subcriteria);
            return isComplexFilter;
        }
        if (filterItem instanceof NotFilter) {
            if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "The NOT operator is not supported when SupportEnhancedSql=false.");
            StringBuilder subcriteria = new StringBuilder();
            subcriteria.append("(!");
            boolean skip = this.buildCriteria(((NotFilter)filterItem).getFilter(), isEnhancedSqlSupported, subcriteria);
            subcriteria.append(")");
            if (skip) return skip;
            query.append(subcriteria);
            return skip;
        } else {
            if (!(filterItem instanceof ComparisonFilter)) return isComplexFilter;
            boolean inverseOperands = false;
            ComparisonFilter compItem = (ComparisonFilter)filterItem;
            Operand leftOperand = new Operand();
            Operand rightOperand = new Operand();
            if (compItem.getLeft() instanceof ColumnReference && compItem.getRight() instanceof ValueExpression) {
                rightOperand = this.toOperand(compItem.getRight());
                leftOperand = this.toOperand(compItem.getLeft());
            } else if (compItem.getRight() instanceof ColumnReference && compItem.getLeft() instanceof ValueExpression) {
                inverseOperands = true;
                rightOperand = this.toOperand(compItem.getLeft());
                leftOperand = this.toOperand(compItem.getRight());
            } else {
                if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "You cannot use complex filters when SupportEnhancedSql=false");
                isComplexFilter = true;
            }
            String operator = this.toOperator(compItem, inverseOperands, isEnhancedSqlSupported);
            if (operator.equals("skipcriteria")) {
                if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "You can only use =, !=, >=, <= and LIKE when SupportEnhancedSql=false");
                isComplexFilter = true;
            }
            String ldapType = "";
            if (leftOperand.column != null) {
                String colName = leftOperand.column.getName();
                ldapType = StringUtil.defaultIfEmpty(leftOperand.column.getProperty("other:ldaptype"), "");
                boolean isFilterable = StringUtil.toBoolean(leftOperand.column.getProperty("other:filterable"), true) || "BASE64".equals(leftOperand.column.getProperty("other:encoding"));
                if (!isFilterable) {
                    if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "You cannot filter by constructed or binary attributes when SupportEnhancedSql=false");
                    isComplexFilter = true;
                }
                if ((colName.equalsIgnoreCase("id") || colName.equalsIgnoreCase("dn")) && !operator.equalsIgnoreCase("=")) {
                    this.selected = false;
                    if (!operator.equalsIgnoreCase("<>") && !operator.equalsIgnoreCase("!=")) {
                        if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "Only = and != are allowed against Id and Dn when SupportEnhancedSQL=false");
                        isComplexFilter = true;
                    }
                }
            }
            if (isComplexFilter) return isComplexFilter;
            if (leftOperand.type != OperandType.COLUMN || leftOperand.value.equals("") || rightOperand.type == OperandType.UNKNOWN || rightOperand.type == OperandType.FORMULA) {
                if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "You cannot use blank or non-constant filters when SupportEnhancedSQL=false");
                isComplexFilter = true;
                return isComplexFilter;
            }
            String column = leftOperand.column.getName();
            String value = LdapQueryBuilder.escapeValue(rightOperand);
            if (StringUtil.isEmpty(value)) {
                return true;
            }
            String dataFormat = StringUtil.defaultIfEmpty(this.schema.getColumnProperty(column, "other:dataFormat"), "delimitedData");
            String filterAttribute = StringUtil.defaultIfEmpty(this.config.get("DNAttributeFilter"), "distinguishedName");
            if (!this.hasColumn(column)) return isComplexFilter;
            String columnName = LdapQueryBuilder.stripTypeSuffix(column);
            if (columnName.equalsIgnoreCase("dn")) {
                columnName = filterAttribute;
            } else if (columnName.equalsIgnoreCase("id")) {
                // only the part after the '|' separator is the distinguished name
                if (value.indexOf('|') != -1) {
                    value = value.substring(value.indexOf('|') + 1);
                }
                columnName = filterAttribute;
            } else if (columnName.equalsIgnoreCase("rdn")) {
                if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "You cannot filter against BaseDN or RDN when SupportEnhancedSQL=false");
                isComplexFilter = true;
            } else if (columnName.equalsIgnoreCase("basedn")) {
                if (!isEnhancedSqlSupported) throw ErrorFactory.create("ProviderADQueryValidation", "You cannot filter against BaseDN or RDN when SupportEnhancedSQL=false");
                isComplexFilter = true;
            }
            StringBuilder condition = new StringBuilder();
            if (isEnhancedSqlSupported && StringUtil.equalsIgnoreCase(dataFormat, "delimitedData")) {
                if (!value.contains(this.delimiter)) {
                    if (operator.equals("LIKE") && value.length() >= 3 && value.substring(1, value.length() - 2).contains("*")) {
                        return true;
                    }
                } else {
                    String[] vals = StringUtil.split(value, true, this.delimiter);
                    int i = 0;
                    int start = query.length();
                    while (i < vals.length) {
                        if (!vals[i].equals("%")) {
                            if (LdapQueryBuilder.appendCondition(condition, ldapType, columnName, operator, vals[i], isEnhancedSqlSupported)) {
                                if (i > 0) {
                                    query.insert(start, "(&");
                                    query.append(condition + ")");
                                } else {
                                    query.append(condition);
                                }
                            }
                            condition.setLength(0);
                        }
                        ++i;
                    }
                    return false;
                }
            }
            if (!isComplexFilter && LdapQueryBuilder.appendCondition(condition, ldapType, columnName, operator, value, isEnhancedSqlSupported)) {
                query.append(condition);
                return isComplexFilter;
            }
            isComplexFilter = true;
            return isComplexFilter;
        }
    }

    private static boolean appendCondition(StringBuilder query, String ldapType, String column, String operator, String value, boolean isEnhancedSqlSupported) throws QueryException {
        String supportedType = ldapType.replace(" ", "").toLowerCase();
        // binary-like attribute syntaxes cannot be used in a filter
        if (supportedType.equals("aciitem") || supportedType.equals("audio") || supportedType.equals("binary") || supportedType.equals("certificate") || supportedType.equals("certificatelist") || supportedType.equals("certificatepair") || supportedType.equals("fax") || supportedType.equals("jpeg") || supportedType.equals("supportedalgorithm")) {
            if (isEnhancedSqlSupported) return false;
            throw ErrorFactory.create("Query Validation", StringUtil.format("The operator {0} is not supported for the attribute {1} (type: [{2}]) when SupportEnhancedSQL is False.", new String[]{operator, column, ldapType}));
        }
        query.append("(");
        if (operator.equalsIgnoreCase("=")) {
            query.append(column);
            query.append("=");
            query.append(value);
        } else if (!operator.equalsIgnoreCase("<>")) {
            if (!operator.equalsIgnoreCase("!=")) {
                if (operator.equalsIgnoreCase("<=")) {
                    if (supportedType.equals("") || supportedType.equals("boolean") || supportedType.equals("enumeration") || supportedType.equals("integer") || supportedType.equals("ia5string") || supportedType.equals("printablestring") || supportedType.equals("directorystring") || supportedType.equals("utctime") || supportedType.equals("generalizedtime")) {
                        query.append(column);
                        query.append("<=");
                        query.append(value);
                    } else {
                        if (isEnhancedSqlSupported) return false;
                        throw ErrorFactory.create("Query Validation", StringUtil.format("The operator {0} is not supported for the attribute {1} (type: [{2}]) when SupportEnhancedSQL is False.", new String[]{operator, column, ldapType}));
                    }
                } else if (operator.equalsIgnoreCase(">=")) {
                    if (supportedType.equals("") || supportedType.equals("boolean") || supportedType.equals("enumeration") || supportedType.equals("integer") || supportedType.equals("ia5string") || supportedType.equals("printablestring") || supportedType.equals("directorystring") || supportedType.equals("utctime") || supportedType.equals("generalizedtime")) {
                        query.append(column);
                        query.append(">=");
                        query.append(value);
                    } else {
                        if (isEnhancedSqlSupported) return false;
                        throw ErrorFactory.create("Query Validation", StringUtil.format("The operator {0} is not supported for the attribute {1} (type: [{2}]) when SupportEnhancedSQL is False.", new String[]{operator, column, ldapType}));
                    }
                } else {
                    if (operator.equalsIgnoreCase("LIKE")) {
                        if (supportedType.equals("") || supportedType.equals("ia5string") || supportedType.equals("printablestring") || supportedType.equals("directorystring")) {
                            query.append(column);
                            query.append("=");
                            query.append(value);
                        } else {
                            if (isEnhancedSqlSupported) return false;
                            throw ErrorFactory.create("Query Validation", StringUtil.format("The operator {0} is not supported for the attribute {1} (type: [{2}]) when SupportEnhancedSQL is False.", new String[]{operator, column, ldapType}));
                        }
                    } else {
                        if (isEnhancedSqlSupported) return false;
                        throw new QueryException("ProviderADQueryValidation", "The operator \"" + operator + "\" is not supported when SupportEnhancedSQL=false");
                    }
                }
            } else {
                query.append("!(");
                query.append(column);
                query.append("=");
                query.append(value);
                query.append(")");
            }
        } else {
            query.append("!(");
            query.append(column);
            query.append("=");
            query.append(value);
            query.append(")");
        }
        query.append(")");
        return true;
    }

    private static String escapeValue(Operand value) {
        return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(value.value, "\\", "\\5c"), "\u0000", "\\00"), "*", "\\2a"), "(", "\\28"), ")", "\\29"), "%", "*"), "**", "*");
    }

    private boolean hasColumn(String column) throws QueryException {
        int i = 0;
        while (i < this.schema.getColumnCount()) {
            if (this.schema.getColumnName(i).equalsIgnoreCase(column)) {
                return true;
            }
            ++i;
        }
        return false;
    }

    static String stripTypeSuffix(String col) {
        if (col.contains("_") && StringUtil.isNumeric(col.substring(col.lastIndexOf("_") + 1))) {
            return col.substring(0, col.lastIndexOf("_"));
        }
        return col;
    }

    private String invertOperator(String operator) {
        if (operator.equals(">=")) {
            return "<=";
        }
        if (operator.equals("<=")) {
            return ">=";
        }
        return operator;
    }

    private String toOperator(ComparisonFilter comp, boolean inverseOperands, boolean isEnhancedSqlSupported) {
        String operator = comp.getOperator() == ComparisonOperator.EQUAL ? "=" : (comp.getOperator() == ComparisonOperator.NOT_EQUAL ? "!=" : (comp.getOperator() == ComparisonOperator.BIGGER_EQUAL || isEnhancedSqlSupported && comp.getOperator() == ComparisonOperator.BIGGER ? ">=" : (comp.getOperator() == ComparisonOperator.SMALLER_EQUAL || isEnhancedSqlSupported && comp.getOperator() == ComparisonOperator.SMALLER ? "<=" : (comp.getOperator() == ComparisonOperator.LIKE ? "LIKE" : "skipcriteria"))));
        if (inverseOperands) {
            operator = this.invertOperator(operator);
        }
        return operator;
    }

    private Operand toOperand(FilterExpression criteriaElement) throws QueryException {
        Operand operand = new Operand();
        if (criteriaElement instanceof ColumnReference) {
            operand = this.toColumnOperand((ColumnReference)criteriaElement);
        } else if (criteriaElement instanceof ValueExpression) {
            operand = this.toValueOperand((ValueExpression)criteriaElement);
        }
        return operand;
    }

    private Operand toColumnOperand(ColumnReference columnElement) throws QueryException {
        Operand operand = new Operand();
        operand.type = OperandType.COLUMN;
        ColumnMeta column = this.findColumn(columnElement.getName());
        operand.column = column;
        operand.value = column.getName();
        return operand;
    }

    private Operand toValueOperand(ValueExpression valueElement) {
        Operand operand = new Operand();
        LiteralValue value = valueElement.getLiteral();
        if (value.getType() == LiteralType.STRING) {
            operand.type = OperandType.STRING;
        } else if (value.getType() == LiteralType.NUMBER) {
            operand.type = OperandType.NUMBER;
        } else if (value.getType() == LiteralType.BOOLEAN) {
            operand.type = OperandType.BOOLEAN;
        }
        operand.value = value.getValue(null);
        if (value.getType() == LiteralType.NULL) {
            operand.type = OperandType.NULL;
            operand.value = null;
        }
        return operand;
    }

    private ColumnMeta findColumn(String ref) throws QueryException {
        ColumnMeta column = null;
        try {
            if (this.schema != null && !this.schema.isEmpty()) {
                column = this.schema.getColumn(ref);
            }
        }
        catch (Exception e) {
            throw ErrorFactory.create("", "Unrecognized column [{0}] in query for table [{1}].", ref, this.schema.getName(0));
        }
        return column;
    }

}
