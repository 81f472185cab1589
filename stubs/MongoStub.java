// Stand-in for the MongoDB server: mongo-java-server's in-memory backend, with the "group" command that it lacks, whose JavaScript runs in Nashorn.

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class MongoStub {
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend() {
			@Override
			public MemoryDatabase openOrCreateDatabase(String name) {
				return new MemoryDatabase(name, getCursorRegistry()) {
					@Override
					public Document handleCommand(Channel channel, String command, Document query,
							DatabaseResolver databaseResolver, Oplog oplog) {
						if ("group".equals(command)) {
							Document group = (Document) query.get("group");
							return group(resolveCollection((String) group.get("ns"), false), group);
						}
						return super.handleCommand(channel, command, query, databaseResolver, oplog);
					}
				};
			}
		});
		server.bind("localhost", port);
		return server;
	}

	static Document group(MongoCollection<?> collection, Document command) {
		try {
			ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
			ScriptObjectMirror reduce = function(engine, command.get("$reduce"));
			ScriptObjectMirror finalize = null != command.get("finalize") ? function(engine, command.get("finalize")) : null;
			Document cond = null != command.get("cond") ? (Document) command.get("cond") : new Document();
			Map<Document, Document> groups = new LinkedHashMap<Document, Document>();
			if (null != collection) {
				for (Document document : collection.handleQuery(cond)) {
					Document key = new Document();
					// Only the key document is read; the $keyf key function, which MongoDB's group
					// command also accepts, is ignored in this stub.
					for (String field : ((Document) command.get("key")).keySet()) {
						key.put(field, document.get(field));
					}
					Document group = groups.get(key);
					if (null == group) {
						group = key.cloneDeeply();
						group.putAll(((Document) command.get("initial")).cloneDeeply());
						groups.put(key, group);
					}
					reduce.call(null, document, group);
				}
			}
			List<Object> retval = new ArrayList<Object>();
			for (Document group : groups.values()) {
				Object result = group;
				if (null != finalize) {
					Object finalized = finalize.call(null, group);
					if (finalized instanceof Map) {
						result = finalized;
					}
				}
				retval.add(toBson(result));
			}
			// MongoDB's group reply also carries count and keys fields; this stub returns only
			// retval and ok.
			return new Document("retval", retval).append("ok", 1);
		} catch (ScriptException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static ScriptObjectMirror function(ScriptEngine engine, Object code) throws ScriptException {
		return (ScriptObjectMirror) engine.eval("(" + ((BsonJavaScript) code).getCode() + ")");
	}

	static Object toBson(Object value) {
		if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : ((ScriptObjectMirror) value).values()) {
				list.add(toBson(item));
			}
			return list;
		}
		if (value instanceof Map) {
			Document document = new Document();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				document.put(String.valueOf(entry.getKey()), toBson(entry.getValue()));
			}
			return document;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value;
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
	}
}
