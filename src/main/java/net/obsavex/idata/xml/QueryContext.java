/*
 * Holds the state of one XML-building run: named data sources, parameter values and cached
 * connections. Named data sources are live ResultSets or MemRowSets, keyed by lower-cased name.
 * Parameter lookups try Redis-loaded values first, then the caller's parameter map, then a
 * "source.column" read from the current row of a named source. runQuery and
 * executeSqlQueryWithLimit get a connection from getConnection, bind parameters by Java type, and
 * then either pass rows to a callback or return an in-memory row set. JDBC connections and Jedis
 * clients are cached per name until closeConnections releases them. The Redis load methods put
 * lists into the parameter values, and the matching unload methods remove them.
 */
package net.obsavex.idata.xml;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.idata.CpEvalContext;
import net.obsavex.idata.CpRowset;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

import system.qizx.api.QName;
import system.qizx.api.QizxException;
import system.qizx.xdm.IQName;

public class QueryContext {
	private static final Logger log = Logger.getLogger(QueryContext.class);
	/**
	 * Connections opened from template data sources, keyed by data source name ("default" for an
	 * empty name); closeConnections closes and clears them.
	 */
	private Map<String, Connection> connectionCache = new HashMap<String, Connection>();
	XmtTemplate template;
	final DB2XmlBuilder builder;
	private XmtOutput activeOutput;
	/**
	 * All four names share the XMT namespace, so getIfNamespaceUri returns that namespace.
	 */
	static final QName resultRefName = IQName.get(XmtDocument.XMT_NSURI, "resultRef");
	static final QName omitEmptyName = IQName.get(XmtDocument.XMT_NSURI, "omitEmpty");
	static final QName ifName = IQName.get(XmtDocument.XMT_NSURI, "if");
	static final QName placeholderName = IQName.get(XmtDocument.XMT_NSURI, "placeholder");
	boolean enabled;

	QName getPlaceholderName() {
		return placeholderName;
	}

	QName getResultRefName() {
		return resultRefName;
	}

	QName getOmitEmptyName() {
		return omitEmptyName;
	}

	QName getIfName() {
		return ifName;
	}

	String getIfNamespaceUri() {
		return ifName.getNamespaceURI();
	}

	public XmtOutput getActiveOutput() {
		return activeOutput;
	}

	/**
	 * The put, get and remove methods below lower-case the name, so lookups through them ignore
	 * case. One name may exist in both maps; the readers check resultSets first.
	 */
	Map<String, ResultSet> resultSets = new HashMap<String, ResultSet>();
	Map<String, MemRowSet> rowSets = new HashMap<String, MemRowSet>();
	private boolean valid;

	void putResultSet(String name, ResultSet resultSet) {
		String key = name.toLowerCase();
		resultSets.put(key, resultSet);
	}

	void putRowSet(String name, MemRowSet rowSet) {
		String key = name.toLowerCase();
		rowSets.put(key, rowSet);
	}

	MemRowSet getRowSet(String name) {
		String key = name.toLowerCase();
		return rowSets.get(key);
	}

