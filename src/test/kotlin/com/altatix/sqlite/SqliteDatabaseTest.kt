package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import app.jdbc.PathStateException
import app.jdbc.query
import app.jdbc.rawConnection
import app.jdbc.update
import com.altatix.sqlite.SqliteDatabase.Schema
import example.People

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.junit.jupiter.api.io.TempDir

class SqliteDatabaseTest {
    @TempDir
    lateinit var dir: Path

    object Notes : Table("notes") {
        val id = integer("id")
        val body = text("body")
        override val primaryKey = PrimaryKey(id)
    }

    // The notes table again, with a column that Notes and the migration set notes lack: with a
    // default here, NOT NULL without one in RankedNotes.
    object TaggedNotes : Table("notes") {
        val id = integer("id")
        val body = text("body")
        val tag = text("tag").default("none")
        override val primaryKey = PrimaryKey(id)
    }

    object RankedNotes : Table("notes") {
        val id = integer("id")
        val body = text("body")
        val rank = integer("rank")
        override val primaryKey = PrimaryKey(id)
    }

    /**
     * These are getters, so dir is read on each use and never while the instance is built, which
     * happens before TempDir sets it.
     */
    private val file get() = dir.resolve("test.db")
    private val wal get() = dir.resolve("test.db-wal")

    /**
     * Runs raw SQL in a transaction and returns column 1 of every row as an Int.
     */
    private fun SqliteDatabase.ints(sql: String) = transaction { rawConnection().query(sql) { it.getInt(1) } }

    private fun SqliteDatabase.notes() = transaction { Notes.selectAll().orderBy(Notes.id).map { it[Notes.body] } }

    private fun SqliteDatabase.addNote(id: Int, body: String) = transaction {
        Notes.insert {
            it[Notes.id] = id
            it[Notes.body] = body
        }
    }

    @Test
    fun `open makes the folder and tables, runs the statements and stamps the version`() {
        val path = dir.resolve("a/b/plain.db")
        // The folders a/b do not exist yet.
        SqliteDatabase.open(path, Schema(3, listOf(Notes), listOf("CREATE INDEX notes_body ON notes (body)"))).use { database ->
            database.addNote(1, "one")
            assertEquals(listOf("one"), database.notes())
            assertEquals(listOf(1), database.ints("SELECT count(*) FROM sqlite_master WHERE name = 'notes_body'"))
            assertEquals(listOf(3), database.ints("PRAGMA user_version"))
        }
        // A file stamped older opens and gets the new column; one stamped newer is refused.
        SqliteDatabase.open(path, Schema(4, listOf(TaggedNotes))).use { database ->
            assertEquals(listOf("none"), database.transaction { TaggedNotes.selectAll().map { it[TaggedNotes.tag] } })
        }
        // The file now carries version 4, so asking for 3 is refused.
        assertFailsWith<PathStateException> { SqliteDatabase.open(path, Schema(3, listOf(Notes))) }
        // A failing statement stops the open and leaves no connection open.
        assertFails { SqliteDatabase.open(file, Schema(1, listOf(Notes), listOf("not SQL"))) }
        assertFalse(Files.exists(wal))
    }

    @Test
    fun `a cache of another version or not SQLite is made anew, and one of the same version is kept`() {
        // Garbage that is not a SQLite file, which a cache open must replace rather than fail on.
        Files.writeString(file, "not a database")
        SqliteDatabase.open(file, Schema(1, listOf(Notes), cache = true)).use { it.addNote(1, "old") }
        // At the same version the cached row survives.
        SqliteDatabase.open(file, Schema(1, listOf(Notes), cache = true)).use { assertEquals(listOf("old"), it.notes()) }
        SqliteDatabase.open(file, Schema(2, listOf(Notes), cache = true)).use { database ->
            assertEquals(emptyList(), database.notes())
            assertEquals(listOf(2), database.ints("PRAGMA user_version"))
        }
        // A cache cannot also name a migration set, and Schema itself refuses the pair.
        assertFailsWith<IllegalArgumentException> { Schema(1, listOf(Notes), cache = true, migrations = "example") }
    }

    @Test
    fun `a migrated file runs Flyway until it carries its fingerprint`() {
        // Baseline, since other tests also bump the shared counter.
        val runs = SqliteDatabase.openCount.get()
        repeat(2) { SqliteDatabase.open(file, Schema(1, listOf(People), migrations = "example")).close() }
        // Only the first of two opens runs Flyway, because the second finds its fingerprint.
        assertEquals(runs + 1, SqliteDatabase.openCount.get())
        // The set notes has no fingerprint entry, and db/sqlite/none has no migrations.
        repeat(2) { SqliteDatabase.open(dir.resolve("notes.db"), Schema(1, listOf(Notes), migrations = "notes")).close() }
        // Without a fingerprint, both opens run Flyway.
        assertEquals(runs + 3, SqliteDatabase.openCount.get())
        // A set with no migrations stops the open with an IllegalStateException.
        val error = assertFailsWith<IllegalStateException> { SqliteDatabase.open(dir.resolve("none.db"), Schema(1, listOf(Notes), migrations = "none")) }
        assertContains(error.message!!, "There are no migrations")
    }

