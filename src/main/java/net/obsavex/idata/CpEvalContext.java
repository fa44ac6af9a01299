/*
 * Holds the state that executor nodes share during one evaluation run: a variable store,
 * caller-supplied parameters, an XBRL instance, a connection pool and a lazily built XQuery
 * session. Nodes write their outputs with setVariableValue, and later nodes read them back in one
 * of two ways. getSQLParamValue returns plain Java values. getXPathVariableValue returns XQuery
 * items, turning lists, maps and JSON trees into row elements and caching the result under a
 * derived variable name. The session is built on first use from configFilePath, so that path must
 * be set before the first getSession call.
 */
package net.obsavex.idata;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.idata.xml.MemRowSet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;

import org.apache.commons.lang3.StringUtils;

import system.data.gc.ConnectionPool;
import system.data.gc.ProcessorManager;
import system.qizx.api.DataModelException;
import system.qizx.api.Item;
import system.qizx.api.QName;
import system.qizx.api.QizxException;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.DateTime;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.CorePushBuilder;
import system.qizx.xdm.IQName;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.Atomizer;
import system.qizx.xquery.dt.SingleBoolean;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleInteger;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleNode;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.dt.SingleWrappedObject;

public class CpEvalContext {
	/**
	 * Store of named variables for the run. If setResult clears it, getResult creates a new one,
	 * so reads and writes never get null.
	 */
	CpResult result = new CpResult();

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	private XbrlInstance instance;
	private ConnectionPool pool;
	/**
	 * Values supplied from outside the document. A parameter element whose name matches a key
	 * here, ignoring case, takes that value instead of evaluating its own.
	 */
	private Map<String, Object> paramMap;
	private String configFilePath;

	private XQuerySession session;

	public ConnectionPool getPool() {
		return pool;
	}

	/**
	 * 得到一个数据库连接
	 * @param dataSource 数据库源,为空时会返回一个缺省的数据库连接
	 * @return
	 */
	public Connection getConnect(String dataSource) {
		// On first use the pool comes from ProcessorManager and is then kept. A null dataSource is
		// passed as an empty string, which the javadoc calls the default connection. Null is
		// returned when no pool is available.
		if (this.pool == null) {
			this.pool = ProcessorManager.getConnectionPool();
		}
		if (this.pool != null)
			return pool.getConnection(dataSource == null ? "" : dataSource);
		return null;
	}

	public void setPool(ConnectionPool pool) {
		this.pool = pool;
	}

	public XbrlInstance getInstance() {
		return instance;
	}

	public void setInstance(XbrlInstance instance) {
		this.instance = instance;
	}

