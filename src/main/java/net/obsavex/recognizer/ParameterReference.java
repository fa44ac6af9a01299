/*
 * Resolves a parameter's value from another named parameter before falling back to evaluating its
 * own value expression. evaluateWithContext first looks up parameterRef in the VariationContext,
 * where a value found under a date data type is normalised: a date-typed value is kept and
 * eight-character text is rebuilt as an xs:date. If the reference yields nothing, the value text
 * is handled as in ExpressionParameter, either parsed as an XML Schema literal or compiled and
 * evaluated with variables bound from the recognition result. Names are resolved to QNames through
 * this element's prefixes and cached.
 */
package net.obsavex.recognizer;

import java.util.ArrayList;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.conformance.SimpleNamespaceContext;
import net.obsavex.xbrl.core.extensions.XQueryExtensions;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.ItemType;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTime;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItem;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleFloat;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleQName;
import system.qizx.xquery.dt.SingleString;

/**
 * 参数值引用另一个参数（parameterRef 属性），引用不到值时按值表达式计算。
 * 有些值需要转换，如 8 位日期文本转换成 xs:date
 *
 */
class ParameterReference extends ExpressionParameter
{
	QName parameterRefName;
	String parameterRefText;
	/**
	 * Shared empty array for callers that need a typed, zero-length result.
	 */
	static final ParameterReference[] EMPTY_ARRAY = new ParameterReference[0];
	
	ParameterReference()
	{
		_datatype = "xpath";			
	}
	
	@Override
	protected void setAttribute(String namespaceURI, String prefix, String localName, String value)
	{
		// Unlike the base class, dataType is stored directly in _datatype, which convertDate
		// checks against "xpath".
		if ("expectedCount".equals(localName))
			this.expectedCount = Int32.parse(value, 1);
		else if ("parameterRef".equals(localName))
			parameterRefText = value;
		else if ("dataType".equals(localName))
			_datatype = value;
		else
			super.setAttribute(namespaceURI, prefix, localName, value);
	}
	
	@Deprecated
	@Override
	public QName getParameterName()
	{	
		return resolveName();
	}
	
	/**
	 * Returns null when no parameterRef was given; otherwise it resolves the reference once and
	 * caches the result.
	 */
	public QName resolveParameterRef()
	{
		if (parameterRefName == null && !StringUtils.isEmpty(parameterRefText))
		{
			this.parameterRefName = this.toQName(parameterRefText.trim());
		}
		return parameterRefName;
	}
	
