/*
 * Root template element. compile finds the t:config child, compiles the children through the
 * superclass and requires a config. Data source and Redis source lookups delegate to that config.
 * Result set lookup searches every config child, and getOutputs collects output children in
 * document order.
 */
package net.obsavex.idata.xml;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;

/**
 * 模板元素
 * 
 */
public class XmtTemplate extends XmtElement {

	private static final long serialVersionUID = 1L;
	private boolean compiled;
	private XmtConfig config;

	public XmtTemplate(String prefix, String localName, String namespaceURI,
			XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	@Override
	/*internal*/void compile(QueryContext ctx) throws Exception {
		// compiled is set only after a config has been found, so a compile that threw can be run
		// again.
		if (compiled)
			return;
		// 1.scan config
		for (XdmNode node = this.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			// If several config children exist, the last one is kept.
			if (node instanceof XmtConfig) // t:config元素
			{
				this.config = (XmtConfig) node;
			}
		}
		super.compile(ctx);
		if (this.config == null) {
			throw new XmtException("必须定义一个t:config");
		}
		this.compiled = true;
	}

	/*internal*/ XmtConfig getConfig() {
		return this.config;
	}

	/**
	 * 根据数据源名字得到数据源
	 * 
	 * @param dataSourceName
	 */
	public XmtDataSource getDataSource(String dataSourceName) {
		// Before a successful compile, config is null and this call throws NullPointerException.
		return config.getDataSource(dataSourceName);
	}
	/**
	 * 获取redis数据源
	 * @param redisName
	 */
	public XmtRedisSource getRedisSource(String redisName) {
		return config.getRedisSource(redisName);
	}
	
	public XmtResultSet getResultSet(String resultSetName) {
		// Unlike getDataSource, this scans the children directly and works before compile. The
		// first config that knows the name wins, and null means none does.
		for (XdmNode node = this.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node instanceof XmtConfig) // t:config元素
			{
				XmtConfig config = (XmtConfig) node;
				XmtResultSet rs = config.getResultSet(resultSetName);
				if (rs != null)
					return rs;
			}
		}
		return null;
	}

	public List<XmtOutput> getOutputs() {
		// A new list is built on each call, so changes to it do not affect the template.
		List<XmtOutput> outputs = new ArrayList<XmtOutput>();
		for (XdmNode node = this.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node instanceof XmtOutput) {
				XmtOutput o = (XmtOutput) node;
				outputs.add(o);
			}
		}
		return outputs;
	}
}