	/**
	 * Matches the column label or property name ignoring case and returns a 0-based position:
	 * MemRowSet positions follow getDynaProperties order. Returns -1 when the source is unknown or
	 * has no such column.
	 */
	int findColumnIndex(String name, String columnName) throws SQLException {
		String key = name.toLowerCase();
		ResultSet resultSet = resultSets.get(key);
		if (resultSet != null) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();
			// JDBC column indexes start at 1; the returned index is 0-based
			for (int i = 1; i <= columnCount; i++) {
				if (StringUtils.equalsIgnoreCase(columnName, metaData.getColumnLabel(i))) {
					return i - 1;
				}
			}
		}
		// Also reached when a ResultSet of this name exists but lacks the column, so a row set
		// with the same name is still searched.
		MemRowSet rowSet = rowSets.get(key);
		if (rowSet != null) {
			int index = -1;
			for (DynaProperty property : rowSet.getDynaProperties()) {
				index++;
				if (StringUtils.equalsIgnoreCase(property.getName(), columnName)) {
					return index;
				}
			}
			return -1;
		}
		return -1;
	}

	void removeSource(String name) {
		String key = name.toLowerCase();
		resultSets.remove(key);
		rowSets.remove(key);
	}

	/**
	 * Returns null only when neither map has the name, so callers can tell "no such source" apart
	 * from an empty value. A known source with a null value or no active row gives "". Row set
	 * columns are read by their lower-cased name.
	 */
	String getStringValue(String name, String columnName) throws SQLException {
		String key = name.toLowerCase();
		if (resultSets.containsKey(key)) {
			ResultSet resultSet = resultSets.get(key);
			if (resultSet != null) {
				String string = resultSet.getString(columnName);
				return (string == null) ? "" : string;
			}
			return "";
		}
		else if (rowSets.containsKey(key)) {
			String lowerColumn = columnName.toLowerCase();
			MemRowSet rowSet = rowSets.get(key);
			if (rowSet != null) {
				DynaBean activeRow = rowSet.getActiveRow();
				if (activeRow != null) {
					Object value = activeRow.get(lowerColumn);
					return (value == null) ? "" : value.toString();
				}
			}
			return "";
		}
		return null;
	}

	/**
	 * Both null and "" count as missing and yield defaultValue.
	 */
	String getStringOrDefault(String name, String defaultValue) throws SQLException {
		String value = getParamString(name);
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		return value;
	}

	String getParamString(String name) throws SQLException {
		Object value = getParamValue(name);
		return (value != null) ? value.toString() : null;
	}

	/**
	 * Lookup order: paramValues, then the caller's parameters, then a source column. In
	 * parameters, Lists are returned as they are, other values as toString(), and a null value as
	 * "". A key present in paramValues returns its value even if that value is null, without
	 * trying the later steps. The two map lookups are case-sensitive.
	 */
	Object getParamValue(String name) throws SQLException {
		if (paramValues.containsKey(name)) {
			return paramValues.get(name);
		}
		if (parameters != null && parameters.containsKey(name)) {
			Object value = parameters.get(name);
			if (value != null) {
				return value instanceof List ? value : value.toString();
			}
			else {
				return "";
			}
		}

		// Splits at the first dot, so "order.id" reads column "id" of source "order", and "a.b.c"
		// reads column "b.c" of source "a".
		int dotIndex = name.indexOf(".");
		if (dotIndex != -1) {
			String resolved = getStringValue(name.substring(0, dotIndex).toLowerCase(), name.substring(dotIndex + 1)
					.toLowerCase());
			if (resolved != null) {
				return resolved;
			}
		}
		return null;
	}

	/**
	 * A live source column wins. Otherwise the combined key "name.columnName" is tried in
	 * paramValues, then in parameters, where any non-null value, a List included, becomes its
	 * toString().
	 */
	Object getColumnParamValue(String name, String columnName) throws SQLException {
		String stringValue = getStringValue(name, columnName);
		if (stringValue != null) {
			return stringValue;
		}

		String fullName = name + "." + columnName;
		if (paramValues.containsKey(fullName)) {
			return paramValues.get(fullName);
		}
		if (parameters != null && parameters.containsKey(fullName)) {
			Object value = parameters.get(fullName);
			if (value != null) {
				return value.toString();
			}
			else {
				return "";
			}
		}
		return null;
	}

	public void setActiveOutput(XmtOutput activeOutput) {
		this.activeOutput = activeOutput;
	}

	/**
	 * The template and parameter map come from the builder; setParameters can replace the map
	 * later.
	 */
	QueryContext(DB2XmlBuilder builder) {
		this.builder = builder;
		this.template = builder.getTemplate();
		this.parameters = builder.getParameters();
	}

	/**
	 * A Connection value under "<name>.connection" is returned as is and never cached. Otherwise a
	 * cached connection is reused, or one is created from the template data source of that name.
	 * Returns null when the template has no such source or it yields no connection.
	 */
	Connection getConnection(String dataSourceName) throws ClassNotFoundException, SQLException {
		if (StringUtils.isEmpty(dataSourceName)) {
			dataSourceName = "default";
		}
		Object value = getParamValue(dataSourceName + ".connection");
		if (value != null && value instanceof Connection) {
			return (Connection) value;
		}
		Connection connection = connectionCache.get(dataSourceName);

		if (connection == null) {
			XmtDataSource dataSource = template.getDataSource(dataSourceName);
			if (dataSource != null) {
				connection = dataSource.createConnection();
				if (connection != null) {
					connectionCache.put(dataSourceName, connection);
				}
			}
		}
		return connection;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	private Map<String, Object> parameters;

	/**
	 * When the normal lookup gives null, the parameters map is scanned ignoring case and the raw
	 * entry value is taken. The scan expects parameters to be set.
	 */
	public Object getSQLParamValue(String name) throws QizxException, SQLException {
		Object value = getParamValue(name);
		if (value == null) {
			for (Map.Entry<String, Object> entry : getParameters().entrySet()) {
				if (StringUtils.equalsIgnoreCase(entry.getKey(), name)) {
					value = entry.getValue();
					break;
				}
			}
		}

		return CpEvalContext.toPrimaryValue(value);
	}

	/**
	 * Returns null when there is no connection, when the parsed query is empty, when a callback is
	 * given, and after a SQLException. A SQLException is printed and rolled back, not rethrown.
	 * Only the no-callback success path returns a MemRowSet.
	 */
	MemRowSet runQuery(XmtResultSet resultSet, ResultSetCallback callback) throws Exception {
		Connection connection = getConnection(resultSet.getDataSource());
		if (connection == null) {
			System.err.println("dataSource " + resultSet.getDataSource() + "not found");
			return null;
		}
		int expectedRowCount = resultSet.getExpectedRowCount();
		XmtQuery xmtQuery = resultSet.getXmtQuery();

		final String sourceQuery = xmtQuery.getSourceQuery();
		List<String> lowerParams = xmtQuery.getLowerParams();
		List<String> sourceParams = xmtQuery.getSourceParams();

		String parsedQuery = xmtQuery.getParsedQuery();

		if (StringUtils.isEmpty(parsedQuery))
			return null;

		// Each list value needs one "?" per element. With several placeholders, each placeholder
		// text P for a 3-element list becomes "P,?,?" (count-1 extra markers). A single
		// placeholder is rewritten by XmtQuery from the count. A missing or non-List value gives
		// count 0, which adds no markers.
		if (xmtQuery.hasDynamicInParam()) {
			if (xmtQuery.getPlaceholders().size() != 1) {
				for (Map.Entry<String, String> entry : xmtQuery.getPlaceholders().entrySet()) {
					String placeholder = entry.getValue();
					Object value = this.getParamValue(entry.getKey());

					List<?> listValue = null;
					if (value instanceof List) {
						listValue = (List<?>) value;
					}
					int count = (listValue != null) ? listValue.size() : 0;
					StringBuilder sqlBuilder = new StringBuilder();
					sqlBuilder.append(placeholder);
					for (int k = 1; k < count; k++) {
						sqlBuilder.append(",?");
					}
					// Only the first occurrence of the placeholder text is replaced.
					parsedQuery = StringUtils.replaceOnce(parsedQuery, placeholder, sqlBuilder.toString());
				}
			}
			else {
				Object value = this.getParamValue(xmtQuery.getDefaultInParam());

				List<?> listValue = null;
				if (value instanceof List) {
					listValue = (List<?>) value;
				}
				int count = (listValue != null) ? listValue.size() : 0;

				parsedQuery = xmtQuery.getReplacedSQL(count);
			}
		}
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = connection.prepareStatement(parsedQuery);

			// paramIndex moves apart from k because a List parameter uses one slot per element.
			// The total must match the "?" count produced above.
			int paramIndex = 1;
			for (int k = 0; k < lowerParams.size(); k++) {
				String paramName = lowerParams.get(k);

				// The lower-cased name is tried first, then paramValues under the name as written
				// in the source query.
				Object value = this.getParamValue(paramName);
				if (value == null) {
					value = paramValues.get(sourceParams.get(k));
				}
				// A missing value is bound as a VARCHAR NULL and logged, so the query still runs.
				if (value == null) {
					statement.setNull(paramIndex++, java.sql.Types.VARCHAR);
					log.warn("SQL: " + sourceQuery);
					log.warn("SQL param " + paramName + " value not found");
				}
				else if (value instanceof String) {
					statement.setString(paramIndex++, (String) value);
				}
				else if (value instanceof java.math.BigDecimal) {
					statement.setBigDecimal(paramIndex++, (BigDecimal) value);
				}
				else if (value instanceof Integer) {
					statement.setInt(paramIndex++, (Integer) value);
				}
				else if (value instanceof Long) {
					statement.setLong(paramIndex++, (Long) value);
				}
				else if (value instanceof Date) {
					java.sql.Date sqlDate = new java.sql.Date(((Date) value).getTime());
					statement.setDate(paramIndex++, sqlDate);
				}
				else if (value instanceof java.sql.Date) {
					statement.setDate(paramIndex++, (java.sql.Date) value);
				}
				else if (value instanceof java.sql.Timestamp) {
					statement.setTimestamp(paramIndex++, (java.sql.Timestamp) value);
				}
				else if (value instanceof Double) {
					statement.setDouble(paramIndex++, (Double) value);
				}
				else if (value instanceof Float) {
					statement.setFloat(paramIndex++, (Float) value);
				}
				else if (value instanceof Short) {
					statement.setShort(paramIndex++, (Short) value);
				}
				else if (value instanceof List) {
					// Elements are bound to consecutive slots in list order; types not listed are
					// bound via toString().
					List<?> listValue = (List<?>) value;
					for (int j = 0; j < listValue.size(); j++) {
						Object item = listValue.get(j);
						if (item instanceof String) {
							statement.setString(paramIndex++, (String) item);
						}
						else if (item instanceof java.math.BigDecimal) {
							statement.setBigDecimal(paramIndex++, (BigDecimal) item);
						}
						else if (item instanceof Integer) {
							statement.setInt(paramIndex++, (Integer) item);
						}
						else if (item instanceof Long) {
							statement.setLong(paramIndex++, (Long) item);
						}
						else if (item instanceof Date) {
							java.sql.Date sqlDate = new java.sql.Date(((Date) item).getTime());
							statement.setDate(paramIndex++, sqlDate);
						}
						else if (item instanceof java.sql.Date) {
							statement.setDate(paramIndex++, (java.sql.Date) item);
						}
						else if (item instanceof java.sql.Timestamp) {
							statement.setTimestamp(paramIndex++, (java.sql.Timestamp) item);
						}
						else if (item instanceof Double) {
							statement.setDouble(paramIndex++, (Double) item);
						}
						else if (item instanceof Float) {
							statement.setFloat(paramIndex++, (Float) item);
						}
						else if (item instanceof Short) {
							statement.setShort(paramIndex++, (Short) item);
						}
						else {
							statement.setString(paramIndex++, item.toString());
						}
					}
				}
				else {
					statement.setString(paramIndex++, value.toString());
				}
			}
			rs = statement.executeQuery();
			// With expectedRowCount 1 the callback runs exactly once, with the first row or with
			// null when there are no rows. Otherwise it runs once per row and never receives null.
			if (callback != null) {
				while (true) {
					if (expectedRowCount == 1) {
						if (rs.next()) {
							callback.handle(rs);
						}
						else {
							callback.handle(null);

						}
						break;
					}
					if (rs.next()) {
						callback.handle(rs);
					}
					else {
						break;
					}
				}
				return null;
			}
			else {
				// The row set is built here, before the finally block closes rs and the statement.
				return new MemRowSet(rs, true);
			}
		}
		catch (SQLException ex) {

			// we are handling this exception ourselves
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			// A failed rollback is ignored; the method then falls through to return null.
			try {
				connection.rollback();
			}
			catch (SQLException ex2) {
			}
		}
		finally {
			// Only the result set and statement are closed; the connection stays in
			// connectionCache for later queries.
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException ex) {

					ex.printStackTrace();
				}
				rs = null;
			}
			if (statement != null) {
				try {
					statement.close();
				}
				catch (SQLException ex) {

					ex.printStackTrace();
				}
			}
		}
		return null;

	}

	/**
	 * Jedis clients keyed by redis source name; closeConnections closes and clears them.
	 */
	private Map<String, Jedis> redisConnections = new HashMap<String, Jedis>();

	private XmtRedisSource lookupRedisSource(String name) throws XmtException {
		XmtRedisSource redisSource = template.getRedisSource(name);
		if (redisSource == null) {
			throw new XmtException("未找到redisSource:" + name);
		}
		return redisSource;
	}

	/**
	 * The name defaults to "redis". Parameters "<name>.hostName", "<name>.port" and
	 * "<name>.password" override the template source when non-empty. Non-numeric port text throws
	 * NumberFormatException. Once cached, the client is reused, and later parameter overrides have
	 * no effect.
	 */
	public Jedis getRedisConnection(String redisName) throws XmtException, SQLException {
		redisName = (StringUtils.isEmpty(redisName)) ? "redis" : redisName;
		Jedis jedis = redisConnections.get(redisName);
		if (jedis == null) {
			XmtRedisSource source = lookupRedisSource(redisName);
			String hostName = getStringOrDefault(redisName + ".hostName", source.getHostName());
			String portText = getParamString(redisName + ".port");
			int port = (StringUtils.isEmpty(portText)) ? source.getPort() : Integer.parseInt(portText);
			jedis = new Jedis(hostName, port);
			String password = getStringOrDefault(redisName + ".password", source.getPassword());
			// 如果 Redis 服务设置了密码，需要下面这行，没有就不需要
			if (!StringUtils.isEmpty(password)) {
				jedis.auth(password);
			}
			jedis.connect();
			redisConnections.put(redisName, jedis);
		}
		return jedis;
	}

	/**
	 * Closes the JDBC connections and Redis clients this context opened; a connection handed in as a parameter stays open.
	 */
	void closeConnections() {
		for (Connection connection : connectionCache.values()) {
			try {
				connection.close();
			}
			catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		connectionCache.clear();
		for (Jedis jedis : redisConnections.values()) {
			jedis.close();
		}
		redisConnections.clear();
	}

	/**
	 * Values loaded from Redis lists. getParamValue checks them before caller parameters, so they
	 * hide parameters with the same name.
	 */
	private Map<String, Object> paramValues = new HashMap<String, Object>();
	/**
	 * Fetched list ranges keyed by key, start and end, so equal ranges are not fetched twice while
	 * loaded.
	 */
	private Map<RedisListKey, List<?>> redisListCache = new HashMap<RedisListKey, List<?>>();

	/**
	 * Fetches LRANGE only on a cache miss; paramValues is written only on a miss, and a hit leaves
	 * it unchanged.
	 */
	void loadOtherRedisLists(XmtResultSet resultSet) throws SQLException, XmtException {
		for (XmtRedisIterator iterator : resultSet.getOtherRedisIterator()) {
			RedisListKey key = iterator.eval(this);
			List<?> stringList = redisListCache.get(key);
			if (stringList == null) {
				stringList = this.getRedisConnection(iterator.getRedisSource()).lrange(key.getKey(), key.getStartIndex(),
						key.getEndIndex());
				redisListCache.put(key, stringList);
				paramValues.put(iterator.getParamName(), stringList);
			}
		}
	}

	/**
	 * Same as loadOtherRedisLists but for getRedisIterator; unloadRedisLists undoes it.
	 */
	void loadRedisLists(XmtResultSet resultSet) throws SQLException, XmtException {
		for (XmtRedisIterator iterator : resultSet.getRedisIterator()) {
			RedisListKey key = iterator.eval(this);
			List<?> stringList = redisListCache.get(key);
			if (stringList == null) {
				stringList = this.getRedisConnection(iterator.getRedisSource()).lrange(key.getKey(), key.getStartIndex(),
						key.getEndIndex());
				redisListCache.put(key, stringList);
				paramValues.put(iterator.getParamName(), stringList);
			}
		}
	}

	/**
	 * The key is rebuilt by evaluating the iterator again. The cache entry is removed only if that
	 * evaluation gives the same key, start and end as at load time.
	 */
	void unloadOtherRedisLists(XmtResultSet resultSet) throws SQLException, XmtException {
		for (XmtRedisIterator iterator : resultSet.getOtherRedisIterator()) {
			RedisListKey key = iterator.eval(this);
			redisListCache.remove(key);
			paramValues.remove(iterator.getParamName());
		}
	}

	/**
	 * 将Redis中某段范围List加载进内存.
	 *
	 * @param iterator
	 * @param key
	 * @param start
	 * @param end
	 * @throws SQLException
	 * @throws XmtException
	 */
	void loadRedisRange(XmtRedisIterator iterator, RedisListKey key, long start, long end) throws SQLException, XmtException {
		// Bypasses redisListCache: each call re-reads Redis and replaces the parameter value.
		List<String> stringList = this.getRedisConnection(iterator.getRedisSource()).lrange(key.getKey(), start, end);
		paramValues.put(iterator.getParamName(), stringList);
	}

	void removeRedisParam(XmtRedisIterator iterator) throws SQLException, XmtException {
		paramValues.remove(iterator.getParamName());
	}

	/**
	 * Redis加参数, 取List key及其长度.
	 *
	 * @param iterator
	 * @throws SQLException
	 * @throws XmtException
	 */
	RedisListKey loadRedisListSize(XmtRedisIterator iterator) throws SQLException, XmtException {
		RedisListKey key = iterator.eval(this);
		// The LLEN result is stored on the returned key; equals and hashCode ignore size.
		key.setSize(this.getRedisConnection(iterator.getRedisSource()).llen(key.getKey()));
		return key;
	}

	/**
	 * 释放Redis参数.
	 *
	 * @param resultSet
	 * @throws SQLException
	 * @throws XmtException
	 */
	void unloadRedisLists(XmtResultSet resultSet) throws SQLException, XmtException {
		for (XmtRedisIterator iterator : resultSet.getRedisIterator()) {
			RedisListKey key = iterator.eval(this);
			redisListCache.remove(key);
			paramValues.remove(iterator.getParamName());
		}
	}

	/**
	 * -1 means no row limit: a callback is called once per row.
	 */
	Object executeSqlQuery(String dataSourceName, String query, ResultSetCallback callback) throws Exception {
		return executeSqlQueryWithLimit(dataSourceName, query, -1, callback);
	}

	/**
	 * Unlike runQuery, this parses ":name" markers in the raw query text itself, binds one "?" per
	 * marker with no list expansion, and rethrows SQLException after the rollback.
	 */
	Object executeSqlQueryWithLimit(String dataSourceName, String query, int expectedRowCount, ResultSetCallback callback)
			throws Exception {
		Connection connection = getConnection(dataSourceName);
		if (connection == null) {
			System.err.println("dataSource " + dataSourceName + "not found");
			return null;
		}

		List<String> upperParams = new ArrayList<String>();
		List<String> originalParams = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder paramBuilder = new StringBuilder();

		// Every ':' in the text, wherever it appears, becomes '?'. Example: "where id = :id and x
		// in (:a)" becomes "where id = ? and x in (?)" with parameters "id" and "a". The space
		// ends "id", and ')' ends "a"; both are copied to the output.
		boolean inParam = false;
		for (int i = 0; i < query.length(); i++) {
			char ch = query.charAt(i);
			if (ch == ':') {
				sqlBuilder.append('?');
				inParam = true;
				paramBuilder.setLength(0);
			}
			else if (inParam) {
				if (ch == ')') { // end of parameter reference
					inParam = false;
					sqlBuilder.append(ch);
					String param = paramBuilder.toString();
					originalParams.add(param);
					upperParams.add(param.toUpperCase());
				}
				else if (CpRowset.isWhitespace(ch) || !Character.isLetterOrDigit(ch) && ch != '_' && ch != '.' && ch != '?') { // whitespace, comma or operator ends it
					inParam = false;
					sqlBuilder.append(ch);
					String param = paramBuilder.toString();
					originalParams.add(param);
					upperParams.add(param.toUpperCase());
				}
				else {
					paramBuilder.append(ch);
				}
			}
			else {
				sqlBuilder.append(ch);
			}
		}
		// A name that runs to the end of the text is still recorded. A trailing ':' with no name
		// leaves a '?' with no recorded parameter.
		if ((inParam) && (paramBuilder.length() > 0)) {
			String param = paramBuilder.toString();
			originalParams.add(param);
			upperParams.add(param.toUpperCase());
		}

		String parsedQuery = sqlBuilder.toString();

		if (parsedQuery.length() == 0)
			return null;

		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = connection.prepareStatement(parsedQuery);

			// Values come through getSQLParamValue, so names fall back to a case-insensitive
			// match; upperParams serve only in the error messages.
			for (int i = 0; i < upperParams.size(); i++) {
				Object value = this.getSQLParamValue(originalParams.get(i));
				if (value == null) {
					statement.setNull(i + 1, java.sql.Types.VARCHAR);
					System.err.println("SQL Param value not found: " + upperParams.get(i));
					System.err.println("SQL: " + query);
				}
				else if (value instanceof String) {
					statement.setString(i + 1, (String) value);
				}
				else if (value instanceof java.math.BigDecimal) {
					statement.setBigDecimal(i + 1, (BigDecimal) value);
				}
				else if (value instanceof Integer) {
					statement.setInt(i + 1, (Integer) value);
				}
				else if (value instanceof Long) {
					statement.setLong(i + 1, (Long) value);
				}
				else if (value instanceof java.util.Date) {
					java.sql.Date sqlDate = new java.sql.Date(((java.util.Date) value).getTime());
					statement.setDate(i + 1, sqlDate);
				}
				else if (value instanceof java.sql.Date) {
					statement.setDate(i + 1, (java.sql.Date) value);
				}
				else if (value instanceof java.sql.Timestamp) {
					statement.setTimestamp(i + 1, (java.sql.Timestamp) value);
				}
				else if (value instanceof Double) {
					statement.setDouble(i + 1, (Double) value);
				}
				else if (value instanceof Float) {
					statement.setFloat(i + 1, (Float) value);
				}
				else if (value instanceof Short) {
					statement.setShort(i + 1, (Short) value);
				}
				else {
					statement.setString(i + 1, value.toString());
				}
			}
			rs = statement.executeQuery();
			if (callback != null) {
				// Same callback rule as runQuery: expectedRowCount 1 means exactly one call,
				// possibly with null.
				while (true) {
					if (expectedRowCount == 1) {
						if (rs.next()) {
							callback.handle(rs);
						}
						else {
							callback.handle(null);

						}
						break;
					}
					if (rs.next()) {
						callback.handle(rs);
					}
					else {
						break;
					}
				}
				return null;
			}
			else {
				// RowSetDynaClass copies the rows into memory with lower-cased property names, so
				// the result stays usable after rs closes.
				return new RowSetDynaClass(rs, true);
			}
		}
		catch (SQLException ex) {

			// roll back, then pass the error on to the caller
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			try {
				connection.rollback();
			}
			catch (SQLException ex2) {
			}
			throw ex;
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException ex) {

					ex.printStackTrace();
				}
				rs = null;
			}
			if (statement != null) {
				try {
					statement.close();
				}
				catch (SQLException ex) {

					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Reads template column metadata, not row data; returns null when the result set or its
	 * columns are undefined.
	 */
	XmtColumn findColumn(String resultSetName, String columnName) {
		XmtResultSet resultSet = template.getResultSet(resultSetName);
		if (resultSet != null) {
			XmtColumns columns = resultSet.getColumns();
			if (columns != null) {
				return columns.getColumn(columnName);
			}
		}
		return null;
	}

	/**
	 * 根据resultSet, columnName, configEnumRef找到关联的枚举集合
	 *
	 * @param resultSetName
	 * @param columnName
	 */
	XmtEnumSet findEnumSetForColumn(String resultSetName, String columnName) {
		// Returns null when the column is unknown or has no configEnumRef.
		XmtColumn column = findColumn(resultSetName, columnName);
		if (column != null) {
			if (!StringUtils.isEmpty(column.getConfigEnumRef())) {
				return findEnumSet(column.getConfigEnumRef());
			}
		}
		return null;
	}

	/**
	 * Returns null for a missing template, a missing config or an empty name.
	 */
	XmtEnumSet findEnumSet(String name) {
		XmtEnumSet xmtEnumSet = null;
		if (template != null && template.getConfig() != null && !StringUtils.isEmpty(name)) {
			xmtEnumSet = template.getConfig().getEnumSet(name);
		}
		return xmtEnumSet;
	}
}
