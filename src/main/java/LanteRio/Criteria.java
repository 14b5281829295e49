package LanteRio;

/**
 * A condition of a WHERE clause.
 */
public abstract class Criteria extends FilterExpression {
}
