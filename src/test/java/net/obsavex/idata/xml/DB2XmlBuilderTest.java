/*
 * Tests DB2XmlBuilder, which fills an XML template from database queries. A class-wide H2
 * in-memory database is filled once with small tables. A full build is checked against an expected
 * document, along with character escaping, tab indentation, and the absence of leaked database
 * sessions or open output files. Template error messages are provoked by single text replacements
 * in the valid template, and BindingColumn cloning is checked on its own.
 */
package net.obsavex.idata.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DB2XmlBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Connection db;

    @BeforeClass
    public static void fillDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive until the JVM ends, so every
        // connection the template opens sees the same tables.
        db = DriverManager.getConnection("jdbc:h2:mem:b1;DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement st = db.createStatement()) {
            // All statements run in one execute, separated by semicolons. The company name carries
            // quotes and an ampersand to test escaping, most notes are null, and proj rows are
            // inserted out of title order.
            st.execute("create table company(id int, name varchar(40));"
                    + "insert into company values (1, 'Acme \"A&B\"'), (2, 'Other');"
                    + "create table dept(id int, name varchar(20), kind char(1));"
                    + "insert into dept values (10, 'Lab', 'R'), (20, 'Ops', 'S'), (30, 'Shop', 'S');"
                    + "create table emp(id int, dept_id int, name varchar(20), state char(1), note varchar(20));"
                    + "insert into emp values (1, 10, 'Ann', 'A', 'n1'), (2, 10, 'Bob', 'G', null),"
                    + " (3, 20, 'Cid', 'A', null), (4, 30, 'Dan', 'A', null);"
                    + "create table state(code char(1), label varchar(20));"
                    + "insert into state values ('A', 'Active'), ('G', 'Gone');"
                    + "create table proj(dept_id int, title varchar(20));"
                    + "insert into proj values (10, 'P2'), (20, 'P9'), (10, 'P1')");
        }
    }

    @AfterClass
    public static void closeDatabase() throws Exception {
        db.close();
    }

    @Test
    public void writesTheTemplateOutputFromTheDatabase() throws Exception {
        DB2XmlBuilder builder = new DB2XmlBuilder();
        builder.setTemplate(new File(getClass().getResource("/xml/b1-template.xml").toURI()).getPath());
        builder.addParameter("dir", tmp.getRoot().getPath());
        builder.addParameter("name", "out.xml");
        builder.addParameters(Collections.<String, Object>singletonMap("coId", 1));
        builder.addParameter("year", 2024);
        builder.addParameter("ids", Arrays.asList(10, 30));
        builder.addParameter("active", "A");
        builder.addParameter("gone", "G");
        // The class's own connection is counted both before and after, so an equal count means
        // build closed every connection it opened.
        int sessions = sessions();
        builder.build();

        // the template's own connection is closed, and so is the output file
        assertEquals(sessions, sessions());
        File out = new File(tmp.getRoot(), "out.xml");
        // toRealPath resolves links in the temporary path, so it can match the targets read from
        // /proc/self/fd; that folder exists only on Linux.
        assertFalse(openFiles().contains(out.toPath().toRealPath().toString()));
        byte[] written = Files.readAllBytes(out.toPath());
        String text = new String(written, StandardCharsets.UTF_8);
        // Quotes and the ampersand from the database value are written as entities.
        assertTrue(text, text.contains("<name>Acme &quot;A&amp;B&quot;</name>"));
        // Children are expected on new lines, indented with one tab per level.
        assertTrue(text, text.contains("\n\t<dept id=\"10\">\n\t\t<name>Lab</name>"));
        assertFalse(text, text.contains("<!--"));
        Element expected = parse(getClass().getResourceAsStream("/xml/b1-expected.xml"));
        // Whitespace-only text is stripped from both documents before isEqualNode compares names,
        // attributes, values and child order.
        assertTrue(text, expected.isEqualNode(parse(new ByteArrayInputStream(written))));
    }

    @Test
    public void reportsTemplateErrors() throws Exception {
        // Each case edits the valid template with one exact string replacement. If a replacement
        // misses, the build can succeed and fail() reports it.
        String t = new String(Files.readAllBytes(new File(getClass().getResource("/xml/b1-template.xml").toURI())
                .toPath()), StandardCharsets.UTF_8);
        String query = "select name from company where id = :coId";
        assertEquals("必须定义一个t:config",
                failure("<t:template xmlns:t='" + XmtDocument.XMT_NSURI + "'><t:output><r/></t:output></t:template>"));
        assertEquals("引用的记录集不存在：nope", failure(t.replace("t:resultRef=\"proj\"", "t:resultRef=\"nope\"")));
        assertEquals("引用的结果不存在：nope", failure(t.replace("resultRef=\"dept\">", "resultRef=\"nope\">")));
        assertEquals("没有设置t:query查询", failure(t.replace("<t:query>" + query + "</t:query>", "")));
        // An empty query and a whitespace-only query give two different messages.
        assertEquals("SQL长度不能为0", failure(t.replace(query, "")));
        assertEquals("t:query必须设置查询语句", failure(t.replace(query, " ")));
        assertEquals("定义输出的XML根节点超过1个:2", failure(t.replace("</report>", "</report><more/>")));
        assertEquals("字段:kind引用的enumRef不存在:none", failure(t.replace("\"kinds\"/>", "\"none\"/>")));
    }

    @Test
    public void copiesABindingColumn() throws Exception {
        BindingColumn column = new BindingColumn("dept_id");
        column.setLabel("dept");
        // The clone is expected to carry both the value and the label.
        BindingColumn copy = (BindingColumn) column.clone();
        assertEquals("dept_id", copy.getValue());
        assertEquals("dept", copy.getLabel());
    }

    private static int sessions() throws Exception {
        try (Statement st = db.createStatement();
                ResultSet rs = st.executeQuery("select count(*) from information_schema.sessions")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static String openFiles() throws IOException {
        StringBuilder targets = new StringBuilder();
        // Each entry is a symbolic link from a descriptor number to the opened path.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    targets.append(Files.readSymbolicLink(fd)).append('\n');
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
        }
        return targets.toString();
    }

    static String failure(String template) throws Exception {
        DB2XmlBuilder builder = new DB2XmlBuilder();
        // The template is read from the given text, so no file is needed.
        builder.setTemplate(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)));
        try {
            builder.build();
            fail("no XmtException");
        } catch (XmtException e) {
            // The message of the XmtException is returned for comparison, while an AssertionError
            // from fail() passes through.
            return e.getMessage();
        }
        return null;
    }

    /** The document element, without the whitespace-only text nodes of the indentation. */
    static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
        strip(root);
        return root;
    }

    private static void strip(Node n) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            // The next sibling is saved first, because a removed node no longer links to its old
            // siblings.
            next = c.getNextSibling();
            // Only text nodes that are empty after trimming are removed; other nodes are stripped
            // recursively.
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) {
                n.removeChild(c);
            } else {
                strip(c);
            }
        }
    }
}
