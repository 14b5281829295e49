/*
 * One rewrite rule: matches picks the calls it handles, and convert returns their replacement.
 */
package LanteRio;

/**
 * Rewrites one kind of function call into a form the engine computes.
 */
interface FunctionMapping {
    boolean matches(SelectItem item);

    FilterExpression convert(SelectItem item) throws Exception;
}
