package pb.db.util;

/**
 * The operators of a criterion, by the int code the requests carry (0 IN and 5 &lt;=, as the
 * cache predicates read them), and the SQL text of their right-hand side.
 */
public enum RelationType {

	/**
	 * Declaration order is the code, 0 IN to 6 EQUAL; inserting or reordering constants changes
	 * what every sent code means.
	 */
	IN("IN"), NOT_IN("NOT IN"), NOT_EQUAL("<>"), LESS("<"), GREATER(">"), LESS_EQUAL("<="), EQUAL("=");

	private final String operator;

	private RelationType(String operator) {
		this.operator = operator;
	}

	public static RelationType getEnumType(int code) {
		// A code outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		return values()[code];
	}

	public static String getOperator(int code) {
		return getEnumType(code).operator;
	}

	/**
	 * The right-hand side for comma separated values: a list "(v1,v2)" for IN and NOT IN,
	 * else the first value; values are trimmed, and quoted when colType is "string", else read as numbers.
	 */
	public static String toSql(RelationType type, String values, String colType) {
		StringBuilder sql = new StringBuilder();
		for (String value : values.split(",")) {
			if (sql.length() > 0) {
				sql.append(',');
			}
			// A quote inside a value is doubled. A non-numeric value under another type throws
			// NumberFormatException; IN with "1, 2.50" gives (1,2.50).
			sql.append("string".equals(colType) ? "'" + value.trim().replace("'", "''") + "'"
					: new java.math.BigDecimal(value.trim()).toPlainString());
			if (type != IN && type != NOT_IN) {
				return sql.toString();
			}
		}
		return "(" + sql + ")";
	}
}
