/*
 * Stores each snapshot (bundle) in its own SQLite file, named from the path prefix and the bundle
 * id. Each file holds items keyed by id and version, tag names, item-to-tag links and the subset
 * of tags that are parcel tags. Writers open a fresh writable connection, create the schema if
 * needed, insert through SnapshotLoader inside one transaction and then close it. Readers go
 * through dbForSnapshot, which caches one read-only Db per bundle in bundle_to_db, along with the
 * id-indexed tag names and parcel tag ids loaded at open time. open() must run before any read or
 * deleteAllNotInBundle, and each read method returns null, -1, false or an empty list when the
 * file cannot be opened read-only.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brisalio.autour.Autour;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings("UnusedDeclaration")
public class SnapshotEntryTable {

	/**
	 * Gates the open and close trace messages; the item-count messages in addSnapshot print
	 * regardless.
	 */
	private static final boolean DEBUG = true;
	
	/**
	 * File-name prefix: each bundle's database is named path + "." + bundle id + ".db", in both
	 * the legacy location and the application's database directory.
	 */
	private String path;

    /* Read-only databases opened here are kept in bundle_to_db, so that each
     * instance is closed exactly once. */
    private HashMap<Long, Db> bundle_to_db;


    /**
     * Only stores the prefix; open() must still be called before the connection cache exists.
     */
    public SnapshotEntryTable(String path) {
        this.path = path;
    }

    /**
     * Initializes the table, but does not create it.
     */
    public synchronized void open() {
        // A fresh map each time, so reopening after close() starts with no cached connections.
        bundle_to_db = new HashMap<Long, Db>();

    }

    /**
     * Closes any open snapshot database file connections that might be open.
     */
    public synchronized void close() {
        if (DEBUG)
            Debug.print("SNAP: close."+"close");
        // Only read-only connections are in the map; writable ones were already closed by the
        // method that opened them.
        for (Db db : bundle_to_db.values()) {
            db.db.close();
        }
        // open() must run again before any read method, since they all go through this map.
        bundle_to_db = null;

    }


    /**
     * Get a file handle for the snapshotdb associated with the provided bundle id.
     * If a file exists at the old location, it will be moved into the proper location automatically.
     */
    private File dbFileForBundle(long bundle_id) {

        // Legacy location resolved through Platform; for path "snap" and bundle 42 both locations
        // use the name snap.42.db.
        File oldPath =  Platform.getFile(path  + "." + bundle_id + ".db");
        File newPath = Autour.getAndroidApplication().getDatabasePath(path+"."+bundle_id+".db");

        // Migrates only when the database-directory copy is missing, so an existing new file wins
        // over an old one.
        if (!newPath.exists() && oldPath.exists()) {
            oldPath.renameTo(newPath);
        }
        return newPath;
    }

    /**
     * Returns true if and only if path could refer to the database
     * for the given snapshot entry table.
     */
    private boolean isDbPath(String absolutePath) {
        // Matches any absolute path ending in the prefix, a dot, one or more digits and ".db";
        // with path "snap", ".../snap.42.db" matches, while ".../snap.42.db-journal" and
        // ".../snap.db" do not.
        String regexp = ".*"+Pattern.quote(path+".")+"\\d+"+Pattern.quote(".db")+"$";
        return Pattern.matches(regexp, absolutePath);
    }

    /**
     * Opens the snapshot database read-only, reusing a cached instance if present.
     */
    synchronized private Db dbForSnapshot(long bundle_id) {
        return dbForSnapshot(bundle_id, true);
    }

    /**
     * With readonly false, a new connection is opened, creating the file if needed, and is never
     * cached, so the caller owns it. Read-only connections are shared through bundle_to_db and
     * closed by close() or deleteAllNotInBundle.
     */
    synchronized private Db dbForSnapshot(long bundle_id, boolean readonly) {
        // you MUST call close() once IF you open a writable instance here.
        Db db = null;
        // Only read-only requests reuse the cache; a writable request always opens its own
        // connection.
        if (readonly)
            db = bundle_to_db.get(bundle_id);

        if (db == null) {
            SQLiteDatabase sqldb = null;
            try {
                if (DEBUG)
                    Debug.print("SNAP: dbForSnapshot."+bundle_id+"."+"openDatabase");

                // A failure here, such as a missing file in read-only mode, returns null with
                // nothing cached, so the next call tries again.
                sqldb = SQLiteDatabase.openDatabase(dbFileForBundle(bundle_id).getAbsolutePath(), null,
                        readonly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.CREATE_IF_NECESSARY);
            } catch (Exception sqliteope) {
                return null;
            }

            if (sqldb != null) {
                List<String> tags = null;
                List<Integer> parcel_tag_ids = null;
                try {
                    // Ordering by id is required, because the loop below pads with nulls so that
                    // each tag sits at the list index equal to its id.
                    Cursor tag_cursor = sqldb.query("tags", new String[] {"id", "tag"}, null, null, null, null, "id ASC");
                    if (tag_cursor != null) {
                        tags = new ArrayList<String>(tag_cursor.getCount());
                        try {
                            if (tag_cursor.moveToFirst()) {
                                do {
                                    int id = tag_cursor.getInt(0);
                                    String tag = tag_cursor.getString(1);

                                    assert (id >= tags.size());
                                    // Example: ids 1, 2 and 4 give [null, a, b, null, c], so
                                    // tags.get(4) returns c; the assertion holds because ids
                                    // arrive ascending and unique.
                                    while (id > tags.size()) {
                                        tags.add(null);
                                    }
                                    tags.add(tag);
                                } while (tag_cursor.moveToNext());
                            }
                        } finally {
                            tag_cursor.close();
                        }
                    }

                    // Each row is one parcel tag id; later lookups turn these into names through
                    // tags.
                    Cursor parcel_cursor = sqldb.query("parcel_tags", new String[] {"tag_id"}, null, null, null, null, null);
                    if (parcel_cursor == null) {
                        parcel_tag_ids = new ArrayList<Integer>(0);
                    } else {
                        parcel_tag_ids = new ArrayList<Integer>(parcel_cursor.getCount());

                        try {
                            if (parcel_cursor.moveToFirst()) {
                                do {
                                    parcel_tag_ids.add(parcel_cursor.getInt(0));
                                } while (parcel_cursor.moveToNext());
                            }
                        } finally {
                            parcel_cursor.close();
                        }
                    }
                } catch (Exception e) {
                    // A read-only file lacking these tables is closed and not cached, so the
                    // caller gets null. A writable connection is kept, because initSnapshotDb
                    // creates the tables next; its tag and parcel lists may then be null or partly
                    // filled.
                    if (readonly) {
                        if (DEBUG)
                            Debug.print("SNAP: dbForSnapshot."+bundle_id+"."+"close");
                        e.printStackTrace();
                        sqldb.close();
                        sqldb = null;
                    }
                }

                if (sqldb != null) {
                    db = new Db(sqldb, tags, parcel_tag_ids);
                    if (readonly) {
                        bundle_to_db.put(bundle_id, db);
                    }
                }
            }
        }

        return db;
    }

    private void deleteDb(long bundle_id) {
        File dbFile = dbFileForBundle(bundle_id);
        dbFile.delete();
    }


    private void readSnapshotItemFromServer(SQLiteStatement stmtItem, SQLiteStatement stmtTag, ByteBuffer data,  Map<Integer, Long> itag_to_tagId){

        // Reads one record in this order: type byte, uid long, version long, size int, a one-byte
        // tag count and one byte per tag index. File items then add a content size int, a
        // short-prefixed language string and a mandatory byte.
        byte type = data.get();
        long uid = data.getLong();
        long version_id = data.getLong();
        int size = data.getInt();
        int item_tag_len = data.get();
        int[] item_tag_ids = new int[item_tag_len];
        for (int i = 0; i < item_tag_len; i++) {
            item_tag_ids[i] = data.get();
        }

        int content_size = 0;
        String content_language = "";
        int mandatory = 0;
        if (type == SnapshotItem.TYPE_FILE) {
            /* File, read in content_size, content_language, mandatory */
            content_size = data.getInt();
            short content_language_len = data.getShort();
            // A negative length cannot be valid, so parsing stops with an exception.
            if (content_language_len < 0)
                throw new RuntimeException("corrupt snapshot");
            else if (content_language_len == 0)
                content_language = "";
            else {
                byte[] content_language_bytes = new byte[content_language_len];
                data.get(content_language_bytes);
                // Interned so that repeated language codes share one String instance.
                content_language = new String(content_language_bytes).intern();
            }
            mandatory = data.get();
        }

        stmtItem.bindLong(1, uid);
        stmtItem.bindLong(2, version_id);
        stmtItem.bindLong(3, type);
        stmtItem.bindLong(4, size);
        stmtItem.bindLong(5, content_size);
        stmtItem.bindString(6, content_language);
        stmtItem.bindLong(7, mandatory);

        boolean success = false;
        // A duplicate (uid, version_id) returns before the tag loop, so the row already stored
        // keeps its own tags.
        try {
            stmtItem.executeInsert();
            success = true;
        } catch (SQLiteConstraintException e) {
			return;
        }

        if (success) {
            for (int i = 0; i < item_tag_ids.length; i++) {
                stmtTag.bindLong(1, uid);
                stmtTag.bindLong(2, version_id);
                // Each tag index in the record must be a key of itag_to_tagId, which maps it to
                // the database tag id.
                stmtTag.bindLong(3, itag_to_tagId.get(item_tag_ids[i]));
                stmtTag.executeInsert();
            }
        }
    }


    /**
     * Returns true only when the whole snapshot parsed and its transaction committed; once the
     * transaction has begun, the finally block closes the writable connection.
     */
    public boolean addSnapshot(Snapshot snapshot, byte[] snapshot_data)
    {
    	boolean ret = true;
        
        if (DEBUG)
            Debug.print("SNAP: addSnapshot."+snapshot.uid+"."+"openDatabase");
        
		Db snapshotdb = dbForSnapshot(snapshot.uid, false);
		SQLiteDatabase db = snapshotdb.db;
        
        // Schema creation runs outside the transaction, so the tables remain even when the inserts
        // below are rolled back.
        initSnapshotDb(db);
        db.beginTransaction();

        try {
            SnapshotLoader loader = new SnapshotLoader(snapshotdb);

            //Read snapshot
            BinarySnapshotV3 bsnap = new BinarySnapshotV3(snapshot_data);
            
            // These fields and item_count are written onto the caller's Snapshot as parsing goes,
            // so they can already be set when the method returns false.
            snapshot.configuration_id = bsnap.configuration_id;
            snapshot.configuration_version_id = bsnap.configuration_version_id;
            // Tags must go in before parcel tags and items, because both look names up in the
            // loader's tag-to-id map.
            loader.insertTagsToDB(Arrays.asList(bsnap.tags));
            loader.insertParcelTagsToDB(bsnap.getParcelTags());

            snapshot.item_count = bsnap.item_count;
            Debug.print("snapshot contains " + snapshot.item_count + " items", true);

            BinarySnapshotV3.ItemIterator iter = bsnap.snapshotIterator();
            // One SnapshotItem is reused for every record; the insert binds its values before
            // loadNext overwrites them.
            SnapshotItem item = new SnapshotItem();
            while (iter.hasNext()) {
                iter.loadNext(item);
                loader.insertSnapshotItemToDB(item);
            }

            Debug.print("read all snapshot items", true);
            // Without this call, endTransaction rolls back every insert made above.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        	Debug.error("SNAPSHOT PARSING FAILED: " + e);
            e.printStackTrace();
            ret = false;
        } finally {
            db.endTransaction();
            if (DEBUG)
                Debug.print("SNAP: addSnapshot."+snapshot.uid+"."+"close "+ret);
            db.close();
        }

        return ret;
    }



    private void initSnapshotDb(SQLiteDatabase db) {

        // IF NOT EXISTS lets this run on every write. Items are keyed by (id, version_id), so one
        // uid can be stored under several versions.
        String create_items = "CREATE TABLE IF NOT EXISTS items (id INTEGER, version_id INTEGER, type INTEGER, size INTEGER, content_size INTEGER, content_language TEXT, mandatory INTEGER, PRIMARY KEY(id, version_id));";
        db.execSQL(create_items);

        String create_tags = "CREATE TABLE IF NOT EXISTS tags (id INTEGER PRIMARY KEY, tag TEXT);";
        db.execSQL(create_tags);
        // The primary key rejects the same tag twice for one item version.
        String create_itemtags = "CREATE TABLE IF NOT EXISTS item_to_tag (id INTEGER, version_id INTEGER, tag_id INTEGER,  FOREIGN KEY(id, version_id) REFERENCES items(id, version_id), FOREIGN KEY(tag_id) REFERENCES tags(id), PRIMARY KEY(id, version_id, tag_id));";
        db.execSQL(create_itemtags);

        // The primary key makes a repeated parcel tag a constraint error, which
        // insertParcelTagsToDB catches and skips.
        String create_parceltags = "CREATE TABLE IF NOT EXISTS parcel_tags (tag_id INTEGER PRIMARY KEY, FOREIGN KEY(tag_id) REFERENCES tags(id));";
        db.execSQL(create_parceltags);
    }

    /**
     * Adds items to a new or existing bundle file in one transaction and returns true only if
     * every tag and item insert succeeded; the finally block closes the connection.
     */
    public boolean addSnapshotEntries(long snapshotId, List<SnapshotItem> items) {

        boolean success = false;

		Db db = dbForSnapshot(snapshotId, false);

        initSnapshotDb(db.db);

        // The set drops tags repeated across items; the loader also skips tags the file already
        // holds.
        HashSet<String> newTags = new HashSet<String>();
        for (SnapshotItem item : items) {
            for (String tag : item.tags) {
                newTags.add(tag);
            }
        }

        SnapshotLoader loader = new SnapshotLoader(db);

        db.db.beginTransaction();
        try {
            loader.insertTagsToDB(newTags);
            for (SnapshotItem i : items) {
                loader.insertSnapshotItemToDB(i);
            }
            db.db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            db.db.endTransaction();
            db.db.close();
        }

        return success;
    }



    /**
     * Returns true when the file has a row with this uid and version_id that carries none of the
     * parcel tags missing from parcelTagsPurchased.
     */
    public boolean snapshotItemExists(long uid, long version_id, long snapshot_id, Collection<String> parcelTagsPurchased) {

        //we need to look up the parcel tag ids

        boolean itemExists = false;
        
        Db db = dbForSnapshot(snapshot_id);
        if (db == null) return false;

        Collection<Integer> available_parcel_tag_ids;
        // With no purchases given, every parcel tag of the bundle counts as blocking.
        if (parcelTagsPurchased == null || parcelTagsPurchased.size() == 0) {
            available_parcel_tag_ids = db.parcel_tag_ids;
        } else {
            // Example: parcel ids [3, 5] with tags[3] = gold, tags[5] = silver and purchases
            // {gold} leave [5], so an item linked to tag 5 reports false.
            available_parcel_tag_ids = new ArrayList<Integer>(db.parcel_tag_ids.size());
            for (int parcel_tag_id : db.parcel_tag_ids) {
                if (!parcelTagsPurchased.contains(db.tags.get(parcel_tag_id))) {
                    available_parcel_tag_ids.add(parcel_tag_id);
                }
            }
        }

        //build up query
        String query = "SELECT COUNT(*) FROM items AS i WHERE id = ? AND version_id = ? AND (SELECT COUNT(*) FROM item_to_tag AS it   " +
                "WHERE it.id = i.id AND it.version_id = i.version_id AND it.tag_id IN (";
        // The ids are database integers, so they are concatenated straight into the IN list. With
        // no ids left the list is empty, which SQLite accepts as matching nothing, so only the
        // row's presence decides.
        boolean firstArg = true;
        for (int tag_id : available_parcel_tag_ids) {
            if (firstArg) {
                firstArg = false;
            } else {
                query += ",";
            }
            query += tag_id;
        }
        // The closed query reads "... it.tag_id IN (5)) = 0;", so the count of blocking links must
        // be zero.
        query += ")) = 0;";

        Cursor cursor = db.db.rawQuery(query,
        		new String[]{""+uid, ""+version_id});

        if(cursor != null ){
        	if (cursor.moveToFirst()) {
        		itemExists = cursor.getInt(0) > 0;
        	}
        	cursor.close();
        }
        
        return itemExists;
    }



    /**
     * Column positions follow SNAPSHOT_COLUMNS, so both must change together. Tag names come from
     * one extra query per item and are mapped through db's id-indexed tag list.
     */
    private SnapshotItem snapshotItemFromCursor(Cursor cursor, Db db, long bundle_id) {
        SnapshotItem item = new SnapshotItem();

        item.bundle_id = bundle_id;
        item.uid = cursor.getLong(0);
        item.version_id = cursor.getLong(1);
        item.type = cursor.getInt(2);
        item.size = cursor.getInt(3);
        item.content_size = cursor.getInt(4);
        item.content_language = cursor.getString(5);
        item.mandatory = (byte)cursor.getInt(6);

        Cursor tag_cursor = db.db.query("item_to_tag", new String[] {"tag_id"}, "id = ? AND version_id = ?", new String[] {""+item.uid, ""+item.version_id}, null, null, null);
        if (tag_cursor != null) {
            item.tags = new String[tag_cursor.getCount()];
            int itag = 0;
            if (tag_cursor.moveToFirst()) {
                do {
                    // Each tag id must be among those loaded when db was opened, since it is used
                    // as an index into db.tags.
                    item.tags[itag] = db.tags.get(tag_cursor.getInt(0));
                    itag++;
                } while (tag_cursor.moveToNext());
            }
            tag_cursor.close();
        } else {
            item.tags = new String[0];
        }

        return item;
    }



    /**
     * Returns -1 when the file cannot be opened read-only; otherwise returns the number of item
     * rows, with each version counted separately.
     */
    public int getSnapshotItemCount(long snapshot_id) {

        Db db = dbForSnapshot(snapshot_id);
        if (db == null) return -1;
        int count = -1;

        Cursor cursor = db.db.rawQuery("SELECT COUNT(*) FROM items", null);
        if(cursor.moveToFirst()){
        	count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * This order is the column index order that snapshotItemFromCursor reads.
     */
    private static final String[]
    SNAPSHOT_COLUMNS = new String[]{ "id", "version_id", "type", "size", "content_size", "content_language", "mandatory"};

    /**
     * Matches on uid alone; when several versions are stored, the first row SQLite returns is
     * used, and null means no row or no readable file.
     */
    public SnapshotItem getSnapshotItem(long snapshot_id, long uid) {

        Db db = dbForSnapshot(snapshot_id);
        if (db == null) return null;

        SnapshotItem item = null;

        Cursor cursor = db.db.query("items", SNAPSHOT_COLUMNS, "id = ?", new String[] {""+uid}, null, null, null);

        if(cursor != null ){
        	if (cursor.moveToFirst()) {
        		item = snapshotItemFromCursor(cursor, db, snapshot_id);
	        }
	        cursor.close();
        }


        return item;
    }




    /**
     * Uses SQLite's LIMIT offset,count form: start 20 and count 10 build "20,10", which skips 20
     * rows and returns up to 10. An unreadable file gives an empty list.
     */
    public List<SnapshotItem> getSnapshotItems(long snapshotId, int start, int count){
    	List<SnapshotItem> items = new ArrayList<SnapshotItem>(count);

    	Db db = dbForSnapshot(snapshotId);
        if (db == null) return items;

    	Cursor cursor = db.db.query("items", SNAPSHOT_COLUMNS, null, null, null, null, null, start+","+count);
    	if(cursor != null ){
    		if(cursor.moveToFirst()){
    			do{
                    items.add(snapshotItemFromCursor(cursor, db, snapshotId));
    			}while(cursor.moveToNext());
    		}
    		cursor.close();
    	}

    	return items;

    }


    /**
     * Closes every cached connection except the one for bundle_id, then deletes each file in the
     * database directory whose name fits this prefix, keeping only bundle_id's file.
     */
    synchronized public void deleteAllNotInBundle(long bundle_id) {
        for (Map.Entry<Long, Db> bundle_db : bundle_to_db.entrySet()) {
            // The Long key is unboxed here, so the ids compare by value.
            if (bundle_db.getKey() != bundle_id) {
                if (DEBUG)
                    Debug.print("SNAP: deleteAllNotInBundle."+bundle_id+"."+"close");
                bundle_db.getValue().db.close();
            }
        }

        // Clearing and putting back the kept entry stops the closed connections from being handed
        // out again.
        Db db = bundle_to_db.get(bundle_id);
        bundle_to_db.clear();
        if (db != null) {
            bundle_to_db.put(bundle_id, db);
        }

        File fileToSave = dbFileForBundle(bundle_id);
        File parentDir = fileToSave.getParentFile();

        // Only the database directory is scanned, after dbFileForBundle has had the chance to move
        // the kept bundle's file there.
        for (File file : parentDir.listFiles()) {
            if (!file.equals(fileToSave)) {
                if (isDbPath(file.getAbsolutePath())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the bundle's parcel tag names as a set, or null when the file cannot be opened
     * read-only.
     */
    public Collection<String> parcelTagsForBundle(long bundle_id) {
        Db db = dbForSnapshot(bundle_id);
        if (db == null) return null;

        HashSet<String> tags = new HashSet<String>(db.parcel_tag_ids.size());
        for (int tag_id : db.parcel_tag_ids) {
            tags.add(db.tags.get(tag_id));
        }
        return tags;
    }

    /**
     * Writes tags, parcel tags and items through one connection while keeping a name-to-id map, so
     * tag names become ids without re-querying. It runs inside the caller's transaction.
     */
    private static class SnapshotLoader {
        private HashMap<String, Long> tag_to_tagId;

        private Db snapshotdb;
        private SQLiteStatement stmtItem;
        private SQLiteStatement stmtItemTag;

        public SnapshotLoader(Db db) {
            this.snapshotdb = db;

            tag_to_tagId = new HashMap<String, Long>();
            // Seeds the map from tags already in the file, with the list index as the tag id; the
            // list is null when a new file's tags could not be read.
            if (snapshotdb.tags != null) {
                for (int tagid = 0; tagid < snapshotdb.tags.size(); tagid++) {
                    tag_to_tagId.put(snapshotdb.tags.get(tagid), (long)tagid);
                }
            }

            // Compiled once per loader and rebound with all seven values on each call, so no value
            // carries over between items.
            stmtItem = db.db.compileStatement("INSERT OR ABORT INTO items (id, version_id, type, size, content_size, content_language, mandatory) VALUES (?, ?, ?, ?, ?, ?, ?);");
            stmtItemTag = db.db.compileStatement("INSERT INTO item_to_tag (id, version_id, tag_id) VALUES (?, ?, ?)");
        }

        public void insertTagsToDB(Iterable<String> tags) {
           // For an INTEGER PRIMARY KEY column, executeInsert returns the new rowid, which is the
           // tag's id.
           SQLiteStatement stmtTag = snapshotdb.db.compileStatement("INSERT INTO tags (tag) VALUES (?)");
           for (String tag : tags) {
               if (!tag_to_tagId.containsKey(tag)) {
                   stmtTag.bindString(1, tag);
                   long tagId = stmtTag.executeInsert();
                   tag_to_tagId.put(tag, tagId);
               }
           }
        }

        public void insertParcelTagsToDB(Iterable<String> tags) {
            SQLiteStatement stmtParcel = snapshotdb.db.compileStatement("INSERT OR ABORT INTO parcel_tags (tag_id) VALUES (?)");
            for (String tag : tags) {
                // Each parcel tag must already be in the map, so insertTagsToDB has to run first
                // with these names included.
                stmtParcel.bindLong(1, tag_to_tagId.get(tag));
                try {
                    stmtParcel.executeInsert();
                } catch (SQLiteConstraintException e) {
                    //duplicates should be ignored
                }
            }
        }

        public void insertSnapshotItemToDB(SnapshotItem item) {

            stmtItem.bindLong(1, item.uid);
            stmtItem.bindLong(2, item.version_id);
            stmtItem.bindLong(3, item.type);
            stmtItem.bindLong(4, item.size);
            stmtItem.bindLong(5, item.content_size);
            stmtItem.bindString(6, item.content_language);
            stmtItem.bindLong(7, item.mandatory);

            long itemId = -1;
            try {
                // INSERT OR ABORT throws on a duplicate (id, version_id). itemId then stays -1 and
                // no links are added, leaving the stored row's tags unchanged.
                itemId = stmtItem.executeInsert();
            } catch (SQLiteConstraintException e) {
                //duplicate item, ignore
            }

            if (itemId >= 0) {
                for (String tag : item.tags) {
                    stmtItemTag.bindLong(1, item.uid);
                    stmtItemTag.bindLong(2, item.version_id);
                    // Each tag of the item must be in the map. A tag repeated within item.tags
                    // breaks the item_to_tag primary key and throws out of the caller's
                    // transaction.
                    stmtItemTag.bindLong(3, tag_to_tagId.get(tag));
                    stmtItemTag.execute();
                }
            }
        }
    }

    /**
     * Pairs one open connection with the tag names indexed by id and the parcel tag ids read when
     * it was opened. Both lists can be null for a writable connection on a new file.
     */
    private static class Db {
        public final SQLiteDatabase db;
        public final List<String> tags;
        public final List<Integer> parcel_tag_ids;

        /**
         * Compiles sql on a thread's first call, then returns the same statement to that thread
         * through the given ThreadLocal.
         */
        private SQLiteStatement getStmt(ThreadLocal<SQLiteStatement> tlStmt, String sql) {
            SQLiteStatement stmt = tlStmt.get();
            if (stmt == null) {
                stmt = db.compileStatement(sql);
                tlStmt.set(stmt);
            }
            return stmt;
        }

        public Db(SQLiteDatabase db, List<String> tags, List<Integer> parcel_tag_ids) {
            this.db = db;
            this.tags = tags;
            this.parcel_tag_ids = parcel_tag_ids;
        }


    };
}
