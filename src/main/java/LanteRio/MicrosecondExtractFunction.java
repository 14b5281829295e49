/*
 * Rewrites a one-argument MICROSECOND(x) call as EXTRACT('MICROSECOND', x), keeping any qualifier,
 * and passes it to a shared FunctionConverter. matches() must accept an item before convert() is
 * called, since convert() casts without checking and reads only the first parameter.
 */
package LanteRio;

final class MicrosecondExtractFunction implements FunctionMapping
{
	private static final ValueExpression MICROSECOND_UNIT;
	private static final FunctionConverter CONVERTER;
	
	static
	{
		MICROSECOND_UNIT = new ValueExpression(new LiteralValue(LiteralType.STRING, "MICROSECOND"));
		CONVERTER = new FunctionConverter();
	}
	
	@Override
	public FilterExpression convert(SelectItem item) throws Exception
	{
		FunctionCall call = (FunctionCall)item;
		ExpressionList paramList = new ExpressionList();
		paramList.add(MICROSECOND_UNIT);
		paramList.add(call.getParameters().get(0));
		FunctionCall newFunc;
		if (call.hasQualifier())
			newFunc = new FunctionCall("EXTRACT", call.getQualifier(), paramList);
		else
			newFunc = new FunctionCall("EXTRACT", paramList);
		return CONVERTER.convert(newFunc);
	}

	@Override
	public boolean matches(SelectItem item)
	{
		// The name comparison ignores case.
		return ((item instanceof FunctionCall) &&
				(StringUtil.equalsIgnoreCase("MICROSECOND", item.getName())) &&
				(((FunctionCall)item).getParameters().size() == 1));
	}
}