	public CpResult getResult() {
		if (this.result == null)
			this.result = new CpResult();
		return result;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public void setResult(CpResult result) {
		this.result = result;
	}

	/**
	 * 向结果处理器中压入一个变量
	 * @param key
	 * @param value
	 */
	public void setVariableValue(String key, Object value) {
		getResult().put(key, value);
	}

	/**
	 * 得到结果处理器中的一个变量值
	 * @param key
	 * @return
	 */
	public Object getVariableValue(String key) {
		return getResult().getVariableValue(key);
	}

	/**
	 * 现从变量池中得到，如没有，再查找
	 * @param name
	 * @return
	 * @throws QizxException
	 */
	public Object getSQLParamValue(String name) throws QizxException {
		// Looks up the exact key first, then scans the store ignoring case and takes the first
		// match. For example, userId finds a value stored under USERID.
		Object val = getVariableValue(name);
		if (val == null) {
			// 通过遍历找..
			for (Map.Entry<String, Object> entry : getResult().entrySet()) {
				if (StringUtils.equalsIgnoreCase(entry.getKey(), name)) {
					val = entry.getValue();
					break;
				}
			}
		}

		if (val == null && name.contains(".")) {
			getVariableValue(name);
		}

		// Whatever was found is reduced by toPrimaryValue before it is returned.
		return toPrimaryValue(val);
	}

	/**
	 * 如果入参为原子类型，则返回原本类型的值。
	 * @param obj
	 * @return
	 * @throws QizxException
	 */
	public static Object toPrimaryValue(Object obj) throws QizxException {
		// A non-node Item gives its underlying object. A node, whether an Item or a BasicNode,
		// gives its atomized value. Any other input, such as a String, number, Date or Boolean,
		// comes back unchanged.
		if (obj == null) {
			return null;
		}

		if (obj instanceof Item) {
			Item item = (Item) obj;
			if (item.isNode())
				return Atomizer.toAtomValue(item.getNode());
			else
				return item.getObject();
		} else if (obj instanceof String) {
			return obj;
		} else if (obj instanceof Double) {
			return obj;
		} else if (obj instanceof BigDecimal) {
			return obj;
		} else if (obj instanceof java.util.Date) {
			return obj;
		} else if (obj instanceof Boolean) {
			return obj;
		} else if (obj instanceof Integer) {
			return obj;
		} else if (obj instanceof BasicNode) {
			return Atomizer.toAtomValue((BasicNode) obj);
		}
		return obj;
	}

	/**
	 * 提供XPathVariable
	 * @param name
	 * @return
	 * @throws DataModelException
	 */

	public Item getXPathVariableValue(QName name) throws DataModelException {
		// The lookup uses only the local part, so a namespace on the XQuery variable name is
		// ignored.
		Object obj = getVariableValue(name.getLocalPart());
		if (obj == null) {
			return null;
		}

		// Plain Java values are wrapped as single XQuery items; a Date becomes a dateTime item.
		if (obj instanceof Item) {
			return (Item) obj;
		} else if (obj instanceof String) {
			return new SingleString((String) obj);
		} else if (obj instanceof Double) {
			return new SingleDouble((Double) obj);
		} else if (obj instanceof BigDecimal) {
			return new SingleDecimal((BigDecimal) obj);
		} else if (obj instanceof java.util.Date) {
			return new SingleMoment(DateTime.fromDate((java.util.Date) obj, 0), XQItemType.DATE_TIME);
		} else if (obj instanceof Boolean) {
			return new SingleBoolean((Boolean) obj);
		} else if (obj instanceof Integer) {
			return new SingleInteger(((Integer) obj).intValue());
		} else if (obj instanceof BasicNode) {
			return new SingleNode((BasicNode) obj);
		} else if (obj instanceof MemRowSet) {
			return ((MemRowSet) obj).getXdmModel();
		} else if (obj instanceof List) {
			// A list is treated as rows of maps: each map becomes one row element with a child
			// element per key. The sequence is cached under the name plus _pojo_xml, and the
			// recursive lookup returns that cache on later calls. For example, orders holding two
			// maps gives a two-item sequence stored as orders_pojo_xml.
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>) obj;
			QName name_xml = IQName.get(name.getLocalPart() + "_pojo_xml");

			Item seq = this.getXPathVariableValue(name_xml);
			if (seq == null) {
				ResultSequence doc = new ResultSequence();

				CorePushBuilder builder = new CorePushBuilder(null);
				QName rowName = IQName.get("http://xquery.javax/module/list", "row");
				for (int j = 0; j < list.size(); j++) {
					// The builder is reset before each row so each harvested tree holds a single
					// row.
					builder.reset();
					builder.putElementStart(rowName);
					Map<String, Object> map = list.get(j);
					pojoToXdm(map, builder);
					builder.putElementEnd(rowName);
					doc.addItem(builder.harvest());
				}

				seq = doc;
				this.setVariableValue(name_xml.getLocalPart(), seq);
				return seq;
			}

			return seq;
		}
		else if (obj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) obj;

			QName name_xml = IQName.get(name.getLocalPart() + "_pojo_xml");
			Item seq = this.getXPathVariableValue(name_xml);
			ResultSequence doc = new ResultSequence();
			if (seq == null) {
				CorePushBuilder builder = new CorePushBuilder(null);
				QName rowName = IQName.get("http://xquery.javax/module/map", "row");
				builder.putElementStart(rowName);
				pojoToXdm(map, builder);
				builder.putElementEnd(rowName);
				doc.addItem(builder.harvest());
				seq = doc;
				this.setVariableValue(name_xml.getLocalPart(), seq);
			}

			return seq;
		} else if (obj instanceof JsonNode) {

			QName name_xml = IQName.get(name.getLocalPart() + "_node_xml");

			Item seq = this.getXPathVariableValue(name_xml);
			ResultSequence doc = new ResultSequence();
			if (seq == null) {
				CorePushBuilder builder = new CorePushBuilder(null);
				QName rowName = IQName.get("http://xquery.javax/module/node", "row");

				JsonNode node = (JsonNode) obj;
				// A JSON value node is returned as its text and is not cached. An object becomes
				// one row with a child per field. An array becomes one row per entry, so an empty
				// array gives an empty sequence. The result is cached under the name plus
				// _node_xml.
				if (node.isValueNode()) {
					return new SingleString(node.asText());
				} else if (node.isObject()) {
					builder.putElementStart(rowName);

					Iterator<String> it = node.fieldNames();
					while (it.hasNext()) {
						String fieldName = it.next();
						QName name_item = IQName.get(fieldName);
						this.nodeToXdm(node.get(fieldName), builder, name_item);
					}
					builder.putElementEnd(rowName);
					doc.addItem(builder.harvest());
				} else if (node.isArray()) {
					int count = node.size();
					for (int i = 0; i < count; i++) {
						builder.reset();
						builder.putElementStart(rowName);
						this.nodeToXdm(node.get(i), builder, null);
						builder.putElementEnd(rowName);
						doc.addItem(builder.harvest());
					}
				}

				seq = doc;
				this.setVariableValue(name_xml.getLocalPart(), seq);
			}

			return seq;
		}

