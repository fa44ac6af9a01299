/*
 * Tests DB2XmlBuilder's redisIterator element against a real redis-server that the class starts on
 * a free local port, together with an in-memory H2 table of ids. Setup fills two Redis lists and
 * reads the XML template once. Each test edits a copy of that template with String.replace, and
 * build runs it and returns the written items. build also checks how many LRANGE commands the run
 * sent and waits until the builder's Redis client has disconnected.
 */
package net.obsavex.idata.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

/** Needs Debian's redis-server on the PATH: it starts its own server on 127.0.0.1. */
public class RedisIteratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Process server;
    private static Jedis jedis;
    private static int port;
    private static Connection db;
    private static String template;

    @BeforeClass
    public static void startRedis() throws Exception {
        // Port 0 makes the OS pick a free port. The socket is closed before redis-server binds
        // that port, so the number is only borrowed.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // An empty --save and appendonly no keep the server from writing snapshot or log files.
        // Its output is discarded so it cannot fill a pipe.
        server = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "",
                "--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        jedis = new Jedis("127.0.0.1", port);
        // Waits for the server to answer a ping. It makes up to 51 attempts 100 ms apart, building
        // a new client before each retry, and rethrows the last error after that.
        for (int i = 0;; i++) {
            try {
                jedis.ping();
                break;
            } catch (RuntimeException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
                jedis = new Jedis("127.0.0.1", port);
            }
        }
        // The list order matters: batches of three give (7 3 9) (1 5 2) (8), which the first
        // assertion expects.
        jedis.rpush("ids", "7", "3", "9", "1", "5", "2", "8");
        jedis.rpush("drop", "3");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, not only while
        // this connection is open.
        db = DriverManager.getConnection("jdbc:h2:mem:b2;DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement st = db.createStatement()) {
            // Ids 1 to 12, so every id in the Redis lists has a row.
            st.execute("create table item(id int) as select x from system_range(1, 12)");
        }
        template = new String(Files.readAllBytes(new File(RedisIteratorTest.class.getResource("/xml/b2-template.xml")
                .toURI()).toPath()), StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void stopRedis() throws Exception {
        if (db != null) {
            db.close();
        }
        if (server != null) {
            // waitFor after destroy makes sure the server process has ended before the class
            // finishes.
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * build's second argument is the expected LRANGE count. Here it is 3, one for each batch of
     * the seven ids.
     */
    @Test
    public void runsTheQueryOncePerBatchOfTheRedisList() throws Exception {
        // batches (7 3 9) (1 5 2) (8), each query ordered by id; the list bound under its mixed-case paramName
        assertEquals("<items><item>3</item><item>7</item><item>9</item><item>1</item><item>2</item><item>5</item>"
                + "<item>8</item></items>", build(template, 3));
        // positions 1..3 (3 9 1) in one batch, less the ids of the non-primary list, loaded whole
        String range = template.replace("paramName=\"batchIds\"/>", "startIndex=\"$from\" endIndex=\"3\" paramName=\"batchIds\"/>"
                + "<t:redisIterator redisKey=\"drop\" primary=\"false\" paramName=\"dropIds\"/>")
                .replace("order by", "and id not in (:dropIds?) order by");
        // From index 1 to 3 the list holds 3 9 1. The drop list removes 3, and the query orders
        // what is left as 1 9. That takes two LRANGE calls: one for the range and one for the
        // whole drop list.
        assertEquals("<items><item>1</item><item>9</item></items>", build(range, 2));
        // a single-row set with a list of its own before the looped set: its list is released after the element
        String pair = template.replace("<t:resultSet name=\"item\">", "<t:resultSet name=\"one\" rowCount=\"single\">"
                + "<t:redisIterator redisKey=\"drop\" paramName=\"dropIds\"/><t:query>select id from item where id in (:dropIds?)"
                + "</t:query></t:resultSet><t:resultSet name=\"item\">").replace("\"item\">$item.id</item>", "\"one|item\">$item.id</item><left>$dropIds</left>");
        // Four LRANGE calls: one for the drop list of the single-row set and three for the item
        // batches. The empty left element shows that dropIds no longer has a value after that set.
        assertEquals("<items><item>3</item><item>7</item><item>9</item><item>1</item><item>2</item><item>5</item>"
                + "<item>8</item><left></left></items>", build(pair, 4));
    }

    @Test
    public void reportsIteratorErrors() throws Exception {
        String second = "<t:redisIterator redisKey=\"k\" paramName=\"p\" primary=\"";
        // Adds a second iterator to the same query, which gives the message for more than one
        // iterator on item.
        assertEquals("一个查询只能有一个注redisIterator: item", DB2XmlBuilderTest.failure(template.replace("<t:query>", second + "1\"/><t:query>")));
        // Both iterators are marked primary="false", so the query has none, and the builder
        // reports the missing one.
        assertEquals("一个查询必须设置一个注redisIterator: item",
                DB2XmlBuilderTest.failure(template.replace("\"batchIds\"/>", "\"batchIds\" primary=\"false\"/>" + second + "false\"/>")));
        assertEquals("redisIterator/@paramName必须设置", DB2XmlBuilderTest.failure(template.replace("paramName=\"batchIds\"", "")));
        assertEquals("redisIterator/@redisKey 不能为空", DB2XmlBuilderTest.failure(template.replace("redisKey=\"$key\"", "")));
        assertEquals("必须配置Redis服务器的hostName", DB2XmlBuilderTest.failure(template.replace("hostName=\"127.0.0.1\"", "")));
        // an unknown source whose list key comes from a parameter that is not given
        assertEquals("未找到redisSource:hubb", DB2XmlBuilderTest.failure(template.replace("redisKey=", "redisSource=\"hubb\" redisKey=")
                .replace("$dir", tmp.getRoot().getPath())));
    }

    private String build(String text, int lrangeCalls) throws Exception {
        // Resets the server's command statistics so the LRANGE count below covers only this build.
        jedis.configResetStat();
        DB2XmlBuilder builder = new DB2XmlBuilder();
        builder.setTemplate(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // dir is where out.xml is written; key and from fill $key and $from in the template; the
        // redis.* parameters point the builder at the test server.
        builder.addParameter("dir", tmp.getRoot().getPath());
        builder.addParameter("key", "ids");
        builder.addParameter("from", "1");
        builder.addParameter("redis.hostName", "127.0.0.1");
        builder.addParameter("redis.port", port);
        builder.build();
        // The trailing comma stops calls=3 from also matching calls=30. The info text is the
        // failure message.
        assertTrue(jedis.info("commandstats"), jedis.info("commandstats").contains("cmdstat_lrange:calls=" + lrangeCalls + ","));
        // Polls for up to 50 × 20 ms until only this test's own client is connected. The \r keeps
        // 1 from matching 10 or more.
        for (int i = 0; !jedis.info("clients").contains("connected_clients:1\r"); i++) { // the builder's client is closed
            assertTrue(jedis.info("clients"), i < 50);
            Thread.sleep(20);
        }
        String out = new String(Files.readAllBytes(new File(tmp.getRoot(), "out.xml").toPath()), StandardCharsets.UTF_8);
        // Drops everything in the output before the items element.
        return out.substring(out.indexOf("<items>"));
    }
}
