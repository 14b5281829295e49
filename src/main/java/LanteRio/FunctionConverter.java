/*
 * Rewrites a function call bottom-up. Calls nested among its arguments are converted first, then
 * the rebuilt call is offered to each mapping in turn.
 */
package LanteRio;

/**
 * Applies the registered mappings to a call, after converting the calls among its arguments.
 */
class FunctionConverter {
	private static final FunctionMapping[] MAPPINGS = { new MicrosecondExtractFunction() };

	public FilterExpression convert(FunctionCall call) throws Exception {
		ExpressionList parameters = new ExpressionList();
		for (FilterExpression parameter : call.getParameters()) {
			// A converted argument may no longer be a FunctionCall, since a mapping can return any
			// FilterExpression.
			parameters.add(parameter instanceof FunctionCall ? convert((FunctionCall) parameter) : parameter);
		}
		FunctionCall converted = new FunctionCall(call.getName(), call.getQualifier(), parameters);
		// The first matching mapping wins and its result replaces the call. With no match, the
		// rebuilt call is returned: a new object even when nothing changed.
		for (FunctionMapping mapping : MAPPINGS) {
			if (mapping.matches(converted))
				return mapping.convert(converted);
		}
		return converted;
	}
}