		// Any other object is wrapped as an opaque item.
		return new SingleWrappedObject(obj);
	}

	/**
	 * Writes a JSON subtree as builder events. An array repeats the element name once per entry,
	 * and an object writes a child per field inside its own element. A value node writes its text.
	 * A null or empty name skips the wrapper element, so array entries and top-level fields are
	 * not wrapped twice. For example, field a holding [1,2] gives two a elements with texts 1 and
	 * 2.
	 */
	public void nodeToXdm(JsonNode node, CorePushBuilder builder, QName name) throws DataModelException {
		if (node.isArray()) {
			int arrCount = node.size();
			for (int j = 0; j < arrCount; j++) {
				builder.putElementStart(name);
				this.nodeToXdm(node.get(j), builder, null);
				builder.putElementEnd(name);
			}
		} else if (node.isObject()) {
			Iterator<String> it = node.fieldNames();
			if (name != null && !name.isEmpty())
				builder.putElementStart(name);
			while (it.hasNext()) {
				String key = it.next();
				QName vName = IQName.get(key);
				this.nodeToXdm(node.get(key), builder, vName);
			}
			if (name != null && !name.isEmpty())
				builder.putElementEnd(name);
		} else if (node.isValueNode()) {
			if (name != null && !name.isEmpty())
				builder.putElementStart(name);
			builder.putAtomText(node.asText());
			if (name != null && !name.isEmpty())
				builder.putElementEnd(name);
		}
	}

	/**
	 * Wraps a map in one element with this name, or each map of a list in its own element with
	 * that name. For example, key items holding two maps gives two items elements. Any other value
	 * writes nothing.
	 */
	public void pojoToCheck(Object val, CorePushBuilder builder, QName name) throws DataModelException {
		if (val instanceof List) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) val;
			for (int i = 0; i < list.size(); i++) {
				builder.putElementStart(name);
				pojoToXdm(list.get(i), builder);
				builder.putElementEnd(name);
			}
		} else if (val instanceof Map) {
			Map<String, Object> vMap = (Map<String, Object>) val;
			builder.putElementStart(name);
			pojoToXdm(vMap, builder);
			builder.putElementEnd(name);
		}
	}

	/**
	 * Each key becomes a child element, in the map's own iteration order. Nested maps and lists go
	 * through pojoToCheck. Any other value is written as its toString text, and a null value gives
	 * an empty element.
	 */
	public void pojoToXdm(Map<String, Object> map, CorePushBuilder builder) throws DataModelException {
		Set<String> keys = map.keySet();
		for (Object k : keys) {
			QName subName = IQName.get(k.toString());
			if (map.get(k) instanceof Map) {
				Map<String, Object> subMap = (Map<String, Object>) map.get(k);
				pojoToCheck(subMap, builder, subName);
			} else if (map.get(k) instanceof List) {
				List<Map<String, Object>> subList = (List<Map<String, Object>>) map.get(k);
				pojoToCheck(subList, builder, subName);
			} else {
				builder.putElementStart(subName);
				if (map.get(k) != null)
					builder.putAtomText(map.get(k).toString());
				builder.putElementEnd(subName);
			}
		}
	}

	/**
	 * The session is created once and then reused. A configFilePath starting with http: or https:
	 * is read as a URL; any other path is read as a local file. If no path is set or the
	 * conversion fails, the working directory is used, and conversion errors are only printed.
	 */
	XQuerySession getSession() {
		if (session == null) {
			URL url = null;

			if (!StringUtils.isEmpty(this.configFilePath)) {
				if (this.configFilePath.startsWith("http:") || this.configFilePath.startsWith("https:")) {
					try {
						URI uri = new URI(this.configFilePath);
						url = uri.toURL();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				} else {
					try {
						url = (new File(this.configFilePath)).toURL();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}

			if (url == null) {
				try {
					url = (new File(".")).toURL();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			XQuerySessionManager manager = new XQuerySessionManager(url);
			session = manager.createSession();

			BasicStaticContext staticContext = session.getContext() instanceof BasicStaticContext
				? (BasicStaticContext) session.getContext() : null;
			// The XFI and XFF function pluggers are registered only when the session context is a
			// BasicStaticContext.
			if (staticContext != null) {
				staticContext.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
				staticContext.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
			}
		}

		return session;
	}
}
