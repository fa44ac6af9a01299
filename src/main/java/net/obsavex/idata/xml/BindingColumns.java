/*
 * Resolves, once per instance, which query result each binding column reads from by setting each
 * column's label; MemRowSet calls bindColumns when isParsed is false and filters only when a
 * single column is bound.
 */
package net.obsavex.idata.xml;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class BindingColumns
{ 
    private BindingColumn[] columns;
    private boolean parsed;
    
    BindingColumns(BindingColumn[] columns)
    {
        this.columns = columns;
    }
    
    BindingColumn getColumn(int i)
    {
        return columns[i];
    }
    
    public boolean isParsed()
    {
        return parsed;
    }

    public void setParsed(boolean parsed)
    {
        this.parsed = parsed;
    }

    public boolean isSingle()
    {
        return columns.length == 1;
    }

    void bindColumns(QueryContext qct, XmtResultSet rs)
            throws SQLException, XmtException
    {
        String queryResultRef = rs.getXmtQuery().getQueryResultRef();
        // StringUtils.split treats adjacent '|' separators as one, so 'a||b' gives two refs.
        String[] refs = StringUtils.split(queryResultRef, "|");
        for (BindingColumn col : columns)
        {
            if (refs.length == 1) // 单一的直接配置。
            {
                col.setLabel(queryResultRef);
            } else
            {
                // 多个，则按列名适配。
                boolean match = false;
                for (String ref : refs)
                {
                    // Each ref whose result holds the column overwrites the label, so the last
                    // matching ref wins.
                    if (qct.findColumnIndex(ref, col.getValue()) != -1)
                    {
                        col.setLabel(ref);
                        match = true;
                    }
                }
                if (!match)
                {
                    throw new XmtException("绑定字段未找到：" + col.getValue()
                            + " 结果集：" + rs.getResultName());
                }
            }
        }
        // Reached only when every column found a ref; a bind that throws stays unparsed and is
        // tried again on the next call.
        parsed = true;
    }
}