    @Test
    fun `an edited migration is repaired unless a NOT NULL column without a default is missing`() {
        SqliteDatabase.open(file, Schema(1, listOf(Notes), migrations = "notes")).use { it.addNote(1, "one") }
        DriverManager.getConnection("jdbc:sqlite:$file").use {
            // Raising the stored checksum makes migration 1 look edited on the next open.
            update(it, "UPDATE flyway_schema_history SET checksum = checksum + 1 WHERE version = ?", "1")
        }
        // RankedNotes.rank is NOT NULL with no default, so it cannot be added to rows already
        // present, and the message names the column.
        val error = assertFailsWith<PathStateException> { SqliteDatabase.open(file, Schema(1, listOf(RankedNotes), migrations = "notes")) }
        assertContains(error.message!!, "notes.rank")
        // TaggedNotes.tag has a default, so the open repairs the history and the existing row gets
        // tag none.
        SqliteDatabase.open(file, Schema(1, listOf(TaggedNotes), migrations = "notes")).use { database ->
            assertEquals(listOf("none"), database.transaction { TaggedNotes.selectAll().map { it[TaggedNotes.tag] } })
        }
    }

    @Test
    fun `a declared table that the migrations do not make stops the open and writes no fingerprint`() {
        val error = assertFailsWith<IllegalStateException> {
            SqliteDatabase.open(file, Schema(1, listOf(People, Notes), migrations = "example"))
        }
        // The message names the declared table that the migrations did not create.
        assertContains(error.message!!, "the table notes")
        val runs = SqliteDatabase.openCount.get()
        SqliteDatabase.open(file, Schema(1, listOf(People), migrations = "example")).close()
        // Flyway runs again, which shows the failed open stored no fingerprint.
        assertEquals(runs + 1, SqliteDatabase.openCount.get())
    }

    @Test
    fun `transactions take the DSL and raw SQL, and locked ones take turns`() {
        SqliteDatabase.open(file, Schema(1, listOf(Notes))).use { database ->
            database.addNote(1, "dsl")
            // lockedTransaction offers the same rawConnection as transaction.
            database.lockedTransaction { update(rawConnection(), "INSERT INTO notes VALUES (?, ?)", 2, "raw") }
            assertEquals(listOf("dsl", "raw"), database.notes())

            val inside = AtomicInteger()
            val most = AtomicInteger()
            List(3) {
                thread {
                    database.lockedTransaction {
                        // most keeps the highest number of threads seen inside the block at once.
                        most.accumulateAndGet(inside.incrementAndGet(), ::maxOf)
                        // The pause keeps a thread inside long enough for the others to overlap if
                        // the lock did not hold them back.
                        Thread.sleep(50)
                        inside.decrementAndGet()
                    }
                }
            }.forEach { it.join() }
            assertEquals(1, most.get())
        }
    }

    @Test
    fun `checkpoint truncates the WAL file`() {
        SqliteDatabase.open(file, Schema(1, listOf(Notes))).use { database ->
            database.addNote(1, "one")
            // The insert went to the WAL, not yet to the main file.
            assertTrue(Files.size(wal) > 0)
            database.checkpoint()
            // A truncating checkpoint leaves the WAL file empty.
            assertEquals(0, Files.size(wal))
        }
    }

    @Test
    fun `vacuum drops the free pages and checkpoints`() {
        SqliteDatabase.open(file, Schema(1, listOf(Notes))).use { database ->
            database.transaction {
                // About 100 KB of text, so the delete frees whole pages; inside the insert lambda,
                // body resolves to Notes.body.
                repeat(100) { id -> Notes.insert { it[Notes.id] = id; it[body] = "x".repeat(1000) } }
            }
            database.transaction { Notes.deleteAll() }
            assertTrue(database.ints("PRAGMA freelist_count").single() > 0)
            database.vacuum()
            // vacuum leaves no free pages and, since it also checkpoints, an empty WAL.
            assertEquals(listOf(0), database.ints("PRAGMA freelist_count"))
            assertEquals(0, Files.size(wal))
        }
    }

    @Test
    fun `close unregisters the database and closes its connections`() {
        val database = SqliteDatabase.open(file, Schema(1, listOf(Notes)))
        database.addNote(1, "one")
        database.close()
        // SQLite removes the WAL file when the last connection to the file closes.
        assertFalse(Files.exists(wal))
        // The closed database rejects further transactions.
        assertFails { database.notes() }
    }
}
