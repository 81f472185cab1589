/*
 * Tests MongoDBUtil against an in-memory MongoStub server bound once for the class on
 * MongoDBUtil.MONGO_PORT, so that MongoDBUtil's static calls reach it. The server lives across all
 * tests, so each test writes to its own collection to keep counts and orders independent. The
 * insert helper stores documents with an int n and a boolean even. The values helper pulls n out
 * of results so that expected orders can be compared as plain lists.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.torvador.cms.utils.MongoDBUtil;
import com.torvador.cms.utils.Page;
import de.bwaldvogel.mongo.MongoServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MongoDBUtilTest {
	private static MongoServer server;

	@BeforeClass
	public static void start() {
		server = MongoStub.start(MongoDBUtil.MONGO_PORT);
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	private static void insert(String collectionName, int... values) {
		for (int value : values) {
			// Storing even as a boolean gives the tests something to filter and group on; for
			// example 3 gives {n:3, even:false}.
			MongoDBUtil.insertDocument(collectionName, new BasicDBObject("n", value).append("even", value % 2 == 0));
		}
	}

	private static List<Object> values(List<DBObject> documents) {
		List<Object> values = new ArrayList<Object>();
		for (DBObject document : documents) {
			values.add(document.get("n"));
		}
		return values;
	}

	@Test
	public void getMongoClient() throws Exception {
		Field client = MongoDBUtil.class.getDeclaredField("mongoClient");
		client.setAccessible(true);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		for (int round = 0; round < 20; round++) {
			// The field is static, so the target object is null; clearing it makes each round
			// start with no client.
			client.set(null, null);
			// The latch holds all eight tasks until countDown so that their first getMongoClient
			// calls overlap as closely as possible; twenty rounds give repeated chances for a
			// race.
			CountDownLatch start = new CountDownLatch(1);
			List<Future<MongoClient>> clients = new ArrayList<Future<MongoClient>>();
			for (int i = 0; i < 8; i++) {
				clients.add(threads.submit(() -> {
					start.await();
					return MongoDBUtil.getMongoClient();
				}));
			}
			start.countDown();
			for (Future<MongoClient> each : clients) {
				// Every thread must have got the very same instance as a later call, so concurrent
				// first calls may produce only one client.
				assertSame(MongoDBUtil.getMongoClient(), each.get());
			}
		}
		threads.shutdown();
	}

	@Test
	public void selectByPage() {
		// Sorted by n the data is 1,2,3,4,5; page 2 of size 2 returning 3,4 shows that pages count
		// from 1, while total still counts all five matches.
		insert("page", 3, 1, 5, 2, 4);
		Page page = MongoDBUtil.selectByPage("page", new BasicDBObject(), new BasicDBObject("n", 1), 2, 2);
		assertEquals(5, page.getTotal());
		assertEquals(Arrays.<Object>asList(3, 4), values(page.getContent()));
		// Here {n:1} acts as a field projection, as the missing even field shows; only n=2 and n=4
		// match, and n=2 comes first in insertion order.
		page = MongoDBUtil.selectByPage("page", new BasicDBObject("even", true), new BasicDBObject("n", 1), null, 1, 10);
		assertEquals(2, page.getTotal());
		assertEquals(2, page.getContent().get(0).get("n"));
		assertFalse(page.getContent().get(0).containsField("even"));
		// Page 3 of size 2 over five documents holds only the fifth.
		assertEquals(1, MongoDBUtil.selectByPage("page", new BasicDBObject(), 3, 2).getContent().size());
	}

	@Test
	public void selectDocument() {
		insert("query", 3, 1, 2);
		// A null query matches every document; the sort orders them by n.
		assertEquals(Arrays.<Object>asList(1, 2, 3), values(MongoDBUtil.selectDocument("query", null, new BasicDBObject("n", 1))));
		assertEquals(Arrays.<Object>asList(3, 2), values(MongoDBUtil.selectDocument("query", null, new BasicDBObject("n", -1), 2)));
		// A limit of 0 returns all three documents, so zero means no limit.
		assertEquals(3, MongoDBUtil.selectDocument("query", null, new BasicDBObject("n", -1), 0).size());
		assertEquals(2, MongoDBUtil.selectDocument("query", null, 2).size());
		assertEquals(Arrays.<Object>asList(2), values(MongoDBUtil.selectDocument("query", new BasicDBObject("n", 2))));
		// A projection of {even:1} brings back only even; n=1 is odd, so it is false.
		DBObject projected = MongoDBUtil.selectDocument("query", new BasicDBObject("n", 1), new BasicDBObject("even", 1), null).get(0);
		assertFalse(projected.containsField("n"));
		assertEquals(false, projected.get("even"));
		assertEquals(3, MongoDBUtil.selectAll("query").size());
		assertNotNull(MongoDBUtil.findOne("query").get("n"));
		assertTrue(MongoDBUtil.isDocumentExsit("query", new BasicDBObject("n", 3)));
		assertFalse(MongoDBUtil.isDocumentExsit("query", new BasicDBObject("n", 4)));
	}

	@Test
	public void insertDocument() {
		assertNotNull(MongoDBUtil.insertDocument("insert", new BasicDBObject("n", 1)));
		// Inserting a document equal to a stored one gives null, and the list below shows it was
		// not stored a second time.
		assertNull(MongoDBUtil.insertDocument("insert", new BasicDBObject("n", 1)));
		MongoDBUtil.insertDocument("insert", Arrays.<DBObject>asList(new BasicDBObject("n", 2), new BasicDBObject("n", 3)));
		assertEquals(Arrays.<Object>asList(1, 2, 3), values(MongoDBUtil.selectDocument("insert", null, new BasicDBObject("n", 1))));
	}

	@Test
	public void updateDocument() {
		insert("update", 1, 2, 3);
		// A plain update replaces the whole document, so n=10 loses its even field.
		assertTrue(MongoDBUtil.updateDocument("update", new BasicDBObject("n", 1), new BasicDBObject("n", 10)));
		assertFalse(MongoDBUtil.selectDocument("update", new BasicDBObject("n", 10)).get(0).containsField("even"));
		assertFalse(MongoDBUtil.updateDocument("update", new BasicDBObject("n", 99), new BasicDBObject("n", 100)));
		// The atomic update keeps the other fields, so n=20 still has even set to true.
		assertTrue(MongoDBUtil.atomicUpdateDocument("update", new BasicDBObject("n", 2), new BasicDBObject("n", 20)));
		assertEquals(true, MongoDBUtil.selectDocument("update", new BasicDBObject("n", 20)).get(0).get("even"));
		// No n=4 document exists, so the upsert flag (the first boolean) must create one; the next
		// line checks that it does.
		assertTrue(MongoDBUtil.atomicUpdateDocument("update", new BasicDBObject("n", 4), new BasicDBObject("even", true), true, false));
		assertTrue(MongoDBUtil.isDocumentExsit("update", new BasicDBObject("n", 4)));
		// The multi flag updates every match: n=20 and the upserted n=4 are even, n=10 no longer
		// has the field and n=3 is odd, so exactly two get the tag.
		assertTrue(MongoDBUtil.atomicUpdateDocument("update", new BasicDBObject("even", true), new BasicDBObject("tag", "x"), false, true));
		assertEquals(2, MongoDBUtil.count("update", new BasicDBObject("tag", "x")));
	}

	@Test
	public void deleteDocument() {
		insert("delete", 1, 2);
		assertTrue(MongoDBUtil.deleteDocument("delete", new BasicDBObject("n", 1)));
		// Deleting again matches nothing and returns false.
		assertFalse(MongoDBUtil.deleteDocument("delete", new BasicDBObject("n", 1)));
		assertEquals(Arrays.<Object>asList(2), values(MongoDBUtil.selectAll("delete")));
	}

	@Test
	public void countAndDistinct() {
		insert("distinct", 1, 2, 3, 4);
		assertEquals(2, MongoDBUtil.count("distinct", new BasicDBObject("even", true)));
		// Both sides are turned into sets because the test does not check the order of distinct
		// values.
		assertEquals(new HashSet<Object>(Arrays.asList(true, false)), new HashSet<Object>(MongoDBUtil.distinct("distinct", "even")));
		assertEquals(Arrays.<Object>asList(true), MongoDBUtil.distinct("distinct", "even", new BasicDBObject("n", 2)));
	}

	@Test
	public void group() {
		insert("group", 1, 2, 3, 4, 5);
		// cond keeps n from 2 to 5; the even group gets 2 and 4 (count 2, sum 6, avg 3) and the
		// odd group 3 and 5 (sum 8, avg 4), with finalize adding avg.
		List<?> groups = (List<?>) MongoDBUtil.group("group", new BasicDBObject("even", 1),
				new BasicDBObject("n", new BasicDBObject("$gt", 1)), new BasicDBObject("count", 0).append("sum", 0),
				"function(doc, out) { out.count++; out.sum += doc.n; }", "function(out) { out.avg = out.sum / out.count; }");
		assertEquals(2, groups.size());
		// Groups come back in the order their first document is met, and n=2 is even, so the even
		// group is first.
		DBObject even = (DBObject) groups.get(0);
		DBObject odd = (DBObject) groups.get(1);
		assertEquals(true, even.get("even"));
		// JavaScript arithmetic may give an int or a double, so values are read through Number.
		assertEquals(3.0, ((Number) even.get("avg")).doubleValue(), 0);
		assertEquals(8.0, ((Number) odd.get("sum")).doubleValue(), 0);
		assertEquals(4.0, ((Number) odd.get("avg")).doubleValue(), 0);
	}

	@Test
	public void main() {
		// System.out is swapped for a buffer so main's printing can be read, and restored in
		// finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			MongoDBUtil.main(null);
			// main runs twice, so a count of 1 below shows that the second run adds no second
			// matching document.
			MongoDBUtil.main(null);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so the check does not depend on the platform's separator.
		String[] lines = printed.toString().split("\\R");
		assertEquals("true", lines[0]);
		assertTrue(lines[1].contains("\"aaa\": \"sadasd\""));
		// The fourth line, printed by the second run, must show the same document as the second
		// line.
		assertEquals(lines[1], lines[3]);
		assertEquals(1, MongoDBUtil.count("xftest", new BasicDBObject("aaa", "sadasd")));
	}
}
