/*
 * Command-line example that opens the file through the example migration set, adds the names in
 * one transaction, and prints all names sorted.
 */
package example

import java.nio.file.Path

import app.jdbc.insertInto
import app.jdbc.query
import app.jdbc.rawConnection
import com.altatix.sqlite.SqliteDatabase

import org.jetbrains.exposed.v1.core.Table

/**
 * name is the primary key, so a name already present is a conflict that ignore skips.
 */
object People : Table("people") {
    val name = text("name")
    override val primaryKey = PrimaryKey(name)
}

// Adds the names to the file, made by the migration set db/sqlite/example, and prints all rows.
fun main(args: Array<String>) {
    if (args.size < 2) {
        println("Usage: <database file> <name> <name>...")
        return
    }
    // Counter value before the open, so any rise means this open ran Flyway.
    val flywayRuns = SqliteDatabase.openCount.get()
    SqliteDatabase.open(Path.of(args[0]), SqliteDatabase.Schema(1, listOf(People), migrations = "example")).use { database ->
        val names = database.transaction {
            // Names already in the file are skipped.
            insertInto(this, People, listOf(People.name), args.drop(1), ignore = true) { arrayOf<Any?>(it) }
            rawConnection().query("SELECT name FROM people ORDER BY name") { it.getString(1) }
        }
        // Moves the WAL content into the main file before printing.
        database.checkpoint()
        names.forEach(::println)
        println("Flyway ran on this open: ${SqliteDatabase.openCount.get() > flywayRuns}")
    }
}
