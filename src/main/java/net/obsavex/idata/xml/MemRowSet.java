/*
 * Holds a JDBC result set in memory as DynaBean rows through RowSetDynaClass and adds three things
 * on top: an active row chosen by index, lists of row indexes for one bound column cached per
 * parameter value, and an XQuery sequence of sql:row elements built once. The row count is fixed
 * at construction. Neither cache is ever cleared, so both reflect the rows as they were when first
 * built.
 */
package net.obsavex.idata.xml;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.CorePushBuilder;
import system.qizx.xdm.IQName;
import system.qizx.xquery.XQValue;
import system.qizx.xquery.dt.ArraySequence;
import system.xml.schema.XmlTypeCode;

public class MemRowSet extends RowSetDynaClass
{ 
    private static final long serialVersionUID = 1L;
    /**
     * Field initializers run after the super constructor, so this counts the rows it has already
     * copied from the result set.
     */
    private final int size = super.getRows().size();
    private DynaBean activeRow;
    public DynaBean getActiveRow()
    {
        return activeRow;
    }

    public void setActiveRowIndex(int index)
    {
        // Any index outside 0 to size-1 clears the active row instead of throwing.
        if (index > -1 && index < size)
            activeRow = getRows().get(index);
        else
            activeRow = null;
    }
    
    
    

    public void setActiveRow(DynaBean activeRow)
    {
        this.activeRow = activeRow;
    }

    public MemRowSet(ResultSet resultSet, boolean lowerCase)
            throws SQLException
    {
        super(resultSet, lowerCase);
    }

    public MemRowSet(ResultSet rs) throws SQLException
    {
        super(rs);
    }
    
    public int size(){
        return size;
    }
    
    /**
     * Maps each parameter value to the indexes of matching rows; a null value is keyed by the
     * nullKey sentinel.
     */
    private Map<Object, List<Integer>> groupedValue;
    private static final Object nullKey = new Object();
    
    /**
     * 过滤列，仅适用于单列过滤。
     * @param qct 查询上下文，目的是为了提供过滤参数（来自output条件）。
     * @param rs 建立结果表绑定。
     */
    public List<Integer> filterColumns(QueryContext qct, XmtResultSet rs) throws SQLException, XmtException{ 
        BindingColumns bindings = rs.getParsedBindingColumns();
        // Labels are resolved on first use and reused afterwards.
        if (!bindings.isParsed())
            bindings.bindColumns(qct, rs);
        if (groupedValue == null)
            groupedValue = new HashMap<Object, List<Integer>>();
        if (bindings.isSingle()){
            BindingColumn bindColumn = bindings.getColumn(0);
            String columnName = bindColumn.getValue();
            Object paramValue = qct.getColumnParamValue(bindColumn.getLabel(), bindColumn.getValue());
            Object itemKey = paramValue == null ? nullKey : paramValue;
            List<Integer> match = groupedValue.get(itemKey);
            // A value seen before returns the same list instance without rescanning.
            if (match != null){ 
                return match;
            }
            match = new ArrayList<Integer>();
            // Stored before filling, so an empty list is also cached for values with no matching
            // row.
            groupedValue.put(itemKey, match);
            for (int i = 0; i < size; ++i){
                DynaBean row = this.rows.get(i);
                // When lowerCase is set the property names are lower case, so the configured
                // column name is lowered to match.
                Object rowValue = row.get(lowerCase ? columnName.toLowerCase() : columnName);
                // A null cell matches only a null parameter; otherwise the cell matches by equals
                // or by its text, e.g. an Integer 5 matches parameter "5".
                if (rowValue == null){
                    if (paramValue == null)
                        match.add(i);
                }else if (rowValue.equals(paramValue) || rowValue.toString().equals(paramValue)){
                    match.add(i);
                }
            }
            return match;
        } 
        // Bindings with several columns are not filtered here and yield null.
        return null;
    }
    
    public static String SQL_NS = "http://xquery.javax/module/sql";
    static QName ROW = IQName.get(SQL_NS, "row"); 
    private XQValue cachedValue;
    @SuppressWarnings("unchecked")
    public XQValue getXdmModel() throws DataModelException{
        if (cachedValue == null){
            // Each column's element name is built once from its property name and reused for every
            // row.
            QName[] columns = new QName[this.getDynaProperties().length];
            CorePushBuilder xbuilder = new CorePushBuilder(null);
            int ix = -1;
            for (DynaProperty col : this.getDynaProperties()){
                QName cname = IQName.get(col.getName()); 
                columns[++ix] = cname;
                // String, Date, BigDecimal, Double and Float columns get a matching schema type;
                // other column types register none.
                if (col.getType() == String.class){
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.String, "sql");
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.String, "");
                }else if (col.getType() == Date.class){
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Date, "sql");
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Date, ""); 
                }else if (col.getType() == BigDecimal.class){
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Decimal, "sql");
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Decimal, "");
                }else if (col.getType() == Double.class){
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Double, "sql");
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Double, "");
                }else if (col.getType() == Float.class){
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Float, "sql");
                    xbuilder.addSchemaInfo(cname, XmlTypeCode.Float, "");
                }
            }
            List<Node> rowValues = new ArrayList<Node>();
            for (DynaBean row: this.rows){ 
                // The builder is reset for each row, and harvest returns that row as its own node.
                xbuilder.reset();
                xbuilder.putElementStart(ROW);   
                ix = -1;
                for (DynaProperty col : this.getDynaProperties()){
                    QName cname = columns[++ix];
                    xbuilder.putElementStart(cname); 
                    Object v = row.get(col.getName());
                    // Null cells yield an empty element; other values are written as their
                    // toString text.
                    if (v != null)
                        xbuilder.putAtomText(v.toString());
                    xbuilder.putElementEnd(cname);
                }
                xbuilder.putElementEnd(ROW); 
                rowValues.add(xbuilder.harvest());
            } 
            cachedValue = new ArraySequence(rowValues.toArray(new Node[rowValues.size()]), rowValues.size()); 
        } 
        return cachedValue;
    }
}
