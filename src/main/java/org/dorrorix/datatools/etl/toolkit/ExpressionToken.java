package org.dorrorix.datatools.etl.toolkit;

/**
 * The expression prefixes of an ETL map (see input.MapGenerator): the new main instance, linked resources,
 * embedded resources, ontology terms and literal columns; anything else (real URIs, plain literals) is NONE.
 * "Ex:e+$TEMPLATE_USER" is a RESOURCE expression whose row column is TEMPLATE_USER.
 */
public enum ExpressionToken {
	NEWINSTANCE("Ex:e+$NEW_INSTANCE"),
	RESOURCE("Ex:e+$"),
	EMBEDDED("Ex:emb+$"),
	TERM("Ex:ont+$"),
	LITERAL("Ex:$"),
	NONE("");

	private final String value;

	ExpressionToken(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @param expression a map subject URI or object text; null (a blank node) is NONE
	 */
	public static ExpressionToken getToken(String expression) {
		if (expression == null) {
			return NONE;
		}
		// Checked by equality before the prefix loop because "Ex:e+$NEW_INSTANCE" also starts with
		// RESOURCE's prefix "Ex:e+$" and would otherwise be read as RESOURCE.
		if (expression.equals(NEWINSTANCE.value)) {
			return NEWINSTANCE;
		}
		// None of these prefixes starts with another, so their order here does not change the
		// result.
		for (ExpressionToken token : new ExpressionToken[] { RESOURCE, EMBEDDED, TERM, LITERAL }) {
			if (expression.startsWith(token.value)) {
				return token;
			}
		}
		return NONE;
	}
}
