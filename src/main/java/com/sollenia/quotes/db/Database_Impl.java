/*
 * Implements the Room database. createOpenHelper wires a RoomOpenHelper delegate for schema
 * version 15 into the configured SQLite helper factory. That delegate creates the tables on a
 * fresh file, drops them on destructive migration, checks the schema after migrating, and forwards
 * lifecycle events to the registered callbacks. The invalidation tracker watches the same three
 * tables, so observers hear of changes to them. clearAllTables empties all three in one
 * transaction. Each DAO getter builds its DAO lazily and caches it in a volatile field shared
 * across threads.
 */
package com.sollenia.quotes.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Database_Impl extends Database {
  /**
   * These volatile fields cache DAOs built on first use. Volatile lets the unlocked null check in
   * each getter see an instance that another thread has already published.
   */
  private volatile QuoteDao _quoteDao;

  private volatile WatchlistDao _watchlistDao;

  private volatile QuoteHistDao _quoteHistDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 15 is the schema version the file is opened at. RoomOpenHelper runs createAllTables for a
    // new file, or runs the registered migrations and then onValidateSchema for an older one.
    RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(15) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These statements must yield the same tables, column for column, as running every
        // migration, or onValidateSchema reports a mismatch for upgraded databases.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quote_data` (`symbol` TEXT NOT NULL, `last` REAL NOT NULL, `time` INTEGER NOT NULL, `closePrev` REAL NOT NULL, `lastSync` INTEGER NOT NULL, PRIMARY KEY(`symbol`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `watchlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `quoteId` TEXT NOT NULL, `order` INTEGER NOT NULL, `title` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quote_hist` (`symbol` TEXT NOT NULL, `period` INTEGER NOT NULL, `open` REAL NOT NULL, `close` REAL NOT NULL, `high` REAL, `low` REAL, PRIMARY KEY(`symbol`, `period`))");
        // room_master_table keeps a single row, with id 42, that carries the identity hash
        // RoomOpenHelper checks on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This literal must equal the first hash string passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f165a21cf4323c9bc8f1a95036f66592')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops all three tables before notifying each entry of mCallbacks; when mCallbacks is
        // null only the drops run.
        _db.execSQL("DROP TABLE IF EXISTS `quote_data`");
        _db.execSQL("DROP TABLE IF EXISTS `watchlist`");
        _db.execSQL("DROP TABLE IF EXISTS `quote_hist`");
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // RoomOpenHelper calls this after createAllTables on a fresh database, so the callbacks
        // find the tables already made.
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker is set up before the callbacks run,
        // so callback code that works through Room already has both in place.
        Database_Impl.this.mDatabase = _db;
        Database_Impl.this.internalInitInvalidationTracker(_db);
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Before any migration SQL runs, this removes Room's FTS sync triggers from the file; the
        // schema here declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are the name, the type, the not-null flag, the position in the primary
        // key (0 when the column is not part of it), and the default value (none here). Each map's
        // capacity matches the column count of its table.
        final HashMap<String, TableInfo.Column> _columnsQuoteData = new HashMap<String, TableInfo.Column>(5);
        _columnsQuoteData.put("symbol", new TableInfo.Column("symbol", "TEXT", true, 1, null, 1));
        _columnsQuoteData.put("last", new TableInfo.Column("last", "REAL", true, 0, null, 1));
        _columnsQuoteData.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsQuoteData.put("closePrev", new TableInfo.Column("closePrev", "REAL", true, 0, null, 1));
        _columnsQuoteData.put("lastSync", new TableInfo.Column("lastSync", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuoteData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuoteData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuoteData = new TableInfo("quote_data", _columnsQuoteData, _foreignKeysQuoteData, _indicesQuoteData);
        // TableInfo.read takes columns, foreign keys and indices from the live file. The equality
        // check fails on any difference, for example a column that is nullable when it should not
        // be.
        final TableInfo _existingQuoteData = TableInfo.read(_db, "quote_data");
        if (!_infoQuoteData.equals(_existingQuoteData)) {
          // Only the first mismatching table is reported, checked in the order quote_data,
          // watchlist, quote_hist. RoomOpenHelper turns a false result into an exception carrying
          // this expected and found text.
          return new RoomOpenHelper.ValidationResult(false, "quote_data(com.sollenia.quotes.db.QuoteData).\n"
                  + " Expected:\n" + _infoQuoteData + "\n"
                  + " Found:\n" + _existingQuoteData);
        }
        final HashMap<String, TableInfo.Column> _columnsWatchlist = new HashMap<String, TableInfo.Column>(4);
        _columnsWatchlist.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsWatchlist.put("quoteId", new TableInfo.Column("quoteId", "TEXT", true, 0, null, 1));
        _columnsWatchlist.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, 1));
        // Title is the only nullable column in watchlist, which matches the TEXT column without
        // NOT NULL in both CREATE statements for the table.
        _columnsWatchlist.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWatchlist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWatchlist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchlist = new TableInfo("watchlist", _columnsWatchlist, _foreignKeysWatchlist, _indicesWatchlist);
        final TableInfo _existingWatchlist = TableInfo.read(_db, "watchlist");
        if (!_infoWatchlist.equals(_existingWatchlist)) {
          return new RoomOpenHelper.ValidationResult(false, "watchlist(com.sollenia.quotes.db.WatchlistItem).\n"
                  + " Expected:\n" + _infoWatchlist + "\n"
                  + " Found:\n" + _existingWatchlist);
        }
        final HashMap<String, TableInfo.Column> _columnsQuoteHist = new HashMap<String, TableInfo.Column>(6);
        _columnsQuoteHist.put("symbol", new TableInfo.Column("symbol", "TEXT", true, 1, null, 1));
        // Positions 1 and 2 record the key order of PRIMARY KEY(symbol, period); a table built
        // with the key columns swapped would fail this check.
        _columnsQuoteHist.put("period", new TableInfo.Column("period", "INTEGER", true, 2, null, 1));
        _columnsQuoteHist.put("open", new TableInfo.Column("open", "REAL", true, 0, null, 1));
        _columnsQuoteHist.put("close", new TableInfo.Column("close", "REAL", true, 0, null, 1));
        _columnsQuoteHist.put("high", new TableInfo.Column("high", "REAL", false, 0, null, 1));
        _columnsQuoteHist.put("low", new TableInfo.Column("low", "REAL", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuoteHist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuoteHist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuoteHist = new TableInfo("quote_hist", _columnsQuoteHist, _foreignKeysQuoteHist, _indicesQuoteHist);
        final TableInfo _existingQuoteHist = TableInfo.read(_db, "quote_hist");
        if (!_infoQuoteHist.equals(_existingQuoteHist)) {
          return new RoomOpenHelper.ValidationResult(false, "quote_hist(com.sollenia.quotes.db.QuoteHistRow).\n"
                  + " Expected:\n" + _infoQuoteHist + "\n"
                  + " Found:\n" + _existingQuoteHist);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f165a21cf4323c9bc8f1a95036f66592", "72aa061c3cd2917262a4288bf4446f19");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the configuration builds the actual SQLite helper; the RoomOpenHelper
    // callback is how Room's create, upgrade and open steps reach it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views. Writes to these three tables are what notify observers,
    // such as LiveData queries.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "quote_data","watchlist","quote_hist");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three DELETEs commit together or not at all; if one of them fails, endTransaction in
      // the finally block rolls back the others.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `quote_data`");
      _db.execSQL("DELETE FROM `watchlist`");
      _db.execSQL("DELETE FROM `quote_hist`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs even when the deletes failed. The checkpoint copies write-ahead log pages into
      // the main file. SQLite refuses VACUUM inside a transaction, so it runs only when no outer
      // transaction is still open, which is not the case when clearAllTables is called inside
      // another transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public QuoteDao getQuoteDao() {
    // Double-checked locking: the common path returns the cached DAO without taking the lock, and
    // the second null check under the lock keeps two threads from each building one.
    if (_quoteDao != null) {
      return _quoteDao;
    } else {
      synchronized(this) {
        if(_quoteDao == null) {
          _quoteDao = new RoomQuoteDataDao(this);
        }
        return _quoteDao;
      }
    }
  }

  @Override
  public WatchlistDao getWatchlistDao() {
    if (_watchlistDao != null) {
      return _watchlistDao;
    } else {
      synchronized(this) {
        if(_watchlistDao == null) {
          _watchlistDao = new RoomWatchlistDao(this);
        }
        return _watchlistDao;
      }
    }
  }

  @Override
  public QuoteHistDao getQuoteHistDao() {
    if (_quoteHistDao != null) {
      return _quoteHistDao;
    } else {
      synchronized(this) {
        if(_quoteHistDao == null) {
          _quoteHistDao = new RoomQuoteHistDao(this);
        }
        return _quoteHistDao;
      }
    }
  }
}
