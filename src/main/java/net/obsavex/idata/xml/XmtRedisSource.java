/*
 * Exposes a Redis connection element's name, host, password and port, reading the attributes
 * afresh on each call. Name and port fall back to defaults, and compile only checks that hostName
 * is set.
 */
package net.obsavex.idata.xml;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;

/**
 * redisSource元素
 *
 */
public class XmtRedisSource extends XmtElement {
	private static final long serialVersionUID = 1L;

	public XmtRedisSource(String prefix, String localName,
			String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	public String getRedisSourceName() {
		String redisName = getAttributeValue("name");
		// An absent or empty name becomes "redis", the same default XmtRedisIterator uses for its
		// redisSource.
		if (StringUtils.isEmpty(redisName))
			redisName = "redis";
		return redisName;
	}
	
	/**
	 * Redis服务器的主机名
	 */
	public String getHostName() {
		return getAttributeValue("hostName");
	}
	/**
	 * Redis服务器的登录密码
	 */
	public String getPassword() {
		return getAttributeValue("password");
	}
	/**
	 * Redis服务器的端口号，默认6379
	 */
	public int getPort() {
		return Int32.parse(getAttributeValue("port"), 6379);
	}

	@Override
	/*internal*/void compile(QueryContext ctx) throws XmtException {
		if (StringUtils.isEmpty(this.getHostName()))
			throw new XmtException("必须配置Redis服务器的hostName"); 
	}	
}
