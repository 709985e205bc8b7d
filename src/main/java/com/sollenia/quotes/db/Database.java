/*
 * Declares the Room database with its three DAO accessors, and holds the ordered chain of schema
 * migrations that carries a stored database from version 1 up to 15. Each migration runs plain SQL
 * against the open database. Steps 1→11 and 14→15 create tables. Step 11→12 renames a table and
 * rebuilds watchlist with a renamed column. Steps 11→12, 12→13 and 13→14 rewrite stored watchlist
 * ids. The array of migrations is built once in the static initializer and handed out through
 * getAllMigrations or Companion.getMigrations.
 */
package com.sollenia.quotes.db;

public abstract class Database extends androidx.room.RoomDatabase {
    public abstract QuoteDao getQuoteDao();

    public abstract WatchlistDao getWatchlistDao();

    public abstract QuoteHistDao getQuoteHistDao();

    /**
     * Returns the shared array itself, so a caller that writes into it changes the migrations
     * every later caller sees.
     */
    public static final androidx.room.migration.Migration[] getAllMigrations() {
        return MIGRATIONS;
    }

    /**
     * Exposes the same migration array through the single instance held in the static Companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }

        public final androidx.room.migration.Migration[] getMigrations() {
            return Database.getAllMigrations();
        }
    }

    static {
        // Jumps from version 1 straight to 11. The old quote table is dropped with all its rows
        // and recreated empty. Watchlist is created only if it does not already exist, so rows in
        // an existing watchlist survive this step.
        MIGRATION_1_11 = new androidx.room.migration.Migration(1, 11) {
            @Override
            public void migrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `quote`");
                db.execSQL("CREATE TABLE IF NOT EXISTS `quote` (\n    `symbol` TEXT NOT NULL, \n    `last` REAL NOT NULL, \n    `time` INTEGER NOT NULL, \n    `closePrev` REAL NOT NULL, \n    `lastSync` INTEGER NOT NULL, \n    PRIMARY KEY(`symbol`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `watchlist` (\n    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n    `symbol` TEXT NOT NULL, \n    `order` INTEGER NOT NULL, \n    `title` TEXT)");
            }
        };
        MIGRATION_11_12 = new androidx.room.migration.Migration(11, 12) {
            @Override
            public void migrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Only the table name changes here; the columns and rows of quote carry over into
                // quote_data, which has the same shape createAllTables gives quote_data.
                db.execSQL("ALTER TABLE `quote` RENAME TO `quote_data`");
                // Moving watchlist aside to tmp and copying its rows into a freshly created table
                // renames the symbol column to quoteId without needing ALTER TABLE RENAME COLUMN.
                db.execSQL("ALTER TABLE `watchlist` RENAME TO `tmp`");
                db.execSQL("CREATE TABLE `watchlist` (\n    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n    `quoteId` TEXT NOT NULL, \n    `order` INTEGER NOT NULL, \n    `title` TEXT)");
                // The id column is not copied, so AUTOINCREMENT hands out fresh ids; order and
                // title carry over unchanged.
                db.execSQL("INSERT INTO `watchlist` (`quoteId`, `order`, `title`) \n    select `symbol`, `order`, `title` FROM `tmp`");
                db.execSQL("DROP TABLE `tmp`");
                // An exact match 'brent' becomes 'commo.brent' here, and the 13→14 step later
                // turns it into 'commo_enrg.brent'.
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'commo.brent' WHERE `quoteId` = 'brent'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = REPLACE(`quoteId`, 'bitfinex.', 'crypto.') \n    WHERE `quoteId` LIKE 'bitfinex.%'");
                // The id rewrites run in sequence after the copy, so each one sees the result of
                // the one before: 'bitfinex.MIOTAUSD' first becomes 'crypto.MIOTAUSD' through the
                // prefix rewrite, and only then 'crypto.IOTAUSD'.
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'crypto.IOTAUSD' WHERE `quoteId` = 'crypto.MIOTAUSD'");
            }
        };
        MIGRATION_12_13 = new androidx.room.migration.Migration(12, 13) {
            @Override
            public void migrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Each statement rewrites one exact id by removing the number between 'cbr.' and
                // the letters, for example 'cbr.100JPYRUB' becomes 'cbr.JPYRUB'. Ids that are not
                // listed are left alone.
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.CNYRUB' WHERE `quoteId` = 'cbr.10CNYRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.AMDRUB' WHERE `quoteId` = 'cbr.100AMDRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.HUFRUB' WHERE `quoteId` = 'cbr.100HUFRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.HKDRUB' WHERE `quoteId` = 'cbr.10HKDRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.INRRUB' WHERE `quoteId` = 'cbr.100INRRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.KZTRUB' WHERE `quoteId` = 'cbr.100KZTRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.KGSRUB' WHERE `quoteId` = 'cbr.100KGSRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.MDLRUB' WHERE `quoteId` = 'cbr.10MDLRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.NOKRUB' WHERE `quoteId` = 'cbr.10NOKRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.TJSRUB' WHERE `quoteId` = 'cbr.10TJSRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.UZSRUB' WHERE `quoteId` = 'cbr.10000UZSRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.UAHRUB' WHERE `quoteId` = 'cbr.10UAHRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.UAHRUB' WHERE `quoteId` = 'cbr.10UAHRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.CZKRUB' WHERE `quoteId` = 'cbr.10CZKRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.SEKRUB' WHERE `quoteId` = 'cbr.10SEKRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.ZARRUB' WHERE `quoteId` = 'cbr.10ZARRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.KRWRUB' WHERE `quoteId` = 'cbr.1000KRWRUB'");
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'cbr.JPYRUB' WHERE `quoteId` = 'cbr.100JPYRUB'");
            }
        };
        MIGRATION_13_14 = new androidx.room.migration.Migration(13, 14) {
            @Override
            public void migrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                db.execSQL("UPDATE `watchlist` SET `quoteId` = 'commo_enrg.brent' WHERE `quoteId` = 'commo.brent'");
            }
        };
        MIGRATION_14_15 = new androidx.room.migration.Migration(14, 15) {
            @Override
            public void migrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                // Adds the history table with a composite key, so each symbol has at most one row
                // per period value; high and low may be NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `quote_hist` (\n    `symbol` TEXT NOT NULL, \n    `period` INTEGER NOT NULL,\n    `open` REAL NOT NULL,\n    `close` REAL NOT NULL,\n    `high` REAL,\n    `low` REAL,\n    PRIMARY KEY(`symbol`, `period`))");
            }
        };
        // Room picks migrations by their start and end versions, chaining 1→11→12→13→14→15. A
        // database at any version from 2 through 10 has no matching start version in this array.
        MIGRATIONS = new androidx.room.migration.Migration[]{Database.MIGRATION_1_11, Database.MIGRATION_11_12, Database.MIGRATION_12_13, Database.MIGRATION_13_14, Database.MIGRATION_14_15};
    }

    private static final androidx.room.migration.Migration[] MIGRATIONS;
    private static final androidx.room.migration.Migration MIGRATION_1_11;
    private static final androidx.room.migration.Migration MIGRATION_11_12;
    private static final androidx.room.migration.Migration MIGRATION_12_13;
    private static final androidx.room.migration.Migration MIGRATION_13_14;
    private static final androidx.room.migration.Migration MIGRATION_14_15;
    public static final Companion Companion = new Companion();
}
