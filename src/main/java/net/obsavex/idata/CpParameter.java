/*
 * A parameter element that, when evaluated, stores a named value in the run's variable store; its
 * name, type, value and expectedCount come from attributes. An external parameter with the same
 * name takes priority. Otherwise a value whose type is an XML Schema simple type is parsed as a
 * literal. Any other value is compiled as XQuery with the XBRL instance as the context item and
 * its variables bound from the store. Failures are logged and give null.
 */
package net.obsavex.idata;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.api.util.time.Time;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.ArraySequence;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleFloat;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleQName;
import system.qizx.xquery.dt.SingleString;

class CpParameter extends XdmElement implements CpExecutor {
	private static final long serialVersionUID = 1L;

	public CpParameter(String prefix, String localName, String namespaceURI,
		XdmDocument ownerDoc)
	{
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public String getParameterType() {
		return this.getAttributeValue("type");
	}

	public String getParameterName() {
		return this.getAttributeValue("name");
	}

	public String getParameterValue() {
		return this.getAttributeValue("value");
	}

	public static void main(String[] args) throws MalformedURLException, URISyntaxException {
		URL url = new URL("http://www abc.com");
		System.out.println(url);
		URI uri = new URI("http://www abc.com");
		System.out.println(uri);

	}

	/**
	 * Splits the name at the first colon. A bare name gets no namespace. For prefix:local, the
	 * prefix is resolved against this element's in-scope declarations, and an undeclared prefix
	 * gives an empty namespace; for example, x:total with x undeclared gives local part total,
	 * prefix x and no namespace.
	 */
	protected QName parseVariableQName(String varName) {
		if (StringUtils.isEmpty(varName))
			return null;

		QName name;
		int posColon = varName.indexOf(":");
		if (posColon == -1) {
			name = XQName.get("", varName, "");
		} else {
			String prefix = varName.substring(0, posColon);
			String local = varName.substring(posColon + 1);
			String namespace = this.getNamespaceOfPrefix(prefix);
			if (namespace == null)
				namespace = "";
			name = XQName.get(namespace, local, prefix);
		}
		return name;
	}

	/**
	 * Caches the parsed type. An empty type attribute caches QName.Empty, so the attribute is
	 * parsed only once.
	 */
	private QName qnDataType;

	public QName getDataType() {
		if (qnDataType == null) {
			String dataTypeName = getParameterType();
			if (StringUtils.isEmpty(dataTypeName)) {
				this.qnDataType = QName.Empty;
				return QName.Empty;
			}
			this.qnDataType = this.parseQName(dataTypeName.trim());
		}
		return qnDataType;
	}

	/**
	 * Unlike parseVariableQName, a bare name takes the namespace looked up for the empty prefix,
	 * so an unprefixed type can still fall in the schema namespace.
	 */
	protected QName parseQName(String varName) {
		if (StringUtils.isEmpty(varName))
			return null;

		QName name;
		int posColon = varName.indexOf(":");
		if (posColon == -1) {
			name = XQName.get(this.getNamespaceOfPrefix(""), varName, "");
		} else {
			String prefix = varName.substring(0, posColon);
			String local = varName.substring(posColon + 1);
			String namespace = getNamespaceOfPrefix(prefix);
			if (namespace == null)
				namespace = "";
			name = XQName.get(namespace, local, prefix);
		}
		return name;
	}

	@Override
	public ItemSequence eval(CpEvalContext context) {
		try {
			if (context.getParamMap() != null) {
				for (Map.Entry<String, Object> param : context.getParamMap().entrySet()) {
					// The name is matched ignoring case, but the value is stored under this
					// element's own name. This path returns null even though the variable is set,
					// so a null return does not by itself mean failure.
					if (param.getKey().equalsIgnoreCase(this.getParameterName())) {
						context.setVariableValue(this.getParameterName(), param.getValue());
						return null;
					}
				}
			}

			// Only a non-null sequence is stored, so a failed build leaves any earlier value of
			// the variable unchanged. Any Throwable is printed and gives null.
			ItemSequence seq = buildSequence(context);
			if (seq != null) {
				context.setVariableValue(this.getParameterName(), seq);
			}
			return seq;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * -1 means the attribute has not been read yet; it is parsed on the first call.
	 */
	private int expectedCount = -1;

	public int getExpectedCount() {
		if (expectedCount == -1) {
			String vcnt = this.getAttributeValue("expectedCount");
			this.expectedCount = Int32.parse(vcnt, 1);
		}
		return this.expectedCount;
	}

	public String getParameterFile() {
		return this.getAttributeValue("file");
	}

	private ItemSequence buildSequence(CpEvalContext context) {
		String xQueryExpr = this.getParameterValue();

		try {
			QName dataType = getDataType();

			// Only types in the XML Schema or XML Schema instance namespace take the literal path.
			// An unlisted local name there, or any other type, is evaluated as XQuery instead. For
			// example, type xs:decimal with value 12.50 gives one decimal item, while xs:string
			// keeps the text as it is.
			if (dataType != null && !dataType.isEmpty()
				&& (dataType.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema-instance")
					|| dataType.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")))
			{
				ResultSequence sequence = new ResultSequence();
				String localName = dataType.getLocalPart();
				if (localName.equals("string")) {
					sequence.addItem(new SingleString(xQueryExpr));
					return sequence;
				} else if ("date".equals(localName)) {
					sequence.addItem(new SingleMoment(Date.parseDate(xQueryExpr), XQItemType.DATE));
					return sequence;
				} else if ("dateTime".equals(localName)) {
					sequence.addItem(new SingleMoment(DateTime.parseDateTime(xQueryExpr), XQItemType.DATE_TIME));
					return sequence;
				} else if ("QName".equals(localName)) {
					QName name = this.parseQName(xQueryExpr);
					sequence.addItem(new SingleQName(name));
					return sequence;
				} else if ("decimal".equals(localName)) {
					// Malformed numeric or date text throws, and the catch at the end turns that
					// into a logged null.
					BigDecimal value = new BigDecimal(xQueryExpr);
					sequence.addItem(new SingleDecimal(value));
					return sequence;
				} else if ("float".equals(localName)) {
					float number = Float.valueOf(xQueryExpr);
					sequence.addItem(new SingleFloat(number));
					return sequence;
				} else if ("double".equals(localName)) {
					double number = Double.valueOf(xQueryExpr);
					sequence.addItem(new SingleDouble(number));
					return sequence;
				} else if ("time".equals(localName)) {
					sequence.addItem(new SingleMoment(Time.parseTime(xQueryExpr), XQItemType.TIME));
					return sequence;
				}

			}

			// Variables in the expression resolve through a VariableScope on this element. Paths
			// in the expression start from the XBRL instance, which is set as the context item.
			Expression exp = context.getSession().compileExpression(xQueryExpr, new VariableScope(this));
			exp.setCurrentItem(context.getInstance());

			@SuppressWarnings("unchecked")
			ArrayList<QName> variables = XQueryExtensions.GetVariables(exp);
			if (variables != null && variables.size() > 0) {
				// Each free variable is bound from the store. A variable the store lacks is bound
				// to an empty sequence, so evaluation still proceeds.
				for (QName var : variables) {
					Item val = context.getXPathVariableValue(var);
					if (val == null) {
						val = new ResultSequence();
					}
					if (val != null) {
						if (val instanceof ItemSequence)
							exp.bindVariable(var, (ItemSequence) val);
						else if (val instanceof ArraySequence) {
							ResultSequence s = new ResultSequence();
							ArraySequence e = (ArraySequence) val;

							// Copies the array's items into a new sequence, then resets the source
							// so later readers can iterate it from the start.
							while (e.next()) {
								s.addItem(e.getNode());
							}
							e.reset();

							exp.bindVariable(var, s);
						} else
							exp.bindVariable(var, val);
					}
				}
			}

			ItemSequence result = exp.evaluate();
			ResultSequence resultSet = new ResultSequence();
			// An expectedCount below 1 keeps every item. Otherwise items are taken in order until
			// that count is reached, so expectedCount 1 keeps only the first result.
			if (this.getExpectedCount() < 1) {
				while (result.moveToNextItem()) {
					Item item = result.getCurrentItem();
					resultSet.addItem(item);
				}
			} else {
				int count = 0;
				while (result.moveToNextItem()) {
					count++;
					Item item = result.getCurrentItem();
					resultSet.addItem(item);
					if (count >= this.getExpectedCount())
						break;
				}
			}

			return resultSet;
		} catch (Exception e) {
			// The log entry names the parameter and its expression. The null return means eval
			// stores nothing for this parameter.
			LogWatch.error("parameter: " + this.getParameterName() + ", expr: " + xQueryExpr);
			e.printStackTrace();
			return null;
		}
	}

}
