package com.sollenia.quotes.db;

import androidx.room.k;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Creates at most one DAO of each kind per instance. The schema statements here must stay in step
 * with the migrations in Database.
 */
public final class Database_Impl extends Database {
  private volatile QuoteDao _quoteDao;

  private volatile WatchlistDao _watchlistDao;

  private volatile QuoteHistDao _quoteHistDao;

  @Override
  protected c.o.a.c_2 f(androidx.room.a configuration) {
    // 15 matches the end of the last step, MIGRATION_14_15; raising it needs a new step in
    // Database.
    k _openCallback = new k(configuration, new k.a(15) {
      @Override
      public void a(c.o.a.b_2 _db) {
        // These statements must yield the same tables, column for column, as running every
        // migration, or g reports a mismatch for upgraded databases.
        _db.r("CREATE TABLE IF NOT EXISTS `quote_data` (`symbol` TEXT NOT NULL, `last` REAL NOT NULL, `time` INTEGER NOT NULL, `closePrev` REAL NOT NULL, `lastSync` INTEGER NOT NULL, PRIMARY KEY(`symbol`))");
        _db.r("CREATE TABLE IF NOT EXISTS `watchlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `quoteId` TEXT NOT NULL, `order` INTEGER NOT NULL, `title` TEXT)");
        _db.r("CREATE TABLE IF NOT EXISTS `quote_hist` (`symbol` TEXT NOT NULL, `period` INTEGER NOT NULL, `open` REAL NOT NULL, `close` REAL NOT NULL, `high` REAL, `low` REAL, PRIMARY KEY(`symbol`, `period`))");
        _db.r("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This literal must equal the first hash string passed to k below.
        _db.r("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f165a21cf4323c9bc8f1a95036f66592')");
      }

      @Override
      public void b(c.o.a.b_2 _db) {
        // Drops all three tables before notifying each entry of h; when h is null only the drops
        // run.
        _db.r("DROP TABLE IF EXISTS `quote_data`");
        _db.r("DROP TABLE IF EXISTS `watchlist`");
        _db.r("DROP TABLE IF EXISTS `quote_hist`");
        if (Database_Impl.this.h != null) {
          for (int _i = 0, _size = Database_Impl.this.h.size(); _i < _size; _i++) {
            Database_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(c.o.a.b_2 _db) {
        if (Database_Impl.this.h != null) {
          for (int _i = 0, _size = Database_Impl.this.h.size(); _i < _size; _i++) {
            Database_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(c.o.a.b_2 _db) {
        Database_Impl.this.a_5 = _db;
        Database_Impl.this.o(_db);
        if (Database_Impl.this.h != null) {
          for (int _i = 0, _size = Database_Impl.this.h.size(); _i < _size; _i++) {
            Database_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(c.o.a.b_2 _db) {
      }

      @Override
      public void f(c.o.a.b_2 _db) {
        androidx.room.s.c_2.a(_db);
      }

      // Checks the tables in order and stops at the first one that differs, returning false with
      // the expected and found shapes; it returns true only when all three match.
      @Override
      protected k.b_2 g(c.o.a.b_2 _db) {
        final HashMap<String, androidx.room.s.f_2.a> _columnsQuoteData = new HashMap<String, androidx.room.s.f_2.a>(5);
        _columnsQuoteData.put("symbol", new androidx.room.s.f_2.a("symbol", "TEXT", true, 1, null, 1));
        _columnsQuoteData.put("last", new androidx.room.s.f_2.a("last", "REAL", true, 0, null, 1));
        _columnsQuoteData.put("time", new androidx.room.s.f_2.a("time", "INTEGER", true, 0, null, 1));
        _columnsQuoteData.put("closePrev", new androidx.room.s.f_2.a("closePrev", "REAL", true, 0, null, 1));
        _columnsQuoteData.put("lastSync", new androidx.room.s.f_2.a("lastSync", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.s.f_2.b_2> _foreignKeysQuoteData = new HashSet<androidx.room.s.f_2.b_2>(0);
        final HashSet<androidx.room.s.f_2.d_2> _indicesQuoteData = new HashSet<androidx.room.s.f_2.d_2>(0);
        final androidx.room.s.f_2 _infoQuoteData = new androidx.room.s.f_2("quote_data", _columnsQuoteData, _foreignKeysQuoteData, _indicesQuoteData);
        final androidx.room.s.f_2 _existingQuoteData = androidx.room.s.f_2.a(_db, "quote_data");
        if (!_infoQuoteData.equals(_existingQuoteData)) {
          return new k.b_2(false, "quote_data(com.sollenia.quotes.db.QuoteData).\n"
                  + " Expected:\n" + _infoQuoteData + "\n"
                  + " Found:\n" + _existingQuoteData);
        }
        final HashMap<String, androidx.room.s.f_2.a> _columnsWatchlist = new HashMap<String, androidx.room.s.f_2.a>(4);
        _columnsWatchlist.put("id", new androidx.room.s.f_2.a("id", "INTEGER", true, 1, null, 1));
        _columnsWatchlist.put("quoteId", new androidx.room.s.f_2.a("quoteId", "TEXT", true, 0, null, 1));
        _columnsWatchlist.put("order", new androidx.room.s.f_2.a("order", "INTEGER", true, 0, null, 1));
        // title is the only column marked false, as it is the only one without NOT NULL in CREATE
        // TABLE watchlist.
        _columnsWatchlist.put("title", new androidx.room.s.f_2.a("title", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.s.f_2.b_2> _foreignKeysWatchlist = new HashSet<androidx.room.s.f_2.b_2>(0);
        final HashSet<androidx.room.s.f_2.d_2> _indicesWatchlist = new HashSet<androidx.room.s.f_2.d_2>(0);
        final androidx.room.s.f_2 _infoWatchlist = new androidx.room.s.f_2("watchlist", _columnsWatchlist, _foreignKeysWatchlist, _indicesWatchlist);
        final androidx.room.s.f_2 _existingWatchlist = androidx.room.s.f_2.a(_db, "watchlist");
        if (!_infoWatchlist.equals(_existingWatchlist)) {
          return new k.b_2(false, "watchlist(com.sollenia.quotes.db.WatchlistItem).\n"
                  + " Expected:\n" + _infoWatchlist + "\n"
                  + " Found:\n" + _existingWatchlist);
        }
        final HashMap<String, androidx.room.s.f_2.a> _columnsQuoteHist = new HashMap<String, androidx.room.s.f_2.a>(6);
        // The 1 and 2 follow the positions of symbol and period in PRIMARY KEY(symbol, period);
        // columns outside the key carry 0.
        _columnsQuoteHist.put("symbol", new androidx.room.s.f_2.a("symbol", "TEXT", true, 1, null, 1));
        _columnsQuoteHist.put("period", new androidx.room.s.f_2.a("period", "INTEGER", true, 2, null, 1));
        _columnsQuoteHist.put("open", new androidx.room.s.f_2.a("open", "REAL", true, 0, null, 1));
        _columnsQuoteHist.put("close", new androidx.room.s.f_2.a("close", "REAL", true, 0, null, 1));
        // high and low are marked false because they are the nullable columns, as readDouble in
        // HistoryFetcher expects.
        _columnsQuoteHist.put("high", new androidx.room.s.f_2.a("high", "REAL", false, 0, null, 1));
        _columnsQuoteHist.put("low", new androidx.room.s.f_2.a("low", "REAL", false, 0, null, 1));
        final HashSet<androidx.room.s.f_2.b_2> _foreignKeysQuoteHist = new HashSet<androidx.room.s.f_2.b_2>(0);
        final HashSet<androidx.room.s.f_2.d_2> _indicesQuoteHist = new HashSet<androidx.room.s.f_2.d_2>(0);
        final androidx.room.s.f_2 _infoQuoteHist = new androidx.room.s.f_2("quote_hist", _columnsQuoteHist, _foreignKeysQuoteHist, _indicesQuoteHist);
        final androidx.room.s.f_2 _existingQuoteHist = androidx.room.s.f_2.a(_db, "quote_hist");
        if (!_infoQuoteHist.equals(_existingQuoteHist)) {
          return new k.b_2(false, "quote_hist(com.sollenia.quotes.db.QuoteHistRow).\n"
                  + " Expected:\n" + _infoQuoteHist + "\n"
                  + " Found:\n" + _existingQuoteHist);
        }
        return new k.b_2(true, null);
      }
    }, "f165a21cf4323c9bc8f1a95036f66592", "72aa061c3cd2917262a4288bf4446f19");
    final c.o.a.c_2.b_2 _sqliteConfig = c.o.a.c_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    final c.o.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.f_2 e() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The table names listed must match the tables created in the callback above.
    return new androidx.room.f_2(this, _shadowTablesMap, _viewTables, "quote_data","watchlist","quote_hist");
  }

  @Override
  public QuoteDao getQuoteDao() {
    // The field is volatile, so the unlocked read sees a fully set DAO; the recheck inside the
    // lock keeps two racing threads from creating two DAOs.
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
