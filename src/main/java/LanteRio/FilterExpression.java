package LanteRio;

/**
 * Base of every parsed SQL expression: columns, values, function calls and conditions.
 */
public abstract class FilterExpression {
}
