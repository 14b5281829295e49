/*
 * The comparisons a ComparisonFilter can apply: equality, inequality, four orderings and LIKE.
 */
package LanteRio;

public enum ComparisonOperator {
    EQUAL, NOT_EQUAL, BIGGER, BIGGER_EQUAL, SMALLER, SMALLER_EQUAL, LIKE
}
