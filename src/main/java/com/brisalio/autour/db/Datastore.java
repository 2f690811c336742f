/*
 * Stores and reads the app's versioned content in a local SQLite database. Model JSON lives in the
 * version table, alongside side tables for sites, maps, annotations, files, key-value pairs and
 * purchased tags. start() must run first: when no database file exists it unpacks a bundled
 * snapshot archive, then opens or recreates the database according to the schema version in the
 * state table, loads the active site and snapshot, applies DatastorePatch entries and starts the
 * CollectionHandler and LookupHandler. Static readers share the one connection in db and show only
 * rows that belong to a snapshot held by SnapshotEntryTable and are unlocked by parcel tags, so
 * one id can have several stored versions with only some visible. Writers are instance methods
 * that cache compiled insert statements and feed the LookupHandler; finish() releases them, and
 * stop() closes everything so start() can reopen it.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.brisalio.autour.Autour;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static state (the shared connection, the active site and snapshot ids, the language, the
 * type-name registry) with per-instance cached insert statements. Readers can therefore be called
 * statically, but writing models needs an instance, and that instance should be finished once its
 * writes are done.
 */
public class Datastore {
  private static final String DATABASE_NAME = "autourDB";
  /** Version of DB for which this build is used */
  private static final int DB_VERSION = 17;
  private static final boolean DEBUG_DATASTORE = false;

  // Special keys for LookupHandler
  public static final String K_LOOKUP_STOP_CODE = "code";
  public static final String K_LOOKUP_STOP_MAP = "map";
  public static final String K_LOOKUP_STOP_TOUR = "stops";

  // When true, the transaction helpers wrap db-modifying access in a transaction.
  private static final boolean TRANSACTIONS_ENABLED = true;
  
  /**
   * Helper that owns the connection in db. open() replaces it when the stored schema version does
   * not match, and close() closes it and sets it to null.
   */
  private static DatastoreOpenHelper dbhelper;
  
  /**
   * The single shared connection used by every static query and by the cached statements. It is
   * null until start() and again after stop(), so calls made outside that window dereference null.
   */
  private static SQLiteDatabase db;
  static DatastoreOpenHelper helper;
  
  /**
   * Snapshot membership is kept in SnapshotEntryTable under this name rather than in an SQLite
   * table. The object is created lazily in open(), reopened on each start and closed by close().
   */
  private static final String SNAPSHOT_ENTRY_FILENAME = ".snapshot_entry_table";
  private static SnapshotEntryTable snapshot_entry_table;
  
  /**
   * Receives the indexed fields of every model written through put_model and put_version, and is
   * finished together with the cached statements in finish().
   */
  private LookupHandler lookupHandler = new LookupHandler();

  /**
   * Defaults come from the static block and overrides from registerTypeNameOverride. typeNames is
   * the merged immutable view: it is set to null whenever either map changes and rebuilt on the
   * next typeNames() call.
   */
  private static final Map<Class<? extends VersionedModel>, String> typeNameDefaults = Maps.newHashMap();
  private static final Map<Class<? extends VersionedModel>, String> typeNameOverrides = Maps.newHashMap();
  private static ImmutableMap<Class<? extends VersionedModel>, String> typeNames;
  