	/**
	 * An empty name returns QName.Empty and is not cached.
	 */
	public QName resolveName()
	{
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
	 * 根据类型把对象在转换成集合，单项目放入集合中 */
	private ItemSequence toSequence(Item item)
	{
		if (item instanceof ItemSequence)
			return (ItemSequence)item;
		
		if (item != null)
		{
			ResultSequence sequence = new ResultSequence();
			sequence.addItem(item);
			return sequence;
		}
		return new ResultSequence();
	}

 /**
  * For a sequence, returns true if any one item's type is itemType or one of its subtypes; items
  * whose type is not an XQItemType are skipped.
  */
 private boolean matchesType(Item value, XQItemType itemType)
	{
		try
		{
			if (value instanceof ItemSequence)
			{
				ItemSequence seq = (ItemSequence)value;
				try
				{
					while (seq.moveToNextItem())
					{
						ItemType type = seq.getCurrentItem().getType();
						if (type instanceof XQItemType)
						{
							XQItemType current = (XQItemType)type;	
							if (current == itemType || current.isSubTypeOf(itemType))
							{
								return true;
							}
						}
					}
					return false;
				}
				finally
				{
					// Rewinds the cursor so whoever reads the sequence next starts again from its
					// first item.
					seq.moveTo(0L);
				}
			}
			if (!(value instanceof XQItem))
				return false;
			
			XQItem current = (XQItem)value;	
			XQItemType type = current.getItemType();
			if (type == itemType || type.isSubTypeOf(itemType))
			{
				return true;
			}
			return false;		
		}
		catch (Exception e)
		{
			// Any failure while checking counts as no match.
			e.printStackTrace();
			return false;
		}		
	}

	/** 
	 * 数据类型为 date 时，把 8 位日期文本转换成 xs:date 序列，其他情况原样返回。
	 * @param value 引用到的值
	 * @return 转换后的值
	 */
	private Item convertDate(Item value)
	{
		if (value == null)
			return null;
		
		// Only a declared data type other than "xpath" triggers conversion; the type's namespace
		// is not checked, only its local name "date".
		if (!"xpath".equals(_datatype) && !StringUtils.isEmpty(_datatype))
		{
			try
			{
				QName dataType = this.getDataType();
				if (dataType != null && !dataType.isEmpty())
				{
					if ("date".equals(dataType.getLocalPart()))
					{
						if (this.matchesType(value, XQItemType.DATE))
						{
							return toSequence(value);
						}
						
						//需要将8位的时间转换成标准的
						String dateText = value.getString();
						
						// Text of any other length is returned unchanged, for example text already
						// in YYYY-MM-DD form.
						if (dateText.length() != 8)
						{
							return value;
						}

						// Eight characters YYYYMMDD are split 4/2/2 and rejoined as YYYY-MM-DD
						// before parsing; if parsing fails, the catch below leaves the original
						// value to be returned.
						Date date = Date.parseDate(dateText.substring(0, 4) + "-" + dateText.substring(4,6) + "-" + dateText.substring(6));
						value = toSequence(new SingleMoment(date, XQItemType.DATE));
					}
				}
			}
			catch (Exception e)
			{
				LogWatch.error("out: " + this._name + ", expr: " + value);					  
				e.printStackTrace();
			}
		}
		return value;
	}
	
	
	/**
	 * The reference wins whenever it yields a value; the value expression is used only when there
	 * is no reference or the context holds nothing under that name.
	 */
	ItemSequence evaluateWithContext(RecognitionResult result, VariationContext context) 
	{		
		QName refName = this.resolveParameterRef();
		if (refName != null && !refName.isEmpty())
		{
			Item value = context.lookupItem(refName);
			value = convertDate(value);
			if (value != null)
			{
				if (value instanceof ItemSequence)
					return (ItemSequence)value;
				
				ResultSequence seq = new ResultSequence();
				seq.addItem(value);
				return seq;
			}
		}
		
		String expr = this.getValueExpression();
		// A missing value expression is reported on standard output and gives null, not an empty
		// sequence.
		if (expr == null)
		{
			System.out.println("output no value: " + getName());
			return null;
		}
		try
		{
			QName dataType = this.getDataType();
			if (dataType != null && !dataType.isEmpty())
			{
				// Same literal parsing as ExpressionParameter.evaluate; an XML Schema type not
				// listed here falls through to expression evaluation.
				if (dataType.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
				{
					ResultSequence seq = new ResultSequence();
					String localPart = dataType.getLocalPart();
					if (localPart.equals("string"))
					{
						seq.addItem(new SingleString(expr));
						return seq;
					}
					if ("date".equals(localPart))
					{
						seq.addItem(new SingleMoment(Date.parseDate(expr), XQItemType.DATE));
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
			
			// Variables are bound from the RecognitionResult, not from the VariationContext used
			// for the reference.
			SimpleNamespaceContext nc = new SimpleNamespaceContext(this, result.getInstance());  
			Expression expression = result.getSession().compileExpression(expr, nc);
			expression.setCurrentItem(result.getInstance());
			ArrayList<QName> variables = XQueryExtensions.GetVariables(expression);
			if (variables != null && variables.size() > 0)
			{
				for (QName name : variables)
				{
					Item value = result.findItem(name);
					if (value != null)
					{
						if (value instanceof ItemSequence)
							expression.bindVariable(name, (ItemSequence)value);
						else
							expression.bindVariable(name, value);
					}					
				}
			}
			ItemSequence sequence = expression.evaluate();
			ResultSequence ret = new ResultSequence();
			// expectedCount below 1 keeps every item; otherwise at most expectedCount items are
			// kept.
			if (this.expectedCount < 1)
			{
				while (sequence.moveToNextItem())
				{
					ret.addItem(sequence.getCurrentItem());
				}
				return ret;
			}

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
		catch (Exception e)
		{
			// Compile, evaluation and literal parse failures all end here and return null.
			LogWatch.error("parameter: " + this._name + ", expr: " + this._value);					  
			e.printStackTrace();
		}
		return null;		
	}
	
}
