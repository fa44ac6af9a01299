/*
 * Turns a parameter's value text into an item sequence in one of two ways. When the declared data
 * type is in the XML Schema namespace and is one of eight simple types, the text is parsed as a
 * literal; otherwise it is compiled as an XQuery expression against the recognition result's
 * session and instance. The parameter name and data type are resolved to QNames on first use and
 * cached. expectedCount caps how many result items are kept.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.conformance.Parameter;
import net.obsavex.xbrl.core.conformance.SimpleNamespaceContext;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Message;
import system.qizx.api.QName;
import system.qizx.api.util.time.DateTime;
import system.qizx.xdm.XQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleFloat;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleQName;
import system.qizx.xquery.dt.SingleString;

/**
 * 参数值由值表达式计算得到，xsd 基本类型时直接按字面值转换
 * 
 */
class ExpressionParameter extends Parameter
{
	QName parameterName;
	/**
	 * Resolved lazily by getDataType; stays null until that is called with a non-empty type text.
	 */
	QName dataType;	 //可能的值，如：c:date
	/**
	 * With the default of 1 only the first result item is kept; 0 or a negative value keeps every
	 * item.
	 */
	int  expectedCount = 1; //最多取这么多个返回值，小于1时取全部
	
	ExpressionParameter()
	{
		_datatype = "xpath";			
	}
	
	@Override
	protected void setAttribute(String namespaceURI, String prefix, String localName, String value)
	{
		// Only expectedCount is handled here; every other attribute goes to the Parameter base
		// class.
		if ("expectedCount".equals(localName))
			this.expectedCount = Int32.parse(value, 1);
		else 
			super.setAttribute(namespaceURI, prefix, localName, value);
	}
	
	public QName getParameterName()
	{
		// The resolved name is cached, but an empty name returns QName.Empty without caching, so
		// it is looked up again on the next call.
		if (this.parameterName == null)
		{
			String value = super.getName();
			if (StringUtils.isEmpty(value))
				return QName.Empty;

			this.parameterName = toQName(value.trim());
		}
		return this.parameterName;
   }
	
	/**
	 * Returns null when compiling or evaluating fails, or when a literal cannot be parsed, for
	 * example "abc" with xs:decimal raising NumberFormatException.
	 */
	ItemSequence evaluate(RecognitionResult result)
	{	
		String expr = this.getValueExpression();
		try
		{
			QName dataType = this.getDataType();
			if (dataType != null && !dataType.isEmpty())
			{
				// A type outside the XML Schema namespace, or an XML Schema type not listed below
				// such as xs:integer, falls through and the text is evaluated as an expression.
				if (dataType.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
				{
					ResultSequence seq = new ResultSequence();
					String localPart = dataType.getLocalPart();
					if (localPart.equals("string"))
					{
						// The raw text becomes the string value as written; it is not evaluated.
						seq.addItem(new SingleString(expr));
						return seq;
					}
					if ("date".equals(localPart))
					{
						seq.addItem(new SingleMoment(system.qizx.api.util.time.Date.parseDate(expr), XQItemType.DATE));
						return seq;
					}
					if ("dateTime".equals(localPart))
					{
						seq.addItem(new SingleMoment(DateTime.parseDateTime(expr), XQItemType.DATE_TIME));
						return seq;
					}
					if ("QName".equals(localPart))
					{
						seq.addItem(new SingleQName(parseQName(expr)));
						return seq;
					}
					if ("decimal".equals(localPart))
					{
						seq.addItem(new SingleDecimal(new java.math.BigDecimal(expr)));
						return seq;
					}
					if ("float".equals(localPart))
					{
						seq.addItem(new SingleFloat(Float.valueOf(expr)));
						return seq;
					}
					if ("double".equals(localPart))
					{
						seq.addItem(new SingleDouble(Double.valueOf(expr)));
						return seq;
					}
					if ("time".equals(localPart))
					{
						seq.addItem(new SingleMoment(system.qizx.api.util.time.Time.parseTime(expr), XQItemType.TIME));
						return seq;
					}
				}
			}
			
			// Prefixes in the expression are resolved through this element and the instance
			// document.
			SimpleNamespaceContext nc = new SimpleNamespaceContext(this, result.getInstance());  
			Expression expression = result.getSession().compileExpression(expr, nc);
			expression.setCurrentItem(result.getInstance());
			// Each free variable is bound to the item the result holds under that name; names the
			// result cannot supply are left unbound for the session to handle.
			ArrayList<QName> variables = XQueryExtensions.GetVariables(expression);
			if (variables != null && variables.size() > 0)
			{
				for (QName name : variables)
				{
					Item value = result.findItem(name);
					if (value != null)
					{
						// Sequences and single items go through different bindVariable overloads.
						if (value instanceof ItemSequence)
							expression.bindVariable(name, (ItemSequence)value);
						else
							expression.bindVariable(name, value);
					}					
				}
			}
			ItemSequence sequence = expression.evaluate();
			ResultSequence ret = new ResultSequence();
			if (this.expectedCount < 1)
			{
				while (sequence.moveToNextItem())
				{
					ret.addItem(sequence.getCurrentItem());
				}
				return ret;
			}

			// Example: with expectedCount 2 and an expression that yields 5 items, the loop
			// returns after the second item; with 1 item it returns that one item.
			int count = 0;
			while (sequence.moveToNextItem())
			{
				count++;
				ret.addItem(sequence.getCurrentItem());
				if (count >= expectedCount)
				{
					return ret;
				}
			}
			return ret;
		}
		catch (system.qizx.api.CompilationException ce)
		{
			// The failing parameter is written both to standard output and to LogWatch, and the
			// compiler's messages are printed one by one.
			System.out.println(_name + " expr: " + _value);
			LogWatch.error("parameter: " + this._name + ", expr: " + this._value);					  
			Message[] msgs = ce.getMessages();
			if (msgs != null)
			{
				for (Message msg : msgs)
					System.out.println(msg);
			}
			ce.printStackTrace();
			
		}
		catch (Exception e)
		{
			System.out.println(_name + " expr: " + _value);
			LogWatch.error("parameter: " + this._name + ", expr: " + this._value);					  
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Uses parseQName, not toQName, to resolve the type text such as "c:date"; an empty text
	 * returns QName.Empty without caching it.
	 */
	public QName getDataType()
	{
		if (dataType == null)
		{
			String value = getDataTypeAsString();
			if (StringUtils.isEmpty(value))
				return QName.Empty;

			dataType = parseQName(value.trim());						
		}
		return dataType;			
	}
	
	/**
	 * Example: "c:foo" takes c's namespace from this element's in-scope prefixes and keeps the
	 * prefix; a text with no colon gets no namespace; a prefix that cannot be resolved gets the
	 * empty namespace.
	 */
	protected QName toQName(String text)
	{
		if (StringUtils.isEmpty(text))
			return null;
		
		int loc = text.indexOf(":");
		if ( loc == -1)
			return XQName.get("", text, "");
		
		String prefix = text.substring(0, loc);
		String localName = text.substring(loc + 1);
		String namespaceURI = this.getNamespaceOfPrefix(prefix);
		if (namespaceURI == null)
			namespaceURI = "";
		return XQName.get(namespaceURI, localName, prefix);
		
	}
}