  static {
    // These names are the strings stored in the version.type column and used in queries by type.
    // For example, an Artwork is stored and searched as "artworkv2", so a renamed entry would no
    // longer match rows that were already stored.
    registerTypeName("tour", new TypeReference<Tour>() {});
    registerTypeName("stop", new TypeReference<Stop>() {});
    registerTypeName("artworkv2", new TypeReference<Artwork>() {});
    registerTypeName("artistv2", new TypeReference<Artist>() {});
    registerTypeName("videostop", new TypeReference<VideoStop>() {});
    registerTypeName("parcel", new TypeReference<Parcel>() {});
    registerTypeName("map", new TypeReference<SiteMap>() {});
    registerTypeName("stop_group", new TypeReference<StopGroup>() {});
    
    // Add JSON field extractors for stop code and tour stops
    LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_CODE, new LookupHandler.IFieldExtractor() {
      public List<String> getValuesForField(JSONObject json, String field) throws JSONException {
        String code = json.getString(K_LOOKUP_STOP_CODE);
        if (code != null) {
          code = stripCodeZeros(code);
          if (code.length() > 0) {
            return Arrays.asList(code);
          }
        }
        return null;
      }
      public int getFieldVersion(String field) {
        return 3;
      }
    });
    // Indexes each tour under the ids of its stops, which lets tourFromStopId and toursFromStopId
    // find tours through the LookupHandler. optLong turns a non-numeric entry into 0, and zero
    // entries are dropped: stops [12, "x", 0] yields only ["12"].
    LookupHandler.registerExtractor("tour", K_LOOKUP_STOP_TOUR, new LookupHandler.IFieldExtractor() {
      public List<String> getValuesForField(JSONObject json, String field) throws JSONException {
        JSONArray stops = json.getJSONArray(K_LOOKUP_STOP_TOUR);
        List<String> stopIds = new ArrayList<String>(stops.length());
        for (int i=0; i < stops.length(); i++) {
          long stopId = stops.optLong(i, 0);
          if (stopId != 0) {
            stopIds.add("" + stopId);
          }
        }
        return stopIds;
      }
      public int getFieldVersion(String field) {
        return 0;
      }
    });
  }
  
  /**
   * Closes every compiled statement this instance has cached, including each insert/update pair in
   * the i18n cache, then finishes the instance's LookupHandler. Statements that were never
   * compiled are still null and are skipped.
   */
  public void finish() {
    if (this.put_model_stmt != null) this.put_model_stmt.close();
    if (this.put_map_stmt != null) this.put_map_stmt.close();
    if (this.put_file_stmt != null) this.put_file_stmt.close();
    if (this.put_annotation_stmt != null) this.put_annotation_stmt.close();
    if (this.put_version_stmt != null) this.put_version_stmt.close();
    if (this.i18n_statement_cache != null) {
      for (final Map<String, Pair<SQLiteStatement, SQLiteStatement>> map: this.i18n_statement_cache.values()) {
        for (final Pair<SQLiteStatement, SQLiteStatement> stmts: map.values()) {
          if (stmts.first != null) stmts.first.close();
          if (stmts.second != null) stmts.second.close();
        }
      }
    }
    this.lookupHandler.finish();
  }
  
  /**
   * Starts a transaction on the shared connection. Each call must be matched by exactly one
   * commitTransaction or rollbackTransaction on the same thread.
   */
  public void beginTransaction() {
    if (TRANSACTIONS_ENABLED) db.beginTransaction();
  }
  
  /**
   * Marks the transaction successful before ending it. Without setTransactionSuccessful,
   * endTransaction would discard the writes.
   */
  public void commitTransaction() {
    if (TRANSACTIONS_ENABLED) {
      db.setTransactionSuccessful();
      db.endTransaction();
    }
  }
  
  /**
   * Ends the transaction without marking it successful, so SQLite rolls back everything written
   * since beginTransaction.
   */
  public void rollbackTransaction() {
    if (TRANSACTIONS_ENABLED) db.endTransaction();
  }
  
  /**
   * Keyed first by i18n table name, then by column name, each entry holding a compiled INSERT OR
   * IGNORE and UPDATE pair. Statements are compiled once per table and column for the life of this
   * instance and are closed by finish().
   */
  private Map<String, Map<String, Pair<SQLiteStatement, SQLiteStatement>>> i18n_statement_cache;
  
  /**
   * Writes one row per language in field into table, setting column name. INSERT OR IGNORE returns
   * -1 when a key conflict makes SQLite skip the row, and then the UPDATE overwrites the existing
   * value. For map_i18n, whose key is (id, version_id, language), a second title for "fr" becomes
   * an update. The result is always true: the update path sets inserted without checking the
   * update's effect. Table and column are concatenated into SQL and come only from callers in this
   * class.
   */
  private boolean insert_or_update_i18n(VersionedModel model, Map<String, String> field, String name, String table) {
    boolean success = true;
    if (this.i18n_statement_cache == null) {
      this.i18n_statement_cache = new HashMap<String, Map<String, Pair<SQLiteStatement, SQLiteStatement>>>();
    }
    
    Map<String, Pair<SQLiteStatement, SQLiteStatement>> table_stmts = this.i18n_statement_cache.get(table);
    if (table_stmts == null) {
      table_stmts = new HashMap<String, Pair<SQLiteStatement, SQLiteStatement>>();
      this.i18n_statement_cache.put(table, table_stmts);
    }
    
    Pair<SQLiteStatement, SQLiteStatement> stmts = table_stmts.get(name);
    if (stmts == null) {
      StringBuilder query = new StringBuilder(100);
      // id: FK to model id
      // version_id: FK to model version_id
      // language: "iso639-1" language code
      // foo: TEXT content to store for the model in "foo" field
      query.append("INSERT OR IGNORE INTO ");
      query.append(table);
      query.append(" (id, version_id, language, ");
      query.append(name);
      query.append(") VALUES (?, ?, ?, ?);");
      final SQLiteStatement insert = db.compileStatement(query.toString());
      
      query.setLength(0);
      query.append("UPDATE ");
      query.append(table);
      query.append(" SET ");
      query.append(name);
      query.append(" = ? WHERE id = ? AND version_id = ? AND language = ?");
      final SQLiteStatement update = db.compileStatement(query.toString());
      
      stmts = new Pair<SQLiteStatement, SQLiteStatement>(insert, update);
      table_stmts.put(name, stmts);
    }
    SQLiteStatement insert = stmts.first, update = stmts.second;
    
    for (final Map.Entry<String, String> e: field.entrySet()) {
      final String language = e.getKey();
      final String value = e.getValue();
      
      boolean inserted = false;
      // Bound values persist on a compiled statement, so all four parameters are rebound on every
      // iteration before executing.
      insert.bindLong(1, model.uid);
      insert.bindLong(2, model.version_id);
      insert.bindString(3, language);
      insert.bindString(4, value);
      inserted = insert.executeInsert() != -1;
      
      if (!inserted) {
        update.bindString(1, value);
        update.bindLong(2, model.uid);
        update.bindLong(3, model.version_id);
        update.bindString(4, language);
        update.execute();
        inserted = true;
      }
      
      success &= inserted;
    }
    
    return success;
  }
  
  /**
   * Builds the complete version 17 schema on an empty database: the version 17 tables first, then
   * the remaining tables, and finally a state row carrying DB_VERSION so open() accepts the
   * database. It is called from onCreate. Apart from device and the version 17 tables, each CREATE
   * omits IF NOT EXISTS and would fail on a database that already has the table.
   */
  static void prime(SQLiteDatabase db) {
    createDbTables17(db);

    String query;

    // Untyped columns. onUpgrade reads the tags column from here to build the migrated application
    // settings.
    query = "CREATE TABLE IF NOT EXISTS device"
          + " (device_id, tags)";
    db.execSQL(query);
    
    // Holds the staging and production bundle ids and the minimum app version. get_site and
    // put_site read and write all nine columns in this order.
    query = "CREATE TABLE site";
    query += "(id INTEGER,"
          +  " version_id INTEGER,"
          +  " name TEXT,"
          +  " tags TEXT";
    query += ", staging_id INTEGER";
    query += ", staging_id_min INTEGER";
    query += ", production_id INTEGER";
    query += ", production_id_min INTEGER";
    query += ", min_version TEXT";
    query += ")";
    db.execSQL(query);
    
    query = "CREATE TABLE application_configuration"
          + " (id INTEGER,"
          + " version_id INTEGER,"
          + " tags TEXT,"
          + " languages TEXT,"
          + " home_link TEXT,"
          + " home_link_tablet TEXT"
          + ")";
    db.execSQL(query);

    // Legacy per-snapshot metadata, read by get_legacy_snapshot during migration, written by the
    // deprecated put_snapshot and pruned by clean_non_active.
    query = "CREATE TABLE snapshot"
        +" (bundle_id INTEGER,"
        +" configuration_id INTEGER,"
        +" configuration_version_id INTEGER,"
        +" language TEXT,"
        +" state INTEGER,"
        +" num_items INTEGER,"
        +" PRIMARY KEY (bundle_id)"
        +")";
    db.execSQL(query);
    
    // The primary key (id, version_id) makes put_file fail, and return false, for a version that
    // is already stored. The name index serves get_file(String) and get_file_name.
    query = "CREATE TABLE file"
        +" (id INTEGER,"
        +" version_id INTEGER,"
        +" name TEXT,"
        +" tags TEXT,"
        +" key TEXT,"
        +" content_language TEXT,"
        +" content_type TEXT,"
        +" mandatory INTEGER,"
        +" PRIMARY KEY(id, version_id)"
        +")";
    db.execSQL(query);
    
    query = "CREATE INDEX idx_file_id ON file(id)";
    db.execSQL(query);
    
    query = "CREATE INDEX idx_file_name ON file(name)";
    db.execSQL(query);

    // Map rows store touch regions as one text column in the "(x, y, w, h, link)," format that
    // put_map writes and get_map parses. Unlike file and annotation, this table declares no
    // primary key.
    query = "CREATE TABLE map"
        +" (id INTEGER ASC,"
        +" version_id INTEGER,"
        +" name TEXT,"
        +" tags TEXT,"
        +" touch_regions TEXT,"
        +" image TEXT)";
    db.execSQL(query);
    
    // The key on (id, version_id, language) is what lets insert_or_update_i18n detect an existing
    // title and switch to UPDATE.
    query = "CREATE TABLE map_i18n"
        +" (id INTEGER,"
        +" version_id INTEGER,"
        +" language TEXT,"
        +" title TEXT,"
        +" PRIMARY KEY(id, version_id, language)"
        +")";
    db.execSQL(query);
    
    // The map column holds the id of the parent map, read back into Annotation.parent and used by
    // get_annotations_by_map.
    query = "CREATE TABLE annotation"
          +" (id INTEGER,"
          +  " version_id INTEGER,"
          +  " name TEXT,"
          +  " tags TEXT,"
          +  " image TEXT,"
          +  " link TEXT";
    query += ", map INTEGER"; // map ID
    query += ", position_x REAL";
    query += ", position_y REAL";
    query += ", PRIMARY KEY(id, version_id))";
    db.execSQL(query);
    
    // This table has no primary key, so the INSERT OR IGNORE in insert_or_update_i18n never
    // conflicts here and always adds a row.
    query = "CREATE TABLE annotation_i18n"
          + " (id INTEGER,"
          + " version_id INTEGER,"
          + " language TEXT,"
          + " title TEXT)";
    db.execSQL(query);
    
    // Free-form key-value store behind get_value, put_value and delete_value. The key is the
    // primary key, so INSERT OR REPLACE overwrites.
    query = "CREATE TABLE store (key TEXT PRIMARY KEY, value TEXT)";
    db.execSQL(query);

    // Holds exactly one row, inserted just below. Updates to it use no WHERE clause, and reads
    // take the first row.
    query = "CREATE TABLE state (site_id INTEGER, snapshot_id INTEGER, version INTEGER)";
    db.execSQL(query);

    query = String.format(Locale.US, "INSERT INTO state (site_id, snapshot_id, version) VALUES (0, 0, %d)", DB_VERSION);
    db.execSQL(query); 

    // Central store for every versioned model: type comes from the registered type names and
    // content is the model's JSON text. The index on type serves the by-type and by-tag queries.
    query = "CREATE TABLE version"
          + " (id INTEGER,"
          + " version_id INTEGER,"
          + " type TEXT,"
          + " name TEXT,"
          + " tags TEXT,"
          + " content TEXT,"
          + " PRIMARY KEY(id, version_id)"
          + ");";
    db.execSQL(query);

    query = "CREATE INDEX idx_version ON version(id, version_id);";
    db.execSQL(query);

    query = "CREATE INDEX idx_version_type ON version(type);";
    db.execSQL(query);
    
    // The state column stores a TagState ordinal. get_purchased_tags reads only rows in the
    // FULLY_DOWNLOADED state.
    query = "CREATE TABLE purchased_tags (tag TEXT PRIMARY KEY, state INTEGER)";
    db.execSQL(query);
  }

  /**
   * Every statement uses IF NOT EXISTS, so this can run both from prime on a new database and from
   * onUpgrade on a version 16 database. The boolean columns hold 1 or 0.
   */
  private static void createDbTables17(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS application"
        + " (raw_json TEXT,"
        + " timestamp INTEGER)");
      db.execSQL("CREATE TABLE IF NOT EXISTS pack"
          + " (pack_id INTEGER PRIMARY KEY,"
          + " name TEXT,"
          + " hash TEXT,"
          + " raw_json TEXT,"
          + " active INTEGER)"); // Boolean, 1 or 0
        db.execSQL("CREATE TABLE IF NOT EXISTS bundle"
          + " (bundle_id INTEGER PRIMARY KEY,"
          + " bundle_hash TEXT,"
          + " name TEXT,"
          + " raw_json TEXT,"
          + " pack_id INTEGER,"
          + " required INTEGER," // Boolean, 1 or 0
          + " bundle_url TEXT,"
          + " complete INTEGER," // Boolean, 1 or 0
          + " fetched INTEGER)"); // Boolean, 1 or 0
      db.execSQL("CREATE TABLE IF NOT EXISTS bundle_entry"
          + " (bundle_id INTEGER,"
          + " id INTEGER,"
          + " version_id INTEGER)");
  }
  
  /**
   * Opens the snapshot entry table, then the database. The state version is read back: it stays -1
   * when the query throws SQLiteException, for example when no state table exists. Any value other
   * than DB_VERSION causes the file to be deleted and recreated through onCreate. For example, a
   * version 16 file whose migration returned early still reports 16 and is replaced by an empty
   * version 17 database.
   */
  private static void open() {
    // The entry table has to be open before getWritableDatabase, because onUpgrade reads snapshot
    // entries from it while migrating.
    if (snapshot_entry_table == null) {
      snapshot_entry_table = new SnapshotEntryTable(SNAPSHOT_ENTRY_FILENAME);
    }
    snapshot_entry_table.open();
    
    dbhelper = new DatastoreOpenHelper(Autour.getActivityContext());
    db = dbhelper.getWritableDatabase();

    int version = -1;
    try {
      final String query = "SELECT version FROM state";
      final Cursor cursor = db.rawQuery(query, null);
      cursor.moveToFirst();
      version = cursor.getInt(0);
      cursor.close();
    } catch (SQLiteException sqe) {
    }
    
    // An unknown schema version means the local DB is dropped and recreated
    if(version != DB_VERSION) {
      db.close();
      db = null;

      // delete() closes the helper and removes the database file. The new helper's
      // getWritableDatabase then finds no file and runs prime through onCreate.
      dbhelper.delete();
      dbhelper = new DatastoreOpenHelper(Autour.getActivityContext());
      db = dbhelper.getWritableDatabase();
    }
  }
  
  /** Returns a read/write connection to the Datastore for the caller to close */
  public static SQLiteDatabase newConnection() {
    SQLiteDatabase db = null;
    if (Datastore.db == null) throw new RuntimeException("Cannot create new datastore DB connection before Datastore.start()");
    db = new DatastoreOpenHelper(Autour.getAndroidApplication()).getWritableDatabase();
    return db;
  }
  
  /**
   * Returns the shared connection itself. It is null before start() and after stop().
   */
  public static SQLiteDatabase sharedConnection() {
    return Datastore.db;
  }
  
  /**
   * Does nothing while a connection is open, so repeated calls are harmless. On first launch, when
   * no database file exists, it unpacks "autour_snapshot.zip" from the assets: entries under
   * files/ go to the platform file area, entries under databases/ go to the database directory,
   * and all others are skipped. A missing asset is ignored and other I/O errors are logged. In
   * both cases open() then creates a fresh database if no file was written.
   */
  public static void start() {
    if(db == null) {
      final Context context = Autour.getAndroidApplication();
      if (!context.getDatabasePath(DATABASE_NAME).exists()) {
        try {
          Log.i("Autour", "No Autour DB, unpacking snapshot.");
          final ZipInputStream zis = new ZipInputStream(context.getAssets().open("autour_snapshot.zip"));
          try {
          for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
            final File f;
            if (ze.getName().startsWith("files/") && !ze.isDirectory()) {
              f = Platform.getFile(ze.getName());
            } else if (ze.getName().startsWith("databases/") && !ze.isDirectory()) {
              // Drops the "databases/" prefix, so an entry "databases/autourDB" lands at
              // getDatabasePath("autourDB") and becomes the database that open() finds.
              f = context.getDatabasePath(ze.getName().replace("databases/",  ""));
            } else {
              f = null;
            }

            if (f != null) {
              File p = f.getParentFile();
              p.mkdirs();
              final FileOutputStream out = new FileOutputStream(f);
              try {
                // ZipInputStream signals end of stream at the end of the current entry, so the
                // copy writes exactly one entry's bytes into the file.
                ByteStreams.copy(zis, out);
              } finally {
                out.close();
              }
            }
          }
          } finally {
            zis.close();
          }

        } catch (final FileNotFoundException fnfe) {
          // No snapshot packaged with the app.
        } catch (final IOException ioe) {
          Log.w("Snapshot", "Couldn't unpack snapshot", ioe);
        }
      }

      // Order matters: open() sets db, which every later step queries. The two getters fill the
      // active site and snapshot caches from the state row.
      Datastore.open();
      
      CollectionHandler.start(db);
      
      get_active_site();
      get_active_snapshot();
      DatastorePatch.Prefs prefs = Preferences.create(DatastorePatch.Prefs.class);
      // Each patch is recorded in preferences under its simple class name once apply() returns
      // true. A patch that returns false is attempted again on the next start.
      for (final DatastorePatch patch: DatastorePatch.PATCHES) {
        if (!prefs.applied(false, patch.getClass().getSimpleName()) && patch.apply()) {
          prefs.setApplied(true, patch.getClass().getSimpleName());
        }
      }
      LookupHandler.start(db);
    }
  }
  
  /**
   * Sets db and dbhelper to null so that a later start() passes its null check and reopens
   * everything. It then stops the handlers and closes the snapshot entry table.
   */
  private static void close() {
    db.close();
    db = null;

    dbhelper.close();
    dbhelper = null;
    
    CollectionHandler.stop();
    LookupHandler.stop();
    
    snapshot_entry_table.close();
  }
  
  public static void stop() {
    close();
  }
  
  /**
   * Cache of state.site_id, where -1 means not yet read. set_active_site stores the site's
   * version_id here, and get_site looks sites up by version_id.
   */
  private static long active_site = -1;
  
  /**
   * Reads site_id from the state row only when the cache is unset, then loads that site. When no
   * site row matches, the cache is reset to -1 so the next call reads the state row again; for
   * example, a stored id whose site was never written keeps returning null but is retried each
   * time.
   */
  public static Site get_active_site() {
    Site site;

    if(active_site < 0) {
      final String query = "SELECT site_id FROM state";
      final Cursor cursor = db.rawQuery(query, null);
      cursor.moveToFirst();
      active_site = cursor.getLong(0);
      Debug.print("get_active_site: " + active_site, DEBUG_DATASTORE);
      cursor.close();
    }
    
    site = get_site(active_site);
    Debug.print("get_active_site() selected site_id " + active_site + " site " + site, DEBUG_DATASTORE);
    if(null == site) {
      Debug.print("get_active_site missing: " + active_site, DEBUG_DATASTORE);
      active_site = -1;
    }

    return site;
  }
  
  /**
   * Resolves the active snapshot's configuration id and version id to a row of
   * application_configuration. Returns null when there is no active snapshot or no matching
   * configuration row.
   */
  public static ApplicationConfiguration get_active_application_configuration() {
    ApplicationConfiguration ac;

    Snapshot s = get_active_snapshot();

    if(null == s) {
      ac = null;
    } else {
      ac = get_application_configuration(s.configuration_id, s.configuration_version_id);
    }

    return ac;
  }
  
  /**
   * Cache of state.snapshot_id, where -1 means not yet read. clean_non_active refuses to run while
   * it is negative.
   */
  private static long active_snapshot = -1;
  
  /**
   * Same caching as get_active_site, but existence is decided by the snapshot entry table rather
   * than an SQLite row; an unknown bundle resets the cache to -1.
   */
  public static Snapshot get_active_snapshot() {
    Snapshot snapshot;
    
    if(active_snapshot == -1) {
      final String query = "SELECT snapshot_id FROM state";
      final Cursor cursor = db.rawQuery(query, null);
      cursor.moveToFirst();
      active_snapshot = cursor.getLong(0);
      Debug.print("get_active_snapshot: " + active_snapshot, DEBUG_DATASTORE);
      cursor.close();
    }
    
    snapshot = get_snapshot(active_snapshot);
    if(null == snapshot) {
      Debug.print("get_active_snapshot missing: " + active_snapshot, DEBUG_DATASTORE);
      active_snapshot = -1;
    }
    
    return snapshot;
  }
  
  public static Device get_active_device() {
    return new Device(Application.getCurrent());
  }
 
  /**
   * Current content language. It is spliced into the i18n joins of map and annotation queries,
   * keys the titles those queries return, and decides which language files clean_non_active keeps.
   * Only the two accessors below are synchronized; other methods read the field directly.
   */
  private static String language = "";
  
  public static synchronized String get_language() {
    return language;
  }
  
  public static synchronized void set_language(String language) {
    Datastore.language = language;
  }
  
  /**
   * Persists the site's version_id, not its uid, into every state row and updates the cache. A
   * null site changes nothing.
   */
  public static void set_active_site(Site site) {
    if(site == null) return;
    final ContentValues values = new ContentValues(1);
    values.put("site_id", site.version_id);
    db.update("state", values, null, null);
    active_site = site.version_id;
  }

  /**
   * Persists the snapshot's uid into every state row and updates the cache. A null snapshot
   * changes nothing.
   */
  public static void set_active_snapshot(Snapshot snapshot) {
    if(snapshot == null) return;
    final ContentValues values = new ContentValues(1);
    values.put("snapshot_id", snapshot.uid);
    db.update("state", values, null, null);
    active_snapshot = snapshot.uid;
  }

  /**
   * Removes data outside the active snapshot. It deletes other legacy snapshot rows and their
   * entries, then every version row not in the active bundle, and, unless told to keep all
   * languages, the on-disk files of other languages. It returns false without touching anything
   * when no active snapshot is cached, and otherwise reports whether every model deletion
   * succeeded.
   */
  public boolean clean_non_active(boolean preserve_data_for_all_languages) {
    boolean success = false;
    if(active_snapshot < 0) return success;
    
    success = true;
    
    // Clean the snapshot table.
    String delete_snapshot_items_where = "bundle_id != ?";
    String[] delete_snapshot_items_where_args = {Long.toString(active_snapshot)};
    db.delete("snapshot", delete_snapshot_items_where, delete_snapshot_items_where_args);
    snapshot_entry_table.deleteAllNotInBundle(active_snapshot);
    
    // The bundle's own parcel tags are used instead of the purchased tags, so content in the
    // active bundle's locked parcels survives the cleanup and stays available if the parcel is
    // bought later.
    Collection<String> parcel_tags = snapshot_entry_table.parcelTagsForBundle(active_snapshot);
    
    // Clean the version table
    int i = 0;
    beginTransaction();
    String cleanup_query = "SELECT id, version_id FROM version";
    Cursor cursor = db.rawQuery(cleanup_query, null);
    if (cursor.moveToFirst()) {
      while (true) {
        final long id = cursor.getLong(0);
        final long version_id = cursor.getLong(1);
        if (!snapshotItemExists(id, version_id, active_snapshot, parcel_tags)) {
          success &= delete_model(id, version_id);
        }
        
        if (!cursor.moveToNext()) break;
        
        ++i;
        // Every 500 rows the work is committed and the thread sleeps briefly, then a new
        // transaction starts. With 1200 rows this commits after rows 500 and 1000, and the final
        // commit after the loop covers the rest. This keeps each transaction bounded and yields
        // time to the running app.
        if (i % 500 == 0) {
          commitTransaction();
          Autour.getActivityContext().sleepIfAppStarted(500);
          beginTransaction();
        }
      }
    }
    cursor.close();
    commitTransaction();
    
    // Clean the file table
    // Files whose content language is neither empty nor the current
    // language are deleted from the file system.
    if (!preserve_data_for_all_languages) {
      // Keeps files whose content_language is empty or equals the current language. With language
      // "fr", a "de" file is removed from disk while its file and version rows stay. Any exception
      // for a single file, such as a null FileVersion, is swallowed so the scan continues.
      final String language_criteria = String.format(Locale.US, "('', '%s')", language);
      cleanup_query = String.format(Locale.US, "SELECT id, version_id FROM file WHERE content_language NOT IN %s", language_criteria);
      cursor = db.rawQuery(cleanup_query, null);
      i = 0;
      if (cursor.moveToFirst()) {
        while (true) {
          final long id = cursor.getLong(0);
          final long version_id = cursor.getLong(1);
          try {
            FileVersion file = get_file(id, version_id);
            String path = file.get_path();
            if (Platform.fileExists(path)) Platform.deleteFile(path);
          } catch (Exception e) {
          }

          if (!cursor.moveToNext()) break;
          
          ++i;
          // No transaction is needed here because only the file system changes. The pause every
          // 500 rows matches the version scan above.
          if (i % 500 == 0) Autour.getActivityContext().sleepIfAppStarted(500);
        }
      }
      cursor.close();
    }
    
    return success;
  }
  
  // Site
  // A Site holds the staging and production bundle ids and the minimum app version.
  public static Site get_site(long version_id) {
    Site site = null;

    String[] cols = { "id", "version_id", "name", "tags", "staging_id", "staging_id_min", "production_id", "production_id_min", "min_version" };
    String where = "version_id = ?";
    String[] where_args = { Long.toString(version_id) };
    Cursor cursor = db.query("site", cols, where, where_args, null, null, null);
    if(!cursor.moveToFirst()) {
      cursor.close();
    }
    else {
      site = new Site();
      site.uid = cursor.getLong(0);
      site.version_id = cursor.getLong(1);
      site.name = cursor.getString(2);
      site.tags = cursor.getString(3);
      site.staging_id = cursor.getLong(4);
      site.staging_id_min = cursor.getLong(5);
      site.production_id = cursor.getLong(6);
      site.production_id_min = cursor.getLong(7);
      site.min_version = cursor.getString(8);
      cursor.close();
    }

    return site;
  }

  /**
   * Writes all nine site columns with REPLACE and reports whether SQLite returned a row id. A null
   * site returns false.
   */
  public static boolean put_site(Site site) {
    boolean success = false;
    
    if(site == null) return success;
    
    ContentValues values = new ContentValues(9);
    values.put("id", site.uid);
    values.put("version_id", site.version_id);
    values.put("name", site.name);
    values.put("tags", site.tags);
    values.put("staging_id", site.staging_id);
    values.put("staging_id_min", site.staging_id_min);
    values.put("production_id", site.production_id);
    values.put("production_id_min", site.production_id_min);
    values.put("min_version", site.min_version);
    Debug.print("putting site " + values, DEBUG_DATASTORE);
    
    success = (db.replace("site", null, values) != -1);

    return success;
  }
  
  // ApplicationConfiguration
  // Tags, languages and home links of the app. A legacy snapshot refers to one
  // by id and version id.
  public static ApplicationConfiguration get_application_configuration(long uid, long version_id) {
    ApplicationConfiguration ac = null;
    String[] cols = { "id", "version_id", "tags", "languages", "home_link", "home_link_tablet" };
    String where = "id = ? AND version_id = ?";
    String[] where_args = {uid + "", version_id + ""};
    Cursor cursor = db.query("application_configuration", cols, where, where_args, null, null, null);
    
    if(!cursor.moveToFirst()) {
      cursor.close();
    } else {
      ac = new ApplicationConfiguration();
      ac.uid = cursor.getLong(0);
      ac.version_id = cursor.getLong(1);
      ac.tags = cursor.getString(2);
      String[] languages = cursor.getString(3).split(",");
      for(String lang : languages) {
        ac.languages.add(lang.trim());
      }
      ac.home_link = cursor.getString(4);
      ac.home_link_tablet = cursor.getString(5);
      cursor.close();
    }
    
    return ac;
  }

  /**
   * Joins the languages with bare commas, for example [en, fr] into "en,fr", which
   * get_application_configuration splits back. An empty list stores an empty string.
   */
  public static boolean put_application_configuration(ApplicationConfiguration ac) {
    boolean success = false;
    
    if(ac == null) return success;

    String lang_string = "";
    for(int i=0;i<ac.languages.size();i++) {
      lang_string += ac.languages.get(i);
      if(i+1 < ac.languages.size()) lang_string += ",";
    }
    
    ContentValues values = new ContentValues(5);
    values.put("id", ac.uid);
    values.put("version_id", ac.version_id);
    values.put("tags", ac.tags);
    values.put("languages", lang_string);
    values.put("home_link", ac.home_link);
    values.put("home_link_tablet", ac.home_link_tablet);
    success = (db.replace("application_configuration", null, values) != -1);

    return success;
  }

  /**
   * Builds a Snapshot from the entry table alone: a non-negative item count means the bundle is
   * known. Only uid and item_count are filled; an unknown bundle yields null.
   */
  public static Snapshot get_snapshot(long uid) {
    Snapshot snapshot = null;

    int item_count = snapshot_entry_table.getSnapshotItemCount(uid);
    if (item_count >= 0) {
      snapshot = new Snapshot();
      snapshot.uid = uid;
      snapshot.item_count = item_count;
    }

    return snapshot;
  }

  /** Returns a Snapshot object read from a pre-version-17 database */
  public static Snapshot get_legacy_snapshot(final SQLiteDatabase db, long uid) {
    Snapshot snapshot = null;

    String[] cols = { "configuration_id", "configuration_version_id", "num_items", "language", "state" };
    String where = "bundle_id = ?";
    String[] where_args = {uid + ""};
    Cursor cursor = db.query("snapshot", cols, where, where_args, null, null, null);
    
    if(!cursor.moveToFirst()) {
      cursor.close();
    } else {
      snapshot = new Snapshot();
      snapshot.uid = uid;
      snapshot.configuration_id = cursor.getLong(0);
      snapshot.configuration_version_id = cursor.getLong(1);
      snapshot.item_count = (int)cursor.getLong(2);
      snapshot.language = cursor.getString(3);
      snapshot.state = (int)cursor.getLong(4);
      cursor.close();
    }
    
    return snapshot;
  }

  /**
   * Writes the legacy snapshot table, whose bundle_id key makes REPLACE overwrite an earlier row
   * for the same snapshot. A null snapshot returns false.
   */
  @Deprecated
  public static boolean put_snapshot(Snapshot snapshot) {
    boolean success = false;

    if(snapshot == null) return success;
    
    ContentValues values = new ContentValues(9);
    values.put("bundle_id", snapshot.uid);
    values.put("configuration_id", snapshot.configuration_id);
    values.put("configuration_version_id", snapshot.configuration_version_id);
    values.put("num_items", snapshot.item_count);
    values.put("language", snapshot.language);
    values.put("state", snapshot.state);
    success = (db.replace("snapshot", null, values) != -1);

    return success;
  }

  /**
   * Fetches the entry from the snapshot entry table and sets cached when the version table already
   * holds that id and version_id, meaning the content is stored locally. Returns null when the
   * bundle has no such item.
   */
  public static SnapshotItem get_snapshot_item(SQLiteDatabase db, long bundle_id, long uid) {
    SnapshotItem item = snapshot_entry_table.getSnapshotItem(bundle_id, uid);

    if(null != item) {
      Cursor cursor = db.query("version", new String[] {"type"}, "id = ? AND version_id = ?", new String[] {item.uid + "", item.version_id+""}, null, null, null);
      if(null != cursor) {
        if(cursor.moveToFirst()) {
          item.cached = true;
        }
        cursor.close();
      }
    }

    return item;
  }

  public static SnapshotItem get_snapshot_item(long bundle_id, long uid) {
    return get_snapshot_item(db, bundle_id, uid);
  }

  /**
   * Returns one page of a bundle's entries, marking each one cached when its version row exists.
   * One compiled statement is rebound for every item. When no row matches, simpleQueryForString
   * throws SQLiteDoneException, a subclass of SQLiteException, which is caught and leaves cached
   * false.
   */
  public static List<SnapshotItem> get_snapshot_items(long bundle_id, int offset, int length) {
    Debug.print("getting snapshot items at " + offset + " length " + length, DEBUG_DATASTORE);
    List<SnapshotItem> items = snapshot_entry_table.getSnapshotItems(bundle_id, offset, length);

    String query = "SELECT type FROM version WHERE id = ? AND version_id = ?;";
    SQLiteStatement stmt = db.compileStatement(query);
    for(SnapshotItem snapshot_item : items) {
      stmt.bindLong(1, snapshot_item.uid);
      stmt.bindLong(2, snapshot_item.version_id);
      
      try {
        final String type = stmt.simpleQueryForString();
        if (null != type) {
          snapshot_item.cached = true;
        }
      }
      catch (final SQLiteException sqe) {}
    }
    
    stmt.close();
    return items;
  }
  
  /**
   * Parsing of the raw snapshot bytes and storage of the entries are handled by
   * SnapshotEntryTable.
   */
  public static boolean load_snapshot_entries(Snapshot snapshot, byte[] snapshot_data) {
    return snapshot_entry_table.addSnapshot(snapshot, snapshot_data);
  }
  
  /**
   * Wraps the id in a Snapshot carrying only its uid, for callers that have no Snapshot object.
   */
  public static boolean load_snapshot_entries(long snapshot_id, byte[] snapshot_data) {
    Snapshot snapshot = new Snapshot();
    snapshot.uid = snapshot_id;
    return snapshot_entry_table.addSnapshot(snapshot, snapshot_data);
  }

  public static boolean load_snapshot_entries(long snapshot_id, List<SnapshotItem> snapshot_items) {
    return snapshot_entry_table.addSnapshotEntries(snapshot_id, snapshot_items);
  }
  
  /**
   * Checks against the cached active snapshot, with purchased tags deciding which locked parcels
   * are visible.
   */
  public static boolean snapshotItemExists(long uid, long version_id) {
    return snapshotItemExists(uid, version_id, active_snapshot);
  }
  
  /**
   * Checks if a item is present in the given snapshot. If a purchased tag
   * doesn't appear in the downloaded tags list but the bundle has a locked
   * parcel, the content may exist on the disk but should not be presented to
   * the user.
   * 
   * @param id The item ID
   * @param version_id The item version ID
   * @return True if the item is available
   */
  private static boolean snapshotItemExists(long id, long version_id, long snapshot_id) {
    boolean exists = false;
    
    if(snapshot_id < 0) return exists;
    
    exists = snapshotItemExists(id, version_id, snapshot_id, get_purchased_tags());
    
    return exists;
  }
  
  /**
   * The tag collection is passed through unchanged. Callers choose purchased tags for what the
   * user may see, or a bundle's parcel tags to include locked content.
   */
  private static boolean snapshotItemExists(long id, long version_id, long snapshot_id, Collection<String> tags) {
    boolean exists = false;
    
    if(snapshot_id < 0) return exists;
    
    exists = snapshot_entry_table.snapshotItemExists(id, version_id, snapshot_id, tags);

    return exists;
  }
  
  /**
   * Cached list of fully downloaded tags, where null means reload. set_tag_state clears it so the
   * next read sees the change. Callers receive the cached list itself.
   */
  private static ArrayList<String> purchasedTags = null;
  /**
   * Loads only tags whose state is FULLY_DOWNLOADED, so a tag that is PURCHASED but not yet
   * downloaded does not unlock content. Synchronized so the lazy load runs once.
   */
  public static synchronized Collection<String> get_purchased_tags() {
    if (Datastore.purchasedTags == null) {
      Datastore.purchasedTags = new ArrayList<String>();
      final String query = "SELECT tag FROM purchased_tags WHERE state = " + TagState.FULLY_DOWNLOADED.ordinal();
      final Cursor cursor = db.rawQuery(query, new String[0]);
      while (cursor.moveToNext()) {
        Datastore.purchasedTags.add(cursor.getString(0));
      }
      cursor.close();
    }
    return Datastore.purchasedTags;
  }
  
  // iVersionedModel
  // Methods below can apply to all models, not just one type.
  public static boolean exists_model(long id, long version_id) {
    boolean exists;
    
    String query = "SELECT 1 FROM version WHERE id = ? AND version_id = ?";
    String[] args = {Long.toString(id), Long.toString(version_id)};
    Cursor cursor = db.rawQuery(query, args);
    exists = cursor.moveToFirst();

    cursor.close();
    return exists;
  }
  
  // If version_id is negative, the snapshot is used to find the appropriate version.
  // An id_column of 0 means the given id is used for every row.
  private static boolean advance_cursor_to_version_id(Cursor cursor, int version_column, long id, int id_column, long version_id, long snapshot_id) {
    boolean success = false;
    
    if(cursor.moveToFirst()) {
      do {
        if(id_column != 0) id = cursor.getLong(id_column);
        long version_id_col = cursor.getLong(version_column);

        if((version_id < 0 && snapshotItemExists(id, version_id_col, snapshot_id)) || (version_id == version_id_col)) {
          success = true;
          break;
        }
      } while (cursor.moveToNext());
    }
    return success;
  }
  
  /**
   * Reads the type string of any stored version of the id and maps it back to its registered class
   * by a linear scan. Returns null when the id is unknown or its type is not registered.
   */
  public static Class<? extends VersionedModel> typeFor(long id) {
    String type = model_lookup_type(id);
    for (final Map.Entry<Class<? extends VersionedModel>, String> typeEntry: typeNames().entrySet()) {
      if (typeEntry.getValue().equals(type)) {
        return typeEntry.getKey();
      }
    }
    return null;
  }
  
  /**
   * Same reverse mapping as typeFor, keyed by the model name column instead of the id.
   */
  public static Class<? extends VersionedModel> typeForNamed(String name) {
    String type = model_lookup_type_by_name(name);
    for (final Map.Entry<Class<? extends VersionedModel>, String> typeEntry: typeNames().entrySet()) {
      if (typeEntry.getValue().equals(type)) {
        return typeEntry.getKey();
      }
    }
    return null;
  }

  /**
   * Takes the type from the first version row found for the id, ignoring snapshots. Returns null
   * when no row exists.
   */
  public static String model_lookup_type(long id) {
    String type = null;
    
    String[] cols = {"type"};
    String[] args = {Long.toString(id)};
    Cursor cursor = db.query("version", cols, "id = ?", args, null, null, null);
    if(!cursor.moveToFirst()) {
      cursor.close();
    }
    else {
      type = cursor.getString(0);
      cursor.close();
    }
    
    return type;
  }
  
  private static String model_lookup_type_by_name(String name) {
    String type = null;
    
    String[] cols = { "type" };
    String[] args = { name };
    Cursor cursor = db.query("version", cols, "name = ?", args, null, null, null);
    if(!cursor.moveToFirst()) {
      cursor.close();
    } else {
      type = cursor.getString(0);
      cursor.close();
    }
    
    return type;
  }

  /**
   * Compiled on first use and reused for every model this instance writes. Closed by finish().
   */
  private SQLiteStatement put_model_stmt;
  
  /**
   * Writes the model's prop_save JSON into the version table with a plain INSERT. A repeated (id,
   * version_id) violates the primary key, executeInsert returns -1, and the LookupHandler is not
   * told about the model. Only a successful insert is indexed.
   */
  private boolean put_model(VersionedModel model, String type) {
    boolean inserted = true;
    
    if (put_model_stmt == null) {
      String query = "INSERT INTO version (id, version_id, type, name, tags, content) VALUES (?, ?, ?, ?, ?, ?);";
      put_model_stmt = db.compileStatement(query);
    }
    
    SQLiteStatement stmt = put_model_stmt;
    stmt.bindLong(1, model.uid);
    stmt.bindLong(2, model.version_id);
    stmt.bindString(3, type);
    stmt.bindString(4, model.name);
    stmt.bindString(5, model.tags);
    JSONObject json = model.prop_save();
    stmt.bindString(6, JSON.toJSON(json));
    
    if(stmt.executeInsert() == -1) inserted = false;
    if(inserted) lookupHandler.put_model(model.uid, model.version_id, type, json);
    
    return inserted;
  }
  
  /**
   * Returns false right away when no version row of the id exists. Otherwise it deletes the exact
   * version row, then the rows of the type's side table for file, map and annotation types. The
   * LookupHandler entry is removed in every case that passes the first check. Success requires
   * every delete to have removed rows.
   */
  private static boolean delete_model(long id, long version_id) {
    boolean success = false;
    
    String type = model_lookup_type(id);
    if(type == null) return success;
    
    success = true;

    String[] args = {Long.toString(id), Long.toString(version_id)};
    if(db.delete("version", "id = ? AND version_id = ?", args) <= 0) success = false;

    if("file".equals(type)) {
      success &= delete_file(id, version_id);
    } else if("map".equals(type)) {
      success &= delete_map(id, version_id);
    } else if("annotation".equals(type)) {
      success &= delete_annotation(id, version_id);
    }
    
    LookupHandler.delete_model(id, version_id);
    
    return success;
  }
  
  /**
   * Deletes the i18n rows first, then the main rows, and reports true only if both removed
   * something. A map with no titles therefore reports false even though its map row was deleted.
   */
  private static boolean delete_model_table_data(String table, long id, long version_id) {
    boolean success = true;
    
    String[] args = {Long.toString(id), Long.toString(version_id)};
    success &= db.delete(table + "_i18n", "id = ? AND version_id = ?", args) > 0;
    success &= db.delete(table, "id = ? AND version_id = ?", args) > 0;
    
    return success;
  }

  // Map Model with Annotations
  public static SiteMap get_map(long id) {
    return get_map(id, -1, true);
  }
  
  public static SiteMap get_map(long id, long version_id, boolean check_snapshot) {
    return get_map(id, version_id, check_snapshot, "");
  }

  /**
   * Each positive id or version and each non-empty name adds a condition. For id 42, version -1
   * and no name the clause becomes " WHERE  map.id = 42". The name is bound as a parameter while
   * the numbers are formatted in. The title column comes from a LEFT JOIN on the current language,
   * so it is null when that translation is missing.
   */
  public static SiteMap get_map(long id, long version_id, boolean check_snapshot, String map_name) {
    String criteria = "";
    String query = "SELECT map.id, map.version_id, title, name, tags, touch_regions, image";
    query += " FROM map";
    query += String.format(Locale.US, " LEFT JOIN map_i18n ON map.id = map_i18n.id AND map.version_id = map_i18n.version_id AND map_i18n.language = '%s'", language);
    query += " WHERE";

    if(id > 0) criteria += String.format(Locale.US, " %s map.id = %d", (criteria.length() > 0 ? " AND" : ""), id);
    if(version_id > 0) criteria += String.format(Locale.US, " %s map.version_id = %d", (criteria.length() > 0 ? " AND" : ""), version_id);
    if(map_name.length() > 0) criteria += String.format(Locale.US, " %s name = ?", (criteria.length() > 0 ? " AND" : ""));

    query += criteria;
    Cursor cursor = db.rawQuery(query, map_name.length() > 0 ? new String[] { map_name } : null);
    
    SiteMap m = null;
    if (cursor.moveToFirst()) {
      m = new SiteMap();
      m.uid = cursor.getLong(0);
      m.version_id = cursor.getLong(1);

      // When check_snapshot is set, skip rows that are not in the active snapshot.
      if(check_snapshot) {
        while(!snapshotItemExists(m.uid, m.version_id)) {
          if(!cursor.moveToNext()) {
            cursor.close();
            return null;
          }
          m.uid = cursor.getLong(0);
          m.version_id = cursor.getLong(1);
        }
      }
      
      m.title.put(language, cursor.getString(2));
      m.name = cursor.getString(3);
      m.tags = cursor.getString(4);

      // Parses each "(x, y, w, h, link)" group that put_map wrote. For "(0.100000, 0.200000,
      // 0.300000, 0.400000, 17)," this gives x 0.1, y 0.2, w 0.3, h 0.4 and link "17". A group
      // with a non-numeric coordinate is skipped: end already points at its ")" so the next search
      // starts past it. The loop ends when no further "(" or ")" is found.
      final String touch = cursor.getString(5);
      int start = 0, end = 0;
      while (start >= 0) {
        start = touch.indexOf("(", end);
        if (start < 0) break;

        end = touch.indexOf(")", start);
        if (end < 0) break;

        final String[] tokens = touch.substring(start + 1, end).split(",");

        SiteMap.TouchRegion r = m.newTouchRegion();
        try {
          r.x = Float.parseFloat(tokens[0]);
          r.y = Float.parseFloat(tokens[1]);
          r.w = Float.parseFloat(tokens[2]);
          r.h = Float.parseFloat(tokens[3]);
        } catch (final NumberFormatException nfe) {
          continue;
        }

        r.link = tokens[4].trim();

        m.touch_regions.add(r);
      }
      
      m.image = cursor.getString(6);
      
      cursor.close();
    }
    else {
      cursor.close();
    }
    
    return m;
  }

  /**
   * Passing -1 for id and version leaves only the name condition, and the result is restricted to
   * the active snapshot.
   */
  public static SiteMap get_map(String map_name) {
    return get_map(-1l, -1l, true, map_name);
  }

  /**
   * Compiled on first use and reused. Closed by finish().
   */
  private SQLiteStatement put_map_stmt;
  
  /**
   * Writes the generic version row first, then the map row, then one title row per language, and
   * returns true only if all three steps succeed. Regions are serialized with %f, six decimals
   * each, in the format get_map parses. A null item returns false and writes nothing.
   */
  public boolean put_map(SiteMap item) {
    boolean success = false;
    
    if(item == null) return success;
    
    if (put_map_stmt == null) {
      String query = "INSERT INTO map (id, version_id, name, tags, touch_regions, image) VALUES (?, ?, ?, ?, ?, ?);";
      put_map_stmt = db.compileStatement(query);
    }
    
    SQLiteStatement stmt = put_map_stmt;
    String touch_regions = "";
    for(int i=0;i<item.touch_regions.size();i++) {
      String region = "(%f, %f, %f, %f, %s),";
      region = String.format(Locale.US, region,
          item.touch_regions.get(i).x,
          item.touch_regions.get(i).y,
          item.touch_regions.get(i).w,
          item.touch_regions.get(i).h,
          item.touch_regions.get(i).link);
      touch_regions += region;
    }
    
    success = true;
    success &= put_model(item, "map");
    stmt.bindLong(1, item.uid);
    stmt.bindLong(2, item.version_id);
    stmt.bindString(3, item.name);
    stmt.bindString(4, item.tags);
    stmt.bindString(5, touch_regions);
    stmt.bindString(6, item.image);
    success &= stmt.executeInsert() != -1;
    success &= insert_or_update_i18n(item, item.title, "title", "map_i18n");

    return success;
  }
  
  public static boolean delete_map(long id, long version_id) {
    return delete_model_table_data("map", id, version_id);
  }
  
  // File
  public static Collection<FileVersion> get_files(final long snapshot_id) {
    return new AbstractCollection<FileVersion>() {
      public int size = -1;

      @Override
      public Iterator<FileVersion> iterator() {
        final String query = "SELECT f.id, f.version_id, f.name, f.tags, f.key, f.content_language, f.content_type, f.mandatory FROM file AS f";
        final Cursor cursor = db.rawQuery(query, null);

        final Iterator<FileVersion> iterator;
        if (!cursor.moveToFirst()) {
          cursor.close();
          size = 0;
          iterator = Collections.emptyIterator();

        } else {
          size = cursor.getCount();
          iterator = new AbstractIterator<FileVersion>() {
            @Override
            protected FileVersion computeNext() {
              // The finally block advances the cursor whether the row is returned or skipped by
              // continue, so every pass consumes exactly one row. The cursor is closed when rows
              // run out, or in finalize when the iterator is abandoned.
              while (!cursor.isAfterLast()) {
                // Did the cursor get closed on us?
                if (cursor.isClosed()) break;

                try {
                  final long id = cursor.getLong(0);
                  final long version_id = cursor.getLong(1);

                  if (snapshot_id >= 0 && !snapshotItemExists(id, version_id, snapshot_id)) continue;

                  return get_file(cursor);

                } finally {
                  cursor.moveToNext();
                }
              }

              cursor.close();
              return endOfData();
            }

            @Override
            protected void finalize() throws Throwable {
              cursor.close();
              super.finalize();
            }
          };
        }
        return iterator;
      }

      // When size is still unknown, a throwaway iterator is created just to count rows. Its cursor
      // is closed by that iterator's finalize method.
      @Override
      public int size() {
        if (size < 0) iterator();
        return size;
      }
    };
  }

  /**
   * Returns the first stored version of the id that belongs to the active snapshot, or null when
   * none does.
   */
  public static FileVersion get_file(long id) {
    FileVersion f = null;
    
    StringBuilder query = new StringBuilder(150);
    query.append("SELECT f.id, f.version_id, f.name, f.tags, f.key, f.content_language, f.content_type, f.mandatory");
    query.append(" FROM file AS f");
    query.append(" WHERE f.id = ?");

    String[] args = {Long.toString(id)};
    
    final Cursor cursor = db.rawQuery(query.toString(), args);
    try {
      if(!cursor.moveToFirst()) return f;

      do {
        long file_id = cursor.getLong(0);
        long file_version_id = cursor.getLong(1);
        if(snapshotItemExists(file_id, file_version_id)) {
          return get_file(cursor);
        }
      } while(cursor.moveToNext());
  
      cursor.close();
    } finally {
      cursor.close();
    }
    return f;
  }
  
  /**
   * Column positions must follow the SELECT order shared by the file queries: id, version_id,
   * name, tags, key, content_language, content_type, mandatory.
   */
  private static FileVersion get_file(Cursor cursor) {
    FileVersion f = new FileVersion();
    
    f.uid = cursor.getLong(0);
    f.version_id = cursor.getLong(1);
    f.name = cursor.getString(2);
    f.tags = cursor.getString(3);
    f.key = cursor.getString(4);
    f.content_language = cursor.getString(5);
    f.content_type = cursor.getString(6);
    f.mandatory = (cursor.getLong(7) != 0);
    
    return f;
  }
  
  /**
   * Exact lookup by id and version, ignoring snapshots. Returns null when absent.
   */
  public static FileVersion get_file(long uid, long version_id) {
    FileVersion f = null;
    
    StringBuilder query = new StringBuilder();
    query.append("SELECT f.id, f.version_id, f.name, f.tags, f.key, f.content_language, f.content_type, f.mandatory");
    query.append(" FROM file AS f");
    query.append(" WHERE f.id = ?");
    query.append(" AND f.version_id = ?");
    query.append(" LIMIT 1");
    
    String[] args = {Long.toString(uid), Long.toString(version_id)};
    Cursor cursor = db.rawQuery(query.toString(), args);
    
    if(!cursor.moveToFirst()) {
      cursor.close();
      return f;
    }
    
    f = new FileVersion();
    f.uid = cursor.getLong(0);
    f.version_id = cursor.getLong(1);
    f.name = cursor.getString(2);
    f.tags = cursor.getString(3);
    f.key = cursor.getString(4);
    f.content_language = cursor.getString(5);
    f.content_type = cursor.getString(6);
    f.mandatory = (cursor.getLong(7) != 0);

    cursor.close();
    
    return f;
  }
  
  /**
   * The stored path is "files/" plus the id, an underscore, the version id and the extension
   * string StringUtils derives from the stored name; id 12 and version 3 give "files/12_3"
   * followed by that extension. Returns an empty string when no row exists.
   */
  public static String get_file_path(long id, long version_id) {
    String path = "";
    
    // Check to see if we have the name of the file
    String query = "SELECT name FROM file AS f WHERE id = ? AND version_id = ?";
    String[] args = {Long.toString(id), Long.toString(version_id)};
    Cursor cursor = db.rawQuery(query, args);
    if (!cursor.moveToFirst()) {
      cursor.close();
    }
    else {
      // Build the stored file path from the id, version id and the name's extension
      String name = cursor.getString(0);
      cursor.close();
      String extension = StringUtils.getExtensionString(name);
      path = "files/" + id + "_" + version_id + extension;
    }
    
    return path;
  }
  
  /**
   * Builds the same "files/<id>_<version><extension>" path from the first row with this name,
   * without checking the snapshot. Returns null when no row matches.
   */
  public static String get_file_name(String name) {
    String path = null;
    String extension;
    long uid, version_id;
    
    StringBuilder query = new StringBuilder();
    query.append("SELECT f.id, f.version_id");
    query.append(" FROM file AS f WHERE name = ?");
    String[] args = {name};
    Cursor cursor = db.rawQuery(query.toString(), args);
    
    if(!cursor.moveToFirst()) {
      cursor.close();
      return path;
    }
    
    uid = cursor.getLong(0);
    version_id = cursor.getLong(1);
    cursor.close();
    extension = StringUtils.getExtensionString(name);
    path = String.format(Locale.US, "files/%d_%d%s", uid, version_id, extension);
    
    return path;
  }
  
  
  /**
   * Returns the first version with this name that is in the active snapshot, or null.
   */
  public static FileVersion get_file(String name) {
    FileVersion f = null;
    
    StringBuilder query = new StringBuilder();
    query.append("SELECT f.id, f.version_id, f.name, f.tags, f.key, f.content_language, f.content_type, f.mandatory");
    query.append(" FROM file AS f");
    query.append(" WHERE f.name = ?");
    String[] args = {name};
    Cursor cursor = db.rawQuery(query.toString(), args);
    
    if(cursor.moveToFirst()) {
      f = new FileVersion();
      
      do {
        f.uid = cursor.getLong(0);
        f.version_id = cursor.getLong(1);
        if(snapshotItemExists(f.uid, f.version_id)) {
          f.name = cursor.getString(2);
          f.tags = cursor.getString(3);
          f.key = cursor.getString(4);
          f.content_language = cursor.getString(5);
          f.content_type = cursor.getString(6);
          f.mandatory = (cursor.getLong(7) > 0);

          cursor.close();

          return f;
        }
      } while(cursor.moveToNext());
  
      cursor.close();
    } else {
      cursor.close();
    }
    return null;
  }

  /**
   * Compiled on first use and reused. Closed by finish().
   */
  private SQLiteStatement put_file_stmt;
  
  /**
   * Writes the version row, then the file row, whose (id, version_id) key rejects duplicates.
   * mandatory is stored as 1 or 0. A null argument returns false.
   */
  public boolean put_file(FileVersion f) {
    boolean success = false;
    
    if(f == null) return success;

    if (put_file_stmt == null) {
      String query = "INSERT INTO file (id, version_id, name, tags, key, content_language, content_type, mandatory) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
      put_file_stmt = db.compileStatement(query);
    }
    
    SQLiteStatement stmt = put_file_stmt;
    
    success = true;
    success &= put_model(f, "file");
    stmt.bindLong(1, f.uid);
    stmt.bindLong(2, f.version_id);
    stmt.bindString(3, f.name);
    stmt.bindString(4, f.tags);
    stmt.bindString(5, f.key);
    stmt.bindString(6, f.content_language);
    stmt.bindString(7, f.content_type);
    stmt.bindLong(8, f.mandatory ? 1 : 0);
    success &= stmt.executeInsert() != -1;

    return success;
  }
  
  /**
   * Loads the row first because the disk path is derived from it. Returns false when the row is
   * missing. Otherwise it deletes the row and, if present, the file on disk, reporting whether the
   * row delete removed anything.
   */
  public static boolean delete_file(long id, long version_id) {
    boolean success = false;
    
    FileVersion f = get_file(id, version_id);
    if(f == null) return success;
    success = true;

    // Delete the metadata.
    String[] args = {Long.toString(id), Long.toString(version_id)};
    success &= (db.delete("file", "id = ? AND version_id = ?", args) > 0);
    // Delete the actual file.
    String path = f.get_path();
    if (Platform.fileExists(path)) Platform.deleteFile(path);
    return success;
  }
  
  // Annotation
  public static Annotation get_annotation(long id) {
    return get_annotation(id, -1);
  }

  /**
   * An explicit version is taken as is. With -1 the rows are walked until one is in the active
   * snapshot, returning null if none is. The annotation text is stored under the current language,
   * and is null when the LEFT JOIN found no translation.
   */
  public static Annotation get_annotation(long id, long version_id) {
    String query = "SELECT a.id, a.version_id, a.name, a.tags, a.image, a.map, a.position_x, a.position_y, title, link";
    query += " FROM annotation AS a";
    query += String.format(Locale.US, " LEFT JOIN annotation_i18n AS ai18n ON a.id = ai18n.id AND a.version_id = ai18n.version_id AND language = '%s'", language);
    query += " WHERE";
    query += String.format(Locale.US, " a.id = %d", id);
    if (version_id != -1) query += String.format(Locale.US, " AND a.version_id = %d", version_id);
    Cursor cursor = db.rawQuery(query, null);
    
    Annotation a = null;
    
    if (!cursor.moveToFirst()) {
      cursor.close();
    }
    else {
      a = new Annotation();
      a.uid = cursor.getLong(0);
      a.version_id = cursor.getLong(1);
      // If an exact model wasn't specified, try to find a best match in the current snapshot.
      if(version_id == -1) {
        while(!snapshotItemExists(a.uid, a.version_id)) {
          if(!cursor.moveToNext()) {
            cursor.close();
            return null;
          }
          a.uid = cursor.getLong(0);
          a.version_id = cursor.getLong(1);
        }
      }
      
      a.name = cursor.getString(2);
      a.tags = cursor.getString(3);
      a.image = cursor.getString(4);
      a.parent = cursor.getLong(5);
      a.position.x = cursor.getFloat(6);
      a.position.y = cursor.getFloat(7);
      a.text.put(language, cursor.getString(8));
      a.link = cursor.getString(9);
      cursor.close();
    }
    
    return a;
  }


  /**
   * Passing zero for offset and length leaves out LIMIT and OFFSET and returns every annotation of
   * the map.
   */
  public static void get_annotations_by_map(List<Annotation> ann_list, long map_id) {
    get_annotations_by_map(ann_list, map_id, (short)0, (short)0);
  }

  /**
   * Clears the list, then fills it with the map's annotations in the active snapshot. LIMIT and
   * OFFSET are applied in SQL before the snapshot check, so a page of 10 rows with 3 outside the
   * snapshot yields 7 annotations.
   */
  public static void get_annotations_by_map(List<Annotation> ann_list, long map_id, short offset, short length) {
    ann_list.clear();
    String query = "SELECT a.id, a.version_id, a.name, a.tags, a.image, a.map, a.position_x, a.position_y, title, link";
    query += " FROM annotation AS a";
    query += String.format(Locale.US, " LEFT JOIN annotation_i18n AS ai18n ON a.id = ai18n.id AND a.version_id = ai18n.version_id AND language = '%s'", language);
    query += String.format(Locale.US, " WHERE map = %d", map_id);
    if(length > 0) query += String.format(Locale.US, " LIMIT %d", length);
    if(offset > 0) query += String.format(Locale.US, " OFFSET %d", offset);
    Cursor cursor = db.rawQuery(query, null);
    
    if (cursor.moveToFirst()) {
      do {
        Annotation a = new Annotation();
        a.uid = cursor.getLong(0);
        a.version_id = cursor.getLong(1);
        if(snapshotItemExists(a.uid, a.version_id)) {
          a.name = cursor.getString(2);
          a.tags = cursor.getString(3);
          a.image = cursor.getString(4);
          a.parent = cursor.getLong(5);
          a.position.x = cursor.getFloat(6);
          a.position.y = cursor.getFloat(7);
          a.text.put(language, cursor.getString(8));
          a.link = cursor.getString(9);
          ann_list.add(a);
        }
      } while (cursor.moveToNext());
    }
    
    cursor.close();
  }

  /**
   * Compiled on first use and reused. Closed by finish().
   */
  private SQLiteStatement put_annotation_stmt;
  
  /**
   * Writes the version row, the annotation row and the per-language text, which goes into the
   * title column of annotation_i18n. Returns true only if all three steps succeed. A null item
   * returns false.
   */
  public boolean put_annotation(Annotation item) {
    boolean success = false;
    
    if(item == null) return success;
    
    if (put_annotation_stmt == null) {
      String query = "INSERT INTO annotation (id, version_id, name, tags, image, link, map, position_x, position_y) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
      put_annotation_stmt = db.compileStatement(query);
    }
    
    SQLiteStatement stmt = put_annotation_stmt;

    success = true;
    success &= put_model(item, "annotation");
    stmt.bindLong(1, item.uid);
    stmt.bindLong(2, item.version_id);
    stmt.bindString(3, item.name);
    stmt.bindString(4, item.tags);
    stmt.bindString(5, item.image);
    stmt.bindString(6, item.link);
    stmt.bindLong(7, item.parent);
    stmt.bindDouble(8, item.position.x);
    stmt.bindDouble(9, item.position.y);
    success &= stmt.executeInsert() != -1;
    success &= insert_or_update_i18n(item, item.text, "title", "annotation_i18n");

    return success;
  }
  
  public static boolean delete_annotation(long id, long version_id) {
    return delete_model_table_data("annotation", id, version_id);
  }
  
  // Store
  public static String get_value(String key) {
    String value = null;
    
    String query = "SELECT value FROM store WHERE key = ?";
    String[] args = {key};
    Cursor cursor = db.rawQuery(query, args);
    if(!cursor.moveToFirst()) {
      cursor.close();
      return value;
    }
    value = cursor.getString(0);
    cursor.close();
    
    return value;
  }
  
  /**
   * INSERT OR REPLACE overwrites an existing value through the key's primary key. The method
   * always returns true; SQL errors surface as exceptions from execSQL.
   */
  public static boolean put_value(String key, String value) {
    String query = "INSERT OR REPLACE INTO store (key, value) VALUES (?, ?)";
    String[] args = {key, value};
    db.execSQL(query, args);
    
    return true;
  }
  
  /**
   * Always returns true, including when the key did not exist.
   */
  public static boolean delete_value(String key) {
    String query = "DELETE FROM store WHERE key = ?";
    String[] args = {key};
    db.execSQL(query, args);
    
    return true;
  }
  
  /**
   * Returns the JSON content of the id's version in the active snapshot, or null.
   */
  public static String get_version(long uid) {
    return get_version(uid, -1, active_snapshot);
  }
  
  public static String get_version(long uid, long version_id) {
    return get_version(uid, version_id, active_snapshot);
  }
      
  /**
   * A positive version_id selects that exact version. A negative one picks the first version in
   * the given snapshot. Returns the raw JSON content text, or null when nothing matches.
   */
  public static String get_version(long uid, long version_id, long snapshot_id) {
    String version = null;
    
    final String query = "SELECT v.version_id, v.content FROM version AS v WHERE v.id = ?";
    final Cursor cursor = db.rawQuery(query, new String[] {Long.toString(uid)});
    
    if(advance_cursor_to_version_id(cursor, 0, uid, 0, version_id, snapshot_id)) {
      version = cursor.getString(1);
    }

    cursor.close();
    
    return version;
  }
      
  public static String get_version_by_name(String name) {
    return get_version_by_name(name, -1, active_snapshot);
  }
  
  public static String get_version_by_name(String name, long version_id) {
    return get_version_by_name(name, version_id, active_snapshot);
  }
  
  /**
   * The id comes from column 2 of each row, because rows sharing a name can belong to different
   * ids. That is why the id argument is 0 and the id column is 2.
   */
  public static String get_version_by_name(String name, long version_id, long snapshot_id) {
    String version = null;
    
    String query = "SELECT v.version_id, v.content, v.id FROM version AS v WHERE v.name = ?";

    Cursor cursor = db.rawQuery(query, new String[] { name });
    
    if (advance_cursor_to_version_id(cursor, 0, 0, 2, version_id, snapshot_id)) {
      version = cursor.getString(1);
    }
    
    cursor.close();
    
    return version;
  }

  /** Concatenates all versions of a model type, in content, to an array, modifying the provided ByteArrayOutputStream.
   * For large amounts of data, a JsonGenerator from Jackson might be a better option.
   */
  public static void get_versions_by_type(ByteArrayOutputStream buffer, String type, int offset, int length) throws IOException {
    get_versions_by_type(buffer, type, active_snapshot, offset, length);
  }
  
  /**
   * Writes a JSON array of matching contents into buffer. Two visible rows give "[{...},{...}]",
   * and none gives "[]". LIMIT and OFFSET page the raw rows ordered by id before the snapshot
   * check, so a page can hold fewer than length items.
   */
  public static void get_versions_by_type(ByteArrayOutputStream buffer, String type, long snapshot_id, int offset, int length) throws IOException {
    final StringBuilder query = new StringBuilder();
    query.append("SELECT v.id, v.version_id, v.content");
    query.append(" FROM version as v");
    query.append(" WHERE v.type = ?");
    query.append(" ORDER BY v.id ASC");
    query.append(" LIMIT ?");
    query.append(" OFFSET ?");
    final String[] args = { type, Integer.toString(length), Integer.toString(offset) };
    final Cursor cursor = db.rawQuery(query.toString(), args);

    buffer.write('[');
    int count = 0;
    if (cursor.moveToFirst()) {
      do {
        long id = cursor.getLong(0);
        long version_id = cursor.getLong(1);

        if(snapshotItemExists(id, version_id, snapshot_id)) {
          if (count++ > 0) {
            buffer.write(',');
          }

          String version = cursor.getString(2);
          // getBytes uses the platform default charset.
          buffer.write(version.getBytes());
          } 
        } while (cursor.moveToNext());
      }

    cursor.close();

    buffer.write(']');
  }

  /**
   * A lazy collection of deserialized models. The query must return id, version_id and JSON
   * content in columns 0 to 2. Rows are kept when they are in snapshot_id, with included_parcels
   * deciding which locked parcels count. Defaults are read once, at construction: the active
   * snapshot and the purchased tags.
   */
  public static class VersionedObjectCollection<T extends VersionedModel> extends AbstractCollection<T> {
    private final static int SIZE_UNKNOWN = -1;
    
    private int size = SIZE_UNKNOWN;
    private final String query;
    private final String[] args;
    private final TypeReference<T> listType;
    private final long snapshot_id;
    private final Collection<String> included_parcels;
    
    public VersionedObjectCollection(TypeReference<T> listType) {
      this(active_snapshot, listType);
    }
    
    public VersionedObjectCollection(long snapshot_id, TypeReference<T> listType) {
      this(snapshot_id, listType, get_purchased_tags());
    }
    
    public VersionedObjectCollection(long snapshot_id, TypeReference<T> listType, Collection<String> included_parcels) {
      this(snapshot_id, listType, 
           "SELECT v.id, v.version_id, v.content, v.type FROM version as v WHERE v.type = ? ORDER BY v.id ASC",
           new String[] { typeNameForType(listType) }, included_parcels);
    }
    
    public VersionedObjectCollection(TypeReference<T> listType, String query, String[] args) {
      this(active_snapshot, listType, query, args);
    }
    
    public VersionedObjectCollection(long snapshot_id, TypeReference<T> listType, String query, String[] args) {
      this(snapshot_id, listType, query, args, get_purchased_tags());
    }
    
    public VersionedObjectCollection(long snapshot_id, TypeReference<T> listType, String query, String[] args, Collection<String> included_parcels) {
      this.snapshot_id = snapshot_id;
      this.listType = listType;
      this.query = query;
      this.args = args;
      this.included_parcels = included_parcels;
    }
    
    @Override
    public Iterator<T> iterator() {
      // Not thread-safe
      final Cursor cursor = db.rawQuery(query, args);
      // size is the raw row count before snapshot filtering, and it is recomputed by each
      // iterator() call.
      this.size = cursor.getCount();
      final Iterator<T> iterator;
      if (!cursor.moveToFirst()) {
        cursor.close();
        iterator = Collections.emptyIterator();
        
      } else {
        iterator = new AbstractIterator<T>() {

          @Override
          protected T computeNext() {
            while(!cursor.isAfterLast()) {
              // Did the cursor get closed on us?
              if(cursor.isClosed()) break;
              
              long id = cursor.getLong(0);
              long version_id = cursor.getLong(1);
              
              T result = null;
              try {
                if (!snapshotItemExists(id, version_id, snapshot_id, included_parcels)) continue;
                result = Model.objectmapper.readValue(cursor.getString(2), listType);
                
              } catch (IOException e) {
                e.printStackTrace();
                
              } finally {
                cursor.moveToNext();
              }
              
              return result;
            }

            cursor.close();
            return endOfData();
          }

          // Give up on the cursor if we didn't read out all of the objects in the Iterator
          @Override
          protected void finalize() throws Throwable {
            cursor.close();
            super.finalize();
          }
          
        };
      }
      return iterator;
    }

    /**
     * Counts by running a query through iterator() when no size is known yet. The count includes
     * rows that iteration would skip.
     */
    @Override
    public int size() {
      if(size == SIZE_UNKNOWN) {
        this.iterator();
      }
      return size;
    }
    
  }
  
  /**
   * Matches the tag as a substring through LIKE "%tag%", so a tag "tour" also matches "detour". An
   * unregistered type fails in checkNotNull before any query runs.
   */
  public static <T extends VersionedModel> Collection<T> iterateByTag(TypeReference<T> listType, String tag) {
    final Class<T> type = (Class<T>)listType.getType();
    final String typeName = Preconditions.checkNotNull(typeNames().get(type), "Type not registered: {}", type);

    StringBuilder query = new StringBuilder();
    query.append("SELECT v.id, v.version_id, v.content");
    query.append(" FROM version AS v");
    query.append(" WHERE v.type = ? AND v.tags LIKE ?");
    query.append(" ORDER BY v.id ASC");

    String[] args = { typeName, "%" + tag + "%" };
    return new VersionedObjectCollection<T>(listType, query.toString(), args);
  }

  /**
   * Snapshot filtering happens before paging here, so offset and length count only visible rows.
   * For 30 visible matches, offset 10 and length 5 add the 11th to 15th contents and return 30,
   * the total count rather than the number added. A length of 0 or less adds every match.
   */
  public static int get_versions_by_tag(List<String> root_array, String type, String tag, int offset, int length) {
    final StringBuilder query = new StringBuilder();
    query.append("SELECT v.id, v.version_id, v.content");
    query.append(" FROM version AS v");
    query.append(" WHERE v.type = ? AND v.tags LIKE ?");
    query.append(" ORDER BY v.id ASC");
    final String[] args = { type, "%" + tag + "%" };
    final Cursor cursor = db.rawQuery(query.toString(), args);

    int count = 0;
    root_array.clear();
    if (cursor.moveToFirst()) {
      do {
        long id = cursor.getLong(0);
        long version_id = cursor.getLong(1);
        
        if(snapshotItemExists(id, version_id)) {
          if ((length <= 0) || (count >= offset && count < offset + length)) {
            root_array.add(cursor.getString(2));
          }
          ++count;
        }
      } while (cursor.moveToNext());
    }

    cursor.close();

    return count;
  }

  /**
   * Compiled on first use and reused. Closed by finish().
   */
  private SQLiteStatement put_version_stmt;
  
  /**
   * Stores raw version JSON directly: id, version_id, type, name and tags are copied into their
   * columns and the whole object becomes content. A duplicate (id, version_id) makes the insert
   * fail, and the model is indexed in the LookupHandler only on success.
   */
  public boolean put_version(JSONObject version) {
    boolean success = false;
    
    if(version == null) return success;
    
    if (put_version_stmt == null) {
      String query = "INSERT INTO version (id, version_id, type, name, tags, content) VALUES (?, ?, ?, ?, ?, ?);";
      put_version_stmt = db.compileStatement(query);
    }
    
    long id = Model.int64_for_key(version, "id");
    long version_id = Model.int64_for_key(version, "version_id");
    String type = Model.string_for_key(version, "type");
    String name = Model.string_for_key(version, "name");
    String tags = Model.string_for_key(version, "tags");
    String content = JSON.toJSON(version);
    
    SQLiteStatement stmt = put_version_stmt;
    stmt.bindLong(1, id);
    stmt.bindLong(2, version_id);
    stmt.bindString(3, type);
    stmt.bindString(4, name);
    stmt.bindString(5, tags);
    stmt.bindString(6, content);
    success = stmt.executeInsert() != -1;
    
    if(success) lookupHandler.put_model(id, version_id, type, version);
    
    return success;
  }
  
  /**
   * Replaces the collection's contents with the ids that have a version in the active snapshot.
   * The ids are written into the SQL as numeric literals. An id with several visible versions is
   * added once per version wherever the collection allows duplicates.
   */
  public static void filter_available_uids(Collection<Long> uids) {
    final StringBuilder query = new StringBuilder();
    query.append("SELECT v.id, v.version_id FROM version AS v");
    query.append(" WHERE v.id IN (");
        
    boolean first = true;
    for(Long uid : uids) {
      if(!first) {
        query.append(',').append(uid);
      } else {
        query.append(uid.toString());
      }
      first = false;
    }
    
    query.append(')');
    uids.clear();

    final Cursor cursor = db.rawQuery(query.toString(), null);
    if (cursor.moveToFirst()) {
      do {
        final long uid = cursor.getLong(0);
        final long version_id = cursor.getLong(1);

        if(snapshotItemExists(uid, version_id)) {
          uids.add(uid);
        }
      } while (cursor.moveToNext());
    }

    cursor.close();
  }

  /**
   * Stored in purchased_tags as the ordinal, so reordering or inserting constants would change the
   * meaning of rows already stored.
   */
  public static enum TagState {
    DISABLED,
    PURCHASED,
    FULLY_DOWNLOADED
  }

  
  /**
   * Clears the purchased tag cache before writing so the next get_purchased_tags reloads. INSERT
   * OR REPLACE on the tag key overwrites any previous state. Returns false when the write throws.
   */
  public static synchronized boolean set_tag_state(String tag, TagState state) {
    assert(state != TagState.DISABLED);
    purchasedTags = null;
    final String query = "INSERT OR REPLACE INTO purchased_tags VALUES (?, ?)";
    boolean result = true;
    try {
      db.execSQL(query, new Object[] {tag, state.ordinal()});
    } catch (Exception e) {
      e.printStackTrace();
      result = false;
    }
    return result;
  }
  
  /**
   * Returns DISABLED when the tag has no row or its stored ordinal is beyond the known states.
   */
  public static TagState get_tag_state(String tag) {
    final String query = "SELECT state FROM purchased_tags WHERE tag = ?";
    final Cursor cursor = db.rawQuery(query, new String[] {tag});
    TagState state = TagState.DISABLED;
    if (cursor.moveToFirst()) {
      TagState[] states = TagState.values();
      int ordinal = cursor.getInt(0);
      if (ordinal < states.length) {
        state = states[ordinal];
      }
    }
    cursor.close();
    return state;
  }
  
  /** Iterates through parcels which are auto purchased on Android, updating the Datastore's state for that parcel */
  public static void autopurchase() {
    final Collection<Parcel> parcels = iterateByTag(new TypeReference<Parcel>() {}, "autopurchase_android");
    for (final Parcel parcel : parcels) {
      final TagParser parser = new TagParser();
      final String version = parser.valueForTag(parcel.tags, "autopurchase_android", "", "", null);
      if (!TextUtils.isEmpty(version)) {
        final String current_version =  Platform.getApplicationVersion();
        
        if (Platform.compareVersions(current_version, version) >= 0) {
          set_tag_state(parcel.product_tag, TagState.FULLY_DOWNLOADED);
        }
      }
    }
  }
  
  // Object readers
  
  public static Tour getTour(long id) {
    // Builds the tour through prop_load from org.json rather than through the Jackson mapper.
    // Returns null when no version exists or its JSON fails to parse.
    String tourData = get_version(id);
    JSONObject jsonTour = null;
    if (tourData != null) {
      try {
        jsonTour = new JSONObject(tourData);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Tour tour = null;
    if (jsonTour != null) {
      tour = new Tour();
      tour.prop_load(jsonTour);
    }
    return tour;
  }
  
  /**
   * Resolves the active-snapshot version of the file id to its path on disk, or returns null when
   * there is none.
   */
  public static File getFile(long id) {
    File file = null;
    FileVersion fileVersion = get_file(id);
    if (fileVersion != null) {
      file = Platform.getFile(fileVersion.get_path());
    }
    return file;
  }
  
  /**
   * Same as the id form, but looks the file up by its stored name.
   */
  public static File getFile(String id) {
    File file = null;
    FileVersion fileVersion = get_file(id);
    if (fileVersion != null) {
      file = Platform.getFile(fileVersion.get_path());
    }
    return file;
  }

  /**
   * Defers the lookup: each get() queries the datastore again, so the result follows later
   * snapshot changes.
   */
  public static Supplier<File> getFileSupplier(final long uid) {
    return new Supplier<File>() {
      public File get() {
        return getFile(uid);
      }
    };
  }

  /**
   * The class is taken from the stored type, and typeFor returns null for an unregistered type.
   */
  public static VersionedModel getVersionById(long id) {
    return getVersionById(id, active_snapshot, typeFor(id));
  }
  
  public static <T extends VersionedModel> T getVersionById(long id, Class<T> klass) {
    return getVersionById(id, active_snapshot, klass);
  }
  
  /** Gets an  object from the Datastore, using the snapshot_id to find the version to return if a versionless id
   *  is used.  Can return null!
   * @param <T> Any type extending VersionedModel that has been registered in the Datastore.
   */
  public static <T extends VersionedModel> T getVersionById(long id, long snapshot_id, Class<T> klass) {
    T result = null;
    
    // An id of 0 returns null without querying. Any exception from parsing is printed and yields
    // null.
    if (id != 0) {
      // null can be returned
      String data = get_version(id, -1, snapshot_id);
      
      
      try {
        result = Model.objectmapper.readValue(data, klass);
      } catch (Exception e) {
        e.printStackTrace();
        result = null;
      }
    }
    return result;
  }
  
  public static VersionedModel getVersionByName(String id) {
    return getVersionByName(id, active_snapshot, (Class<? extends VersionedModel>)typeForNamed(id));
  }
  
  public static <T extends VersionedModel> T getVersionByName(String id, Class<T> klass) {
    return getVersionByName(id, active_snapshot, klass);
  }
  
  /** Gets an  object from the Datastore, using the snapshot_id to find the version to return if a versionless id
   *  is used.  Can return null!
   * @param <T> Any type extending VersionedModel that has been registered in the Datastore.
   */
  public static <T extends VersionedModel> T getVersionByName(String id, long snapshot_id, Class<T> klass) {
    T result = null;
    
    // A null name returns null without querying. Parsing failures are printed and yield null.
    if (id != null) {
      // null can be returned
      String data = get_version_by_name(id, -1, snapshot_id);
      
      
      try {
        result = Model.objectmapper.readValue(data, klass);
      } catch (Exception e) {
        e.printStackTrace();
        result = null;
      }
    }
    return result;
  }
  
  public static Stop getStopById(long id) {
    return getVersionById(id, Stop.class);
  }
  
  public static Artwork getArtworkById(long id) {
    return getVersionById(id, Artwork.class);
  }
  
  /**
   * Unlike the getters above, this reads the active-snapshot version directly and parses it as an
   * Artist, printing and swallowing parse failures.
   */
  public static Artist getArtistById(long id) {
    String artistData = get_version(id);
    Artist artist = null;
    try {
      artist = Model.objectmapper.readValue(artistData, Artist.class);
    } catch (Exception e) {
      e.printStackTrace();
      artist = null;
    }
    return artist;
  }
  
  /**
   * Holds a candidate id with the number of query terms it matched. found marks whether the
   * current term has already counted it.
   */
  private static class Counter<T> {
    public Counter(final T t) {
      this.data = t;
      this.count = 1;
      this.found = true;
    }
    
    public T data;
    public int count;
    public boolean found;
  }
  
  /**
   * Splits the query on single spaces and collects the ids each term's nodes lead to. An id is
   * counted at most once per term. For "red car", an id matching both terms ends with count 2 and
   * one matching only "car" with count 1; all-terms mode returns just the first, and otherwise
   * both are returned in descending count order. A double space yields an empty term that counts
   * toward the number all-terms mode requires.
   */
  public static void getIdsByQuery(final List<Long> result, final String query, final FullTextSearch full_text_search_object, final boolean RETURN_ALL_TERMS_MATCHED) {
    result.clear();
    
    final List<Counter<Long>> building_result = new ArrayList<Counter<Long>>();
    int highest_in_building = 0;
    
    final String[] mini_queries = query.split(" ");
    
    final List<Integer> nodes = new ArrayList<Integer>();
    final List<Long> results = new ArrayList<Long>();
    
    for(int i=0; i<mini_queries.length; i++) {
      int j = 0;
      // found is reset before every term so that several hits for one term raise an id's count
      // only once.
      for(j=0; j<building_result.size(); j++) {
        building_result.get(j).found = false;
      }
      
      
      try {
        full_text_search_object.getNodesForKeyword(nodes, mini_queries[i], false);
        
        for(int n_i=0; n_i<nodes.size(); n_i++) {
          full_text_search_object.getResultsForNode(results, nodes.get(n_i));
          for(int r_i=0; r_i<results.size(); r_i++) {
            boolean notfound = true;
            for(j=0; notfound && j<building_result.size(); j++) {
              if(building_result.get(j).data.equals(results.get(r_i))) {
                if(!building_result.get(j).found) {
                  building_result.get(j).count++;
                  building_result.get(j).found = true;
                }
                
                if(highest_in_building <= building_result.get(j).count) highest_in_building = building_result.get(j).count;
                
                notfound = false;
              }
            }
            
            // A new counter starts at count 1 and already marked found for the current term.
            if(notfound) {
              Counter<Long> new_r = new Counter<Long>(results.get(r_i));
              building_result.add(new_r);
              
              if(highest_in_building <= 1) highest_in_building = 1;
            }
          }
        }
        
      } catch (final IOException ioe) {
        ioe.printStackTrace();
      }
    }
    
    if(RETURN_ALL_TERMS_MATCHED) {
      for(int i=0; i<building_result.size(); i++) {
        if(building_result.get(i).count == mini_queries.length) {
          result.add(building_result.get(i).data);
        }
      }
    }
    else {
      // Lists ids from the highest match count down to 1, keeping their discovery order within
      // each count.
      for(int h=highest_in_building; h>0; h--) {
        for(int i=0; i<building_result.size(); i++) {
          if(building_result.get(i).count == h) {
            result.add(building_result.get(i).data);
          }
        }
      }
    }
  }
  
  /**
   * Strips accents and lowercases before searching, and keeps only ids that matched every term.
   */
  public static List<Long> lazyTextQuery(final String query, final FullTextSearch full_text_search_object) {
    final List<Long> ids = new LinkedList<Long>();
    getIdsByQuery(ids, Util.removeAccents(query).toLowerCase(), full_text_search_object, true);
    return ids;
  }
  
  /**
   * Returns a lazy view: each element access reloads the model by id through getVersionById.
   */
  public static <T extends VersionedModel> List<T> eagerTextQuery(String query, FullTextSearch full_text_search_object, final Class<T> klass) {
    final List<Long> uids = lazyTextQuery(query, full_text_search_object);
    return Lists.transform(uids, new Function<Long, T>() {
      public T apply(Long uid) {
        return getVersionById(uid, klass);
      }
    });
  }
  
  /**
   * Fetches at most the first 100 tour rows by id, before snapshot filtering. It parses the
   * resulting JSON array and collects the id of each entry whose type field is "tour". Read or
   * parse failures leave the list empty.
   */
  public static List<Long> getTourIds() {
    final List<Long> tourIds = new ArrayList<Long>();
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      get_versions_by_type(baos, "tour", 0, 100);
    } catch (IOException e) {
      e.printStackTrace();
      return tourIds;
    }
    final ObjectMapper m = new ObjectMapper();
    JsonNode rootNode = null;
    try {
      rootNode = m.readValue(baos.toString(), JsonNode.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (rootNode != null) {
      for(int i=0; i < rootNode.size(); i++) {
        JsonNode tour = rootNode.get(i);
        if(tour != null) {
          JsonNode typeField = tour.get("type");
          if (typeField != null && typeField.getTextValue().equals("tour")) {
            JsonNode idField = tour.get("id");
            if (idField != null) {
              final long id = idField.getValueAsLong();
              tourIds.add(id);
            }
          }
        }
      }
    }
    return tourIds;
  }
  
  /**
   * Resetting the merged map forces typeNames() to rebuild it with the new entry.
   */
  private static void registerTypeName(String name, TypeReference<? extends VersionedModel> type) {
    typeNameDefaults.put((Class<? extends VersionedModel>)type.getType(), name);
    typeNames = null;
  }
  
  public static void registerTypeNameOverride(String name, TypeReference<? extends VersionedModel> type) {
    typeNameOverrides.put((Class<? extends VersionedModel>)type.getType(), name);
    typeNames = null;
  }
  
  /**
   * Builds the merged map lazily, defaults first and then overrides, and caches it until a
   * registration clears it.
   */
  public static Map<Class<? extends VersionedModel>, String> typeNames() {
    if (typeNames == null) {
      typeNames = ImmutableMap.<Class<? extends VersionedModel>, String>builder()
          .putAll(typeNameDefaults)
          .putAll(typeNameOverrides)
          .build();
    }
    return typeNames;
  }

  /**
   * Returns null for an unregistered class.
   */
  public static <T extends VersionedModel> String typeNameFromType(Class<T> klass) {
    return typeNames().get(klass);
  }
  
  /**
   * The greedy 0* stops before the last character because .+ needs at least one. So " 0042 " gives
   * "42", "000" gives "0", and a blank code fails to match and gives "".
   */
  private static Pattern reLeadingZero = Pattern.compile("^0*(.+)");
  
  /**
   * Strips surrounding whitespace and leading zeros from a stop code, keeping
   * at least one character. Returns an empty string for a blank code.
   * @param code The stop code to strip
   * @return The stripped code, or an empty string
   */
  public static String stripCodeZeros(final String code) {
    final String s = code.trim();
    final Matcher matcher = reLeadingZero.matcher(s);
    return matcher.matches() ? matcher.group(1) : "";
  }
  
  /** Looks up a stop by its code, returning either null or  some Stop
   * with the given code.  (LookupHandler allows multiple Stops to be mapped to the same code)
   * @param code The stop code to search for
   * @return A Stop for the given code, or null
   */
  public static Stop lookupStopByCode(final String code) {
    for (final Stop stop: LookupHandler.fetch_field(K_LOOKUP_STOP_CODE, stripCodeZeros(code), Stop.class)) {
      // Only a stop with text for the current language, as Util.byLanguage decides, is returned.
      if (Util.byLanguage(stop.i18n) != null) return stop;
    }
    return null;
  }
  
  /**
   * Looks up a stop by its code, returning a list of one or more Stop
   * matching the given code. Returns an empty list if no matching stops
   * were found.
   * @param code The stop code to search for
   * @return A list of one or more matching stops, or an empty list
   */
  public static List<Stop> lookupStopsByCode(final String code) {
    final List<Stop> result = new ArrayList<Stop>();
    for (final Stop stop: LookupHandler.fetch_field(K_LOOKUP_STOP_CODE, stripCodeZeros(code), Stop.class)) {
      if (Util.byLanguage(stop.i18n) != null) {
        result.add(stop);
      }
    }
    return result;
  }
  
  /** Parses a Stop's "location" field, returning the map name for the Stop */
  public static String mapNameFromStopLocation(final String location) {
    if (!TextUtils.isEmpty(location)) {
      final String[] parts = location.split(":");
      if (parts.length > 0) {
        final String s = parts[0].trim();
        if (!TextUtils.isEmpty(s)) return s;
      }
    }
    return null;
  }
  
  /** Registers a field extractor for Stop "map" values, so fetch_field can retrieve the Stops for a map */
  public static void registerStopMapLookup() {
    LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_MAP, new LookupHandler.IFieldExtractor() {
      public List<String> getValuesForField(final JSONObject json, final String field) throws JSONException {
        final String map_name = mapNameFromStopLocation(json.getString("location"));
        return map_name != null ? ImmutableList.of(map_name) : ImmutableList.<String>of();
      }
      public int getFieldVersion(final String field) {
        return 1;
      }
    });
  }
  
  /** Looks up a Stop's Tour, using the LookupHandler.  This requires field extractors
   * for Tours or Stops to have been registered.
   * @param stop_id The ID of a Stop
   * @return A Tour which contains the Stop, or null
   */
  public static Tour tourFromStopId(final long stop_id) {
    return LookupHandler.fetch_first(K_LOOKUP_STOP_TOUR, "" + stop_id, Tour.class);
  }
  
  /** Looks up all Tours for the given Stop id, using the LookupHandler.
   * This requires field extractors for Tours or Stops to have been registered.
   * Assumes that the given id is for a Stop - passing a different versioned object will
   * not cause an exception, but no results will be found.
   * @param stop_id The ID of a Stop
   * @return A list of Tours which contain the Stop.
   */
  public static List<Tour> toursFromStopId(final long stop_id) {
    return LookupHandler.fetch_field(K_LOOKUP_STOP_TOUR, "" + stop_id, Tour.class);
  }
  
  /**
   * Throws through checkNotNull when the type was never registered.
   */
  public static String typeNameForType(TypeReference<? extends VersionedModel> listType) {
    final Class<? extends VersionedModel> type = (Class<? extends VersionedModel>)listType.getType();
    return Preconditions.checkNotNull(typeNames().get(type), "Type not registered: {}", listType.getType());
  }
  
  public static <T extends VersionedModel> Collection<T> iterate(TypeReference<T> listType) {
    return new VersionedObjectCollection<T>(listType);
  }
  
  public static <T extends VersionedModel> Collection<T> iterate(TypeReference<T> listType, final long snapshot_id) {
    return new VersionedObjectCollection<T>(snapshot_id, listType);
  }
  
  /**
   * Uses the bundle's parcel tags instead of the purchased ones, so items in parcels the user has
   * not bought are included.
   */
  public static <T extends VersionedModel> Collection<T> iterateUnpurchased(final TypeReference<T> listType, final long snapshot_id) {
    return new VersionedObjectCollection<T>(snapshot_id, listType, snapshot_entry_table.parcelTagsForBundle(snapshot_id));
  }

  /**
   * The id is aliased as _id, the column name Android cursor adapters require. Rows outside the
   * active snapshot are dropped by the predicate, which reads id and version_id from columns 0 and
   * 1.
   */
  public static Cursor cursor(TypeReference<? extends VersionedModel> listType) {
    return Cursors.filter(db.rawQuery("SELECT v.id AS _id, v.version_id, v.content FROM version as v WHERE v.type = ? ORDER BY v.id ASC", new String[] { typeNameForType(listType) }), new Predicate<Cursor>() {
      @Override public boolean apply(Cursor input) {
        return snapshotItemExists(input.getLong(0), input.getLong(1), active_snapshot);
      }
    });
  }
  
  // Falls back to English when the language has no entry
  public static <T> T byLanguage(Map<String, T> fields, String language) {
    // Returns null when neither the requested language nor "en" has a value.
    T value = fields.get(language);
    if (value == null) {
      value = fields.get("en");
    }
    return value;
  }
  
  /**
   * Expects the JSON content in column 2, as in the cursor() query. Returns null when parsing
   * fails.
   */
  public static <T extends VersionedModel> T getObject(TypeReference<T> listType, Cursor cursor) {
    T result = null;
    try {
      result = Model.objectmapper.readValue(cursor.getString(2), listType);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Loads every visible model of the type into memory before sorting.
   */
  public static <T extends VersionedModel> List<T> sortedVersions(TypeReference<T> listType, Comparator<T> comparator) {
    List<T> models = new ArrayList<T>(iterate(listType));
    Collections.sort(models, comparator);
    return models;
  }
  
  /**
   * Returns a lazy view that reloads each model on access. A null uid gives a null element and a
   * null list gives an empty immutable list.
   */
  public static <T extends VersionedModel> List<T> lazyVersionList(List<Long> uids, final Class<T> klass) {
    if (uids != null) {
      return Lists.transform(uids, new Function<Long, T>() {
        public T apply(Long uid) {
          return (uid != null ? Datastore.getVersionById(uid, klass) : null);
        }
      });
    } else {
      return ImmutableList.of();
    }
  }
  
  public static class TaggedOrdinalComparator<T extends VersionedModel> implements Comparator<T> {

    /**
     * Orders by the "ordinal" tag value, ascending, by subtracting one ordinal from the other.
     */
    public int compare(T object1, T object2) {
      int ordinal1 = new TagParser().intValueForTag(object1.tags, "ordinal");
      int ordinal2 = new TagParser().intValueForTag(object2.tags, "ordinal");
      return ordinal1 - ordinal2;
    }

  }
  
  /**
   * Because DB_VERSION is passed to the base class, SQLiteOpenHelper calls onCreate for a new file
   * and onUpgrade when the file's stored version is older.
   */
  private static class DatastoreOpenHelper extends SQLiteOpenHelper {
    private final Context context;

    DatastoreOpenHelper(final Context context) {
      super(context, DATABASE_NAME, null, DB_VERSION);
      this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      prime(db);
    }
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      // Only the 16 to 17 migration is handled. Any other upgrade, and any early return below,
      // leaves state.version unchanged, so open() then deletes and recreates the database.
      if (oldVersion == 16 && newVersion == 17) {
        // Grab the current snapshot
        Cursor cursor = db.rawQuery("SELECT snapshot_id FROM state", null);
        final long snapshotId;
        try {
          if (!cursor.moveToFirst()) return;
          snapshotId = cursor.getLong(0);
        } finally {
          cursor.close();
        }
        
        final Snapshot snapshot = get_legacy_snapshot(db, snapshotId);
        // Migration is abandoned unless a legacy snapshot exists and its state column equals 2.
        if (snapshot == null || snapshot.state != 2) return;
        
        // Fetch the languages from application_configuration table
        cursor = db.rawQuery("SELECT languages FROM application_configuration WHERE id = ? AND version_id = ?",
                             new String[]{snapshot.configuration_id + "", snapshot.configuration_version_id + ""});
        final String[] languages;
        try {
          if (!cursor.moveToFirst()) return;
          languages = cursor.getString(0).split(",");
        } finally {
          cursor.close();
        }
        
        // Collect the old device tags
        cursor = db.rawQuery("SELECT tags FROM device", null);
        String tags = "";
        if (cursor.moveToFirst()) {
          tags = cursor.getString(0);
        }
        cursor.close();
        
        // The new tables are created before the transaction, so the inserts inside it can refer to
        // them. The transaction commits only when every insert and the final version update
        // succeed.
        Datastore.createDbTables17(db);
        db.beginTransaction();
        try {
          // Set current Application tags
          final TagParser tag = new TagParser();
          final ObjectNode appJson = VersionedModel.objectmapper.createObjectNode();
          appJson.put("backup", tag.boolValueForTag(tags, "backup"));
          appJson.put("cache_all", tag.boolValueForTag(tags, "cache_all"));
          appJson.put("disabled", tag.boolValueForTag(tags, "disabled"));
          appJson.put("rental", tag.boolValueForTag(tags, "rental"));
          appJson.put("force_language_selection", tag.boolValueForTag(tags, "force_language_selection"));
          appJson.put("auto_update", tag.boolValueForTag(tags, "auto_update"));
          appJson.put("posts_headers", tag.boolValueForTag(tags, "posts_headers"));
          appJson.put("notifications", tag.valueForTag(tags, "notifications", ""));
          appJson.put("receive_push_notifications", tag.boolValueForTag(tags, "receive_push_notifications", true, true));
          appJson.put("receive_app_alerts", tag.boolValueForTag(tags, "receive_app_alerts", true, true));
          appJson.put("free_iap", tag.boolValueForTag(tags, "free_iap"));
          appJson.put("links", tag.boolValueForTag(tags, "links", true, true));
          appJson.put("zoom", tag.boolValueForTag(tags, "zoom", true, true));
          appJson.put("sharing", tag.boolValueForTag(tags, "sharing", true, true));
          appJson.put("show_alerts_on_unplug", tag.boolValueForTag(tags, "show_alerts_on_unplug"));
          appJson.put("update_on_startup", tag.boolValueForTag(tags, "update_on_startup", true, true));
          appJson.put("update_on_resume", tag.boolValueForTag(tags, "update_on_resume"));
          appJson.put("update_on_start_charge", tag.boolValueForTag(tags, "update_on_start_charge", true, true));
          appJson.put("update_on_stop_charge", tag.boolValueForTag(tags, "update_on_stop_charge"));
          appJson.put("update_period_when_charging", tag.valueForTag(tags, "update_period_when_charging", "60"));
          appJson.put("update_period_when_not_charging", tag.valueForTag(tags, "update_period_when_not_charging", "60"));
          appJson.put("dev_flag", tag.valueForTag(tags, "dev_flag", ""));
          // Add a pack
          final ObjectNode packJson = ((ArrayNode) appJson.putArray("packs")).addObject();
          packJson.put("hash", "fake pack migration hash");
          packJson.putObject("i18n").putObject("en").put("admin_title", "Migration");
          final ArrayNode langsJson = (ArrayNode) packJson.putArray("languages");
          for (String lang : languages) langsJson.add(lang);
          packJson.put("name", "db16-db17-migration");
          // Add the previous snapshot as a required bundle in that pack
          final ObjectNode bundleJson = ((ArrayNode) packJson.putArray("required_bundles")).addObject();
          bundleJson.put("name", "db16-db17-migrated-snapshot");
          bundleJson.put("hash", "fake bundle migration hash");
          bundleJson.put("files", "mixed");
          bundleJson.putArray("languages").addAll(langsJson);
          Application.setCurrent(db, appJson);
          // The pack reuses the old snapshot id as its pack_id, and the bundle row points at it.
          // The bundle id is assigned by SQLite and returned by executeInsert for use in the
          // entries below.
          db.execSQL("INSERT INTO pack (pack_id, name, hash, raw_json, active) VALUES (?, ?, ?, ?, 1)",
                     new Object[]{snapshotId, packJson.get("name").getTextValue(), packJson.get("hash").getTextValue(), packJson.toString()});
          final SQLiteStatement stmt = db.compileStatement("INSERT INTO bundle (bundle_hash, name, raw_json, pack_id, required, bundle_url, complete, fetched) VALUES (?, ?, ?, ?, 1, \"\", 1, 1)");
          stmt.bindString(1, bundleJson.get("hash").getTextValue());
          stmt.bindString(2, bundleJson.get("name").getTextValue());
          stmt.bindString(3, bundleJson.toString());
          stmt.bindLong(4, snapshotId);
          final long bundleId = stmt.executeInsert();
          // Add all of the old snapshot entries to that bundle
          final List<SnapshotItem> items = snapshot_entry_table.getSnapshotItems(snapshotId, 0, snapshot.item_count);
          for (SnapshotItem item : items) {
            db.execSQL("INSERT INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)",
                       new Object[]{item.uid, item.version_id, bundleId});
          }
          // Setting the version to 17 is what makes open() keep the migrated database instead of
          // recreating it.
          db.execSQL("UPDATE state SET version = 17");
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
      }
    }

    /**
     * Closes the helper's connection before removing the database file through the context.
     */
    public void delete() {
      this.close();
      this.context.deleteDatabase(this.getDatabaseName());
    }
  }
}
