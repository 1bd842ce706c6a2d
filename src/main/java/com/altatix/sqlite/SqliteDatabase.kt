package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import app.jdbc.ConnectionPool
import app.jdbc.PathStateException
import app.jdbc.query
import app.jdbc.rawConnection

import org.flywaydb.core.Flyway
import org.flywaydb.core.api.FlywayException
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

public class SqliteDatabase private constructor(public val databaseFile: Path, private val database: Database, private val connections: ConnectionPool) : AutoCloseable {
    private val lock = ReentrantLock()

    public fun <T> transaction(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    /**
     * Runs [block] in a transaction while holding [lock], so calls from several threads take turns.
     */
    public fun <T> lockedTransaction(block: JdbcTransaction.() -> T): T =
        lock.withLock { transaction(database) { block() } }

    /**
     * Copies WAL pages into the main database file and truncates the WAL file.
     */
    public fun checkpoint() {
        lock.withLock {
            val connection = connections.acquire()
            try {
                // VACUUM and wal_checkpoint cannot run inside an open transaction, so autocommit
                // is forced first.
                connection.autoCommit = true
                connection.createStatement().use { it.execute("PRAGMA wal_checkpoint(TRUNCATE)") }
            } finally {
                connection.close()
            }
        }
    }

    /**
     * Rewrites the database without its free pages, then truncates the WAL file as [checkpoint] does.
     */
    public fun vacuum() {
        lock.withLock {
            val connection = connections.acquire()
            try {
                // VACUUM fails inside a transaction, so autocommit is forced first.
                connection.autoCommit = true
                connection.createStatement().use {
                    it.execute("VACUUM")
                    it.execute("PRAGMA wal_checkpoint(TRUNCATE)")
                }
            } finally {
                connection.close()
            }
        }
    }

    override fun close() {
        // The pool is closed even if unregistering fails.
        runCatching { TransactionManager.closeAndUnregister(database) }
        connections.close()
    }

    public data class Schema(
        val version: Int,
        val tables: List<Table>,
        val statements: List<String> = emptyList(),
        val cache: Boolean = false,
        val migrations: String? = null,
    ) {
        init {
            require(migrations == null || !cache) {
                "A cache is made from its tables and thrown away; it has no migrations."
            }
        }
    }

    public companion object {

        /** The number of Flyway migrations run in this process: one per [open] of a file that did not
         * already carry the fingerprint its migrations are expected to produce. */
        public val openCount: AtomicInteger = AtomicInteger()

        // Each migration set's fingerprint, read from `db/sqlite/fingerprints.properties`: the first
        // 16 hex digits of its entry, parsed as an unsigned 64-bit value.
        private val fingerprints: Map<String, Long> by lazy {
            val properties = Properties()
            SqliteDatabase::class.java.classLoader
                .getResourceAsStream("db/sqlite/fingerprints.properties")
                ?.use { properties.load(it) }
            // Only the first 16 characters of each entry are used. A non-hex entry throws here on
            // first use. Without the resource the map is empty and no fingerprint is ever written.
            properties.stringPropertyNames().associateWith { name ->
                java.lang.Long.parseUnsignedLong(properties.getProperty(name).take(16), 16)
            }
        }

        public fun open(path: Path, schema: Schema): SqliteDatabase {
            Files.createDirectories(path.toAbsolutePath().parent)

            // This is 0 for files with migrations or no file yet, and -1 for an unreadable file.
            // That -1 makes a cache be deleted and never trips the newer-schema check.
            val version = if (schema.migrations == null && Files.exists(path)) readSchemaVersion(path) else 0

            // A cache is deleted when its version changes. Any other file without migrations that is
            // newer than this build stops the open.
            if (schema.cache && version != 0 && version != schema.version) deleteDatabaseFiles(path)
            if (!schema.cache && schema.migrations == null && version > schema.version) {
                throw PathStateException(path, "${path.fileName} has schema $version; this build knows ${schema.version}. Update the app.")
            }

            // Flyway runs only when the file does not carry the fingerprint this build expects for its migrations.
            val url = "jdbc:sqlite:${path.toAbsolutePath()}"
            val migrationSet = schema.migrations
            val expected = migrationSet?.let { fingerprints[it] }
            // The file counts as current only when this build has a fingerprint for its migration
            // set and the file's header matches it. A read failure gives 0 from
            // readFingerprint, so a failed read means Flyway runs.
            val current = expected != null && Files.exists(path) && readFingerprint(path) == expected
            // Holds false when there is no migration set or the file is current. Otherwise it
            // holds what applyMigrations returns, which is whether validation failed.
            val repaired = migrationSet?.takeIf { !current }?.let { applyMigrations(path, url, it, schema.tables) } ?: false

            // foreign_keys, busy_timeout, synchronous, temp_store and cache_size apply per
            // connection in SQLite, so every new pooled connection sets them again.
            val connections = ConnectionPool { DriverManager.getConnection(url).also { applyPragmas(it) } }
            val database = Database.connect(
                getNewConnection = { connections.acquire() },
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            return SqliteDatabase(path, database, connections).apply {
                try {
                    if (migrationSet != null) {
                        if (repaired) lockedTransaction {
                            // This runs only when validation failed and was repaired. It adds declared
                            // tables and columns that Flyway's run did not make.
                            SchemaUtils.create(*schema.tables.toTypedArray())
                            SchemaUtils.addMissingColumnsStatements(*schema.tables.toTypedArray()).forEach { exec(it) }
                        }
                        val missingPart = transaction { findMissingTableOrColumn(schema.tables) }
                        if (missingPart != null) {
                            // The catch below closes the pool, so its connections are not left open.
                            error("${path.fileName} lacks $missingPart, which the code reads. " +
                                "Its migrations (module/schema/sqlite/${schema.migrations}) do not make it: add one that does.")
                        }
                        // The fingerprint is written only after the missing-part check passes, so a
                        // file that fails it goes through Flyway again on the next open.
                        if (!current && expected != null) lockedTransaction { writeFingerprint(expected) }
                    } else {
                        lockedTransaction {
                            SchemaUtils.create(*schema.tables.toTypedArray())
                            SchemaUtils.addMissingColumnsStatements(*schema.tables.toTypedArray()).forEach { exec(it) }
                            schema.statements.forEach { exec(it) }
                            // readSchemaVersion reads this value on the next open.
                            rawConnection().createStatement().use { it.execute("PRAGMA user_version = ${schema.version}") }
                        }
                    }
                } catch (exc: Throwable) {
                    // A failed open closes the pool and unregisters the database, so nothing is
                    // left open.
                    close()
                    throw exc
                }
            }
        }

        // Migrates the file at `url` with Flyway, repairing it first when validation fails.
        // Returns whether validation failed.
        private fun applyMigrations(path: Path, url: String, migrationSet: String, tables: List<Table>): Boolean {
            val flyway = Flyway.configure(SqliteDatabase::class.java.classLoader)
                .dataSource(url, null, null)
                .locations("classpath:db/sqlite/$migrationSet")
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .ignoreMigrationPatterns("*:pending")
                .load()
            if (flyway.info().all().isEmpty()) error("There are no migrations for ${path.fileName} in db/sqlite/$migrationSet.")

            val validationFailed = runFlywayStep(path) { !flyway.validateWithResult().validationSuccessful }
            if (validationFailed) {
                // This is checked before repair so that the open stops with the column's name.
                val missingColumn = DriverManager.getConnection(url).use { it.findMissingColumn(tables) }
                if (missingColumn != null) throw PathStateException(
                    path,
                    "${path.fileName} lacks the column $missingColumn, which an edited migration added. " +
                        "SQLite cannot add a NOT NULL column without a default to the rows already there: " +
                        "give it a default in its table, as the migration does.",
                )
                runFlywayStep(path) { flyway.repair() }
            }
            runFlywayStep(path) { flyway.migrate() }
            // A failed migrate throws before this, so only completed runs are counted.
            openCount.incrementAndGet()
            return validationFailed
        }

        private fun <T> runFlywayStep(path: Path, step: () -> T): T = try { step() } catch (exc: FlywayException) {
            throw PathStateException(
                path,
                "${path.fileName} could not be brought up to this build's migrations: ${exc.message}",
                exc,
            )
        }

        // The file's `user_version`, 0 when unset, -1 when the file cannot be read.
        private fun readSchemaVersion(path: Path): Int = runCatching {
            DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
                connection.query("PRAGMA user_version") { it.getInt(1) }.firstOrNull() ?: 0
            }
        }.getOrDefault(-1)

        // The current fingerprint: SQLite's own `user_version` (low 32) / `application_id` (high 32).
        // 0 on any failure.
        private fun readFingerprint(path: Path): Long = runCatching {
            DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
                val userVersion = connection.query("PRAGMA user_version") { it.getInt(1) }.firstOrNull() ?: 0
                val applicationId = connection.query("PRAGMA application_id") { it.getInt(1) }.firstOrNull() ?: 0
                (applicationId.toLong() shl 32) or (userVersion.toLong() and 0xFFFF_FFFFL)
            }
        }.getOrDefault(0L)

        // Record the new fingerprint into the database's own header: low 32 bits → `user_version`,
        // high 32 bits → `application_id`, on the transaction's own connection.
        private fun JdbcTransaction.writeFingerprint(value: Long): Boolean =
            rawConnection().createStatement().use { statement ->
                statement.execute("PRAGMA user_version = ${value.toInt()}")
                statement.execute("PRAGMA application_id = ${(value ushr 32).toInt()}")
            }

        // The first declared table or column that the file lacks, read from `pragma_table_info`.
        private fun JdbcTransaction.findMissingTableOrColumn(tables: List<Table>): String? = tables.firstNotNullOfOrNull { table ->
            val actual = rawConnection().query("SELECT name FROM pragma_table_info(?)", table.tableName) { it.getString(1) }.toSet()
            when {
                actual.isEmpty() -> "the table ${table.tableName}"
                else -> table.columns.firstOrNull { it.name.trim('"') !in actual }
                    ?.let { "the column ${table.tableName}.${it.name.trim('"')}" }
            }
        }

        // The first declared NOT NULL column without a default that an existing table lacks.
        private fun Connection.findMissingColumn(tables: List<Table>): String? = tables.firstNotNullOfOrNull { table ->
            val actual = query("SELECT name FROM pragma_table_info(?)", table.tableName) { it.getString(1) }.toSet()
            when {
                // A missing table is skipped because only tables with existing rows are checked
                // here.
                actual.isEmpty() -> null
                else -> table.columns.firstOrNull { it.name.trim('"') !in actual && !it.columnType.nullable && it.defaultValueFun == null }
                    ?.let { "${table.tableName}.${it.name.trim('"')}" }
            }
        }

        private fun applyPragmas(connection: Connection) {
            connection.createStatement().use { statement ->
                statement.execute("PRAGMA journal_mode=WAL")
                statement.execute("PRAGMA synchronous=NORMAL")
                statement.execute("PRAGMA foreign_keys=ON")
                statement.execute("PRAGMA busy_timeout=5000")
                statement.execute("PRAGMA temp_store=MEMORY")
                // A negative size is in KiB, about 2000 KiB here. busy_timeout above waits up to
                // 5000 ms for a lock.
                statement.execute("PRAGMA cache_size=-2000")
            }
        }

        /**
         * The -wal and -shm siblings go too, so old WAL pages are not applied to the new file.
         */
        private fun deleteDatabaseFiles(path: Path) = listOf("", "-wal", "-shm").forEach {
            Files.deleteIfExists(path.resolveSibling("${path.fileName}$it"))
        }
    }
}
