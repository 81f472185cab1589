/*
 * Wraps the legacy MongoDB Java driver in static helpers for one database whose hosts, port, name
 * and login come from a classpath properties file read once when the class loads. The first call
 * to getMongoClient builds one shared client and database handle, either from a login URI or from
 * the host list, depending on the auth flag. Every query, insert, update, delete, group, distinct
 * and count helper goes through getDBCollection, which makes sure that client exists and caches
 * collection handles by name. Helpers return empty lists, zero, false or null instead of throwing
 * when no collection handle is available.
 */
package com.torvador.cms.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class MongoDBUtil {
	/**
	 * Database handle set only inside getMongoClient; any method reading it must first call
	 * getMongoClient or getDBCollection.
	 */
	private static DB dbConnection = null;

	/**
	 * May hold several hosts separated by commas; the static block makes one ServerAddress per
	 * entry.
	 */
	public static String MONGO_IP = "";

	/**
	 * One port shared by every host in MONGO_IP; Integer.parseInt throws if the property is
	 * missing or not a number, which ends the rest of the static block.
	 */
	public static int MONGO_PORT;

	public static String MONGO_DBNAME = "" ;
	public static String MONGO_COLLECTION = "" ;
	public static String MONGO_COMPANY_COLLECTION = "";
	public static String MONGO_COLLECTION_COMPANY_ACCIDENT = "";
	
	/**
	 * Only the value "true" in any letter case selects the URI login path in getMongoClient.
	 */
	public static String AUTH = "";
	public static String MONGO_USERNAME = "";
	public static String MONGO_PASSWORD = "";
	private static MongoClient mongoClient = null;

	/**
	 * Caches collection handles by name so later calls skip dbConnection.getCollection;
	 * ConcurrentHashMap rejects a null name with NullPointerException.
	 */
	private static Map<String, DBCollection> dbCollectionMap = new ConcurrentHashMap<String, DBCollection>();

	static List<ServerAddress> addresses = new ArrayList<ServerAddress>();
	
	/**
	 * Gets one MongoCR credential only when both username and password properties are present.
	 */
	static List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
	
	static {
		// Any failure here, such as a missing properties file or bad port, is only printed, so the
		// fields keep whatever values were set before the failure.
		try {
			Properties prop = new Properties();
			prop.load(MongoDBUtil.class.getClassLoader().getResourceAsStream(
					"special.properties"));
			MONGO_IP = prop.getProperty("mongo_ip");
			MONGO_PORT = Integer.parseInt(prop.getProperty("mongo_port"));
			MONGO_DBNAME = prop.getProperty("mongo_dbname");
			MONGO_COLLECTION = prop.getProperty("mongo_collection");
			MONGO_COMPANY_COLLECTION = prop.getProperty("mongo_company_collection");
			
			MONGO_USERNAME = prop.getProperty("mongo_username");
			MONGO_PASSWORD = prop.getProperty("mongo_password");
			AUTH = prop.getProperty("auth");
			
			String[] ips = MONGO_IP.split(",");
			for (String ip : ips) {
				addresses.add(new ServerAddress(ip,MONGO_PORT));
			}
			if(MONGO_USERNAME!= null && MONGO_PASSWORD != null){
				credentialsList.add(MongoCredential.createMongoCRCredential(
						MONGO_USERNAME, MONGO_DBNAME, MONGO_PASSWORD.toCharArray()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("\u7487\u8bf2\u5f47mongo.properties\u9351\u6d2a\u654a");
		}
	}

	/**
	 * Synchronized so concurrent first callers build one client; later calls return the cached
	 * client without reconnecting.
	 */
	public static synchronized MongoClient getMongoClient() {
		if (mongoClient == null) {
			if("true".equalsIgnoreCase(AUTH)){
				MongoClientURI uri = new MongoClientURI("mongodb://"+MONGO_USERNAME+":"+MONGO_PASSWORD+"@"+MONGO_IP+":"+MONGO_PORT+"/"+MONGO_DBNAME);
				mongoClient = new MongoClient(uri);  
			}else{
				mongoClient = new MongoClient(addresses);
			}
			if (null != mongoClient) {
				dbConnection = mongoClient.getDB(MONGO_DBNAME);
			}
		}
		return mongoClient;
	}

	public static Page selectByPage(String collectionName, DBObject query,
			DBObject keys, DBObject sorter, int page, int limit) {
		Page _page = new Page();
		List<DBObject> result = new ArrayList<DBObject>();
		long total = 0;
		DBCursor dbCursor = null;
		// Page holds this page's documents plus the total match count, so callers can work out how
		// many pages there are.
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			// Page numbers start at 1: page 3 with limit 10 skips 20 documents and returns at most
			// 10.
			dbCursor = collection.find(query, keys)
					.skip((page - 1) * limit).limit(limit);
			if(sorter!=null){
				// Setting the sort after skip and limit still orders all matches first, because
				// the cursor only runs the query when toArray is called.
				dbCursor = dbCursor.sort(sorter);
			}
			if (null != dbCursor) {
				result = dbCursor.toArray();
			}
			// Counts every match of the query, ignoring skip and limit.
			total = collection.count(query);
		}
		_page.setContent(result);
		_page.setTotal(total);
		return _page;
	}
	public static Page selectByPage(String collectionName, DBObject query,
			int page, int limit) {
		return selectByPage(collectionName, query, null, null, page, limit);
	}
	public static Page selectByPage(String collectionName, DBObject query,
			DBObject sorter, int page, int limit) {
		return selectByPage(collectionName, query, null, sorter, page, limit);
	}

	/**
	 * Cached handles are reused for the life of the class; the containsKey and put pair is not
	 * atomic, so two threads may both fetch and store a handle for the same name.
	 */
	public static DBCollection getDBCollection(String collectionName) {
		getMongoClient();
		DBCollection collection = null;
		if (dbCollectionMap.containsKey(collectionName)) {
			collection = dbCollectionMap.get(collectionName);
		} else {
			collection = dbConnection.getCollection(collectionName);
			if (null != collection) {
				dbCollectionMap.put(collectionName, collection);
			}
		}

		return collection;
	}

	public static boolean isDocumentExsit(String collectionName, DBObject query) {
		boolean result = false;
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			dbCursor = collection.find(query);
			// True as soon as one document matches; only the first result is fetched.
			if (null != dbCursor && dbCursor.hasNext()) {
				result = true;
			}
		}
		return result;
	}

	public static List<DBObject> selectDocument(String collectionName,
			DBObject query) {
		return selectDocument(collectionName, query, null, null);
	}
	public static List<DBObject> selectDocument(String collectionName,
			DBObject query, int limit) {
		return selectDocument(collectionName, query, null, null, limit);
	}

	public static DBObject findOne(String collectionName) {
		DBObject result = new BasicDBObject();
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			// Returns null for an empty collection; the empty BasicDBObject is returned only when
			// no handle is available.
			result = collection.findOne();
		}
		return result;
	}

	public static List<DBObject> selectAll(String collectionName) {
		List<DBObject> result = new ArrayList<DBObject>();
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			dbCursor = collection.find();
			if (null != dbCursor) {
				result = dbCursor.toArray();
			}
		}
		return result;
	}

	public static WriteResult insertDocument(String collectionName,
			DBObject newDocument) {
		DBCollection collection = getDBCollection(collectionName);
		WriteResult result = null;
		// The new document is also used as the query, so insertion is skipped and null returned
		// when a document with all the same field values already exists.
		if (null != collection && !isDocumentExsit(collectionName, newDocument)) {
			result = collection.insert(newDocument);
		}
		return result;
	}

	public static WriteResult insertDocument(String collectionName,
			List<DBObject> documentList) {
		DBCollection collection = getDBCollection(collectionName);
		WriteResult result = null;
		if (null != collection) {
			// Unlike the single-document insert, this does no existence check.
			result = collection.insert(documentList);
		}
		return result;
	}

	public static boolean updateDocument(String collectionName, DBObject query,
			DBObject updatedDocument) {
		// Without an update operator the matched document is replaced whole by updatedDocument.
		return updateDocument(collectionName, query, updatedDocument, false,
				false);
	}
	public static boolean atomicUpdateDocument(String collectionName,
			DBObject query, DBObject updatedDocument) {
		// Wrapping in $set changes only the given fields and keeps the rest of the matched
		// document.
		DBObject atomicUpdateDocument = new BasicDBObject("$set",
				updatedDocument);
		return updateDocument(collectionName, query, atomicUpdateDocument,
				false, false);
	}
	public static boolean atomicUpdateDocument(String collectionName,
			DBObject query, DBObject updatedDocument, boolean upsert, boolean multi) {
		DBObject atomicUpdateDocument = new BasicDBObject("$set",
				updatedDocument);
		return updateDocument(collectionName, query, atomicUpdateDocument,
				upsert, multi);
	}
	public static boolean updateDocument(String collectionName, DBObject query,
			DBObject updatedDocument, boolean upsert, boolean multi) {
		boolean result = false;
		WriteResult writeResult = null;
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			writeResult = collection.update(query, updatedDocument, upsert,
					multi);
			// True only when at least one document was affected; with upsert on, a newly inserted
			// document also counts.
			if (null != writeResult && writeResult.getN() > 0) {
				result = true;
			}
		}
		return result;
	}

	public static boolean deleteDocument(String collectionName, DBObject query) {
		boolean result = false;
		WriteResult writeResult = null;
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			writeResult = collection.remove(query);
			// True only when at least one document was removed.
			if (null != writeResult && writeResult.getN() > 0) {
				result = true;
			}
		}
		return result;
	}
	public static DBObject group(String collectionName,DBObject key,
			DBObject cond,DBObject initial,String reduce,String fn){
		DBCollection collection = getDBCollection(collectionName);
		if(null != collection){
			// reduce is JavaScript source sent to the server; a null collection handle gives null
			// rather than an empty result.
			return collection.group(key, cond, initial, reduce, fn);
		}else{
			return null;
		}
	}

	public static List<DBObject> selectDocument(String collectionName,
			DBObject query, DBObject keys, DBObject sorter) {
		List<DBObject> result = new ArrayList<DBObject>();
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			dbCursor = collection.find(query, keys);
			if(sorter!=null){
				dbCursor = dbCursor.sort(sorter);
			}
			if (null != dbCursor) {
				result = dbCursor.toArray();
			}
		}
		return result;
	}
	public static List<DBObject> selectDocument(String collectionName,
			DBObject query, DBObject keys, DBObject sorter,int limit) {
		List<DBObject> result = new ArrayList<DBObject>();
		DBCursor dbCursor = null;
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			// A limit of zero or less means no limit.
			if(limit>0){
				dbCursor = collection.find(query, keys).limit(limit);
			}else{
				dbCursor = collection.find(query, keys);
			}
			
			if(sorter!=null){
				dbCursor = dbCursor.sort(sorter);
			}
			if (null != dbCursor) {
				result = dbCursor.toArray();
			}
		}
		return result;
	}
	
	public static List<DBObject> selectDocument(String collectionName,
			DBObject query, DBObject sorter) {
		return selectDocument(collectionName, query, null, sorter);
	}
	public static List<DBObject> selectDocument(String collectionName,
			DBObject query, DBObject sorter,int limit) {
		return selectDocument(collectionName, query, null, sorter,limit);
	}

	public static List<Object> distinct(String collectionName, String key,
			DBObject query) {
		List<Object> list = new ArrayList<Object>();
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			// The two-argument overload passes a null query.
			list = collection.distinct(key, query);
		}
		return list;
	}

	public static List<Object> distinct(String collectionName, String key) {
		return distinct(collectionName, key, null);
	}

	public static long count(String collectionName, DBObject query) {
		long total = 0;
		DBCollection collection = getDBCollection(collectionName);
		if (null != collection) {
			total = collection.count(query);
		}
		return total;
	}
	
	public static void main(String[] args) {
		// Checks the regex on a sample string, then does a simple read, insert and read-back
		// against the configured server.
		String text = "/\u934f\u590e\u7de3/";
		System.out.println(text.matches("^/.*/$"));
		findOne("devcon_fx");
		
		DBObject document = new BasicDBObject();
		document.put("aaa", "sadasd");
		MongoDBUtil.insertDocument("xftest", document);
		
		document = MongoDBUtil.findOne("xftest");
		System.out.println(document.toString());
		
	}
	
}
