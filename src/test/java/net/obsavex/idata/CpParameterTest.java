/*
 * Tests the evaluation of idata parameters. The first test fills a CpEvalContext with an XBRL
 * instance loaded from a resource, variables of several shapes (a list of maps, a map, a Jackson
 * tree, a null column, a MemRowSet read from an in-memory H2 table) and an override map. It then
 * evaluates each CpExecutor child of parameters.xml against that context and checks the resulting
 * SQL parameters and variables. Further tests cover how getConnect asks the handed-in pool and how
 * JsonUtils.toPOJO converts JSON trees.
 */
package net.obsavex.idata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.obsavex.idata.utils.JsonUtils;
import net.obsavex.idata.xml.MemRowSet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmNode;

public class CpParameterTest {

	/**
	 * Builds a one-entry immutable map, used as a single record or row.
	 */
	private static Map<String, Object> row(String key, Object value) {
		return Collections.singletonMap(key, value);
	}

	@Test
	public void evaluatesParametersOverInstanceAndVariables() throws Exception {
		CpEvalContext context = new CpEvalContext();
		String path = new File(getClass().getResource("/idata/instance.xml").toURI()).getPath();
		XbrlLoader loader = new XbrlLoader();
		loader.load(path);
		// The same path string is passed to load and to getDocument.
		context.setInstance(XbrlHelper.getXbrlInstance(loader.getDocument(path)));
		context.setVariableValue("factId", "r2");
		context.setVariableValue("rows", Arrays.asList(row("name", "a"), row("name", "b"), row("name", "c")));
		context.setVariableValue("settings", row("region", "north"));
		context.setVariableValue("json", new ObjectMapper().readTree("{\"code\":\"J7\",\"lines\":[{\"n\":1},{\"n\":2}]}"));
		context.setVariableValue("contact", row("phone", null)); // a null column
		context.setVariableValue("offset", 1);
		context.setVariableValue("strict", true);
		context.setVariableValue("asOf", new java.util.Date(1704164645000L)); // 2024-01-02T03:04:05Z
		// The MemRowSet is built while the H2 connection is open, but the assertions further down
		// run after the connection is closed. Of the accounts 150, 80 and 120.5, the expected
		// bigAccounts value keeps A1 and A3 and leaves out A2.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:cpparam");
			Statement st = conn.createStatement()) {
			st.execute("create table accounts(code varchar(10), amount decimal(10,2))");
			st.execute("insert into accounts values ('A1', 150), ('A2', 80), ('A3', 120.5)");
			context.setVariableValue("accounts", new MemRowSet(st.executeQuery("select * from accounts order by code")));
		}
		Map<String, Object> overrides = new HashMap<String, Object>();
		// The override key is upper-case, yet the assertion below reads the variable as level.
		overrides.put("LEVEL", "override");
		context.setParamMap(overrides);

		CpDocument doc = new CpDocument();
		try (InputStream in = getClass().getResourceAsStream("/idata/parameters.xml")) {
			doc.load(in);
		}
		// Each direct child that is a CpExecutor is evaluated in document order against the same
		// context; other child nodes are skipped.
		for (XdmNode n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof CpExecutor)
				((CpExecutor) n).eval(context);
		}

		assertEquals("ACME", context.getSQLParamValue("company"));
		assertEquals(new BigDecimal("0.25"), context.getSQLParamValue("Rate"));
		assertEquals("2023-12-31", ((Item) context.getVariableValue("reportDate")).getString());
		assertEquals("New York", context.getSQLParamValue("city"));
		assertEquals("2023-06-30", ((Item) context.getVariableValue("closeDate")).getString());
		// Counts are expected as Long values, and assertEquals compares with equals, so an Integer
		// 2 would not match.
		assertEquals(2L, context.getSQLParamValue("REVENUECOUNT"));
		assertEquals(625.0, context.getSQLParamValue("selected"));
		assertEquals("400", context.getSQLParamValue("firstCost"));
		List<Object> firstTwo = new ArrayList<Object>();
		// This variable holds an ItemSequence, which is read with moveToNextItem and gives the
		// doubles 1000.0 and 2500.0.
		ItemSequence seq = (ItemSequence) context.getVariableValue("firstTwo");
		while (seq.moveToNextItem())
			firstTwo.add(seq.getCurrentItem().getObject());
		assertEquals(Arrays.<Object>asList(1000.0, 2500.0), firstTwo);
		assertEquals(3L, context.getSQLParamValue("rowCount"));
		assertEquals("b", context.getSQLParamValue("secondName"));
		assertEquals("north", context.getSQLParamValue("region"));
		assertEquals("north", context.getSQLParamValue("settings.region"));
		assertEquals("J7-2", context.getSQLParamValue("jsonCode"));
		assertEquals(1L, context.getSQLParamValue("phoneCount"));
		assertEquals("A1,A3", context.getSQLParamValue("bigAccounts"));
		assertEquals(2024L, context.getSQLParamValue("year"));
		assertEquals(3L, context.getSQLParamValue("hour"));
		assertEquals("override", context.getVariableValue("level"));
		// The loop above finished without an exception, and broken is expected to be null.
		assertEquals(0L, context.getSQLParamValue("unbound"));
		assertNull(context.getVariableValue("broken"));
	}

	@Test
	public void getConnectAsksTheHandedInPool() throws Exception {
		// The pool lambda records each name it is asked for and always hands back the same H2
		// connection.
		CpEvalContext context = new CpEvalContext();
		List<String> asked = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:cppool")) {
			context.setPool(name -> {
				asked.add(name);
				return conn;
			});
			assertSame(conn, context.getConnect("reports"));
			assertSame(conn, context.getConnect(null));
		}
		// A null name reaches the pool as an empty string.
		assertEquals(Arrays.asList("reports", ""), asked);
	}

	@Test
	public void jsonToPojo() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// JSON numbers are expected to come back as Integer (1), arrays as List, objects as Map
		// and text nodes as String.
		Map<?, ?> map = (Map<?, ?>) JsonUtils.toPOJO(mapper.readTree("{\"a\":1,\"b\":[\"x\"]}"));
		assertEquals(1, map.get("a"));
		assertEquals(Arrays.asList("x"), map.get("b"));
		assertEquals(Arrays.asList(Collections.singletonMap("k", "v"), 2),
			JsonUtils.toPOJO(mapper.readTree("[{\"k\":\"v\"},2]")));
		assertEquals("t", JsonUtils.toPOJO(mapper.readTree("\"t\"")));
	}
}
