/*
 * Tests the JDBC helpers on a SQLite file in a temporary folder: update's binding of Kotlin
 * values, batchInsert's batch sizes seen through a delegating connection, and insertInto's SQL
 * built from an Exposed table and a column list.
 */
package app.jdbc

import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith

import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.SqliteDatabase.Schema

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.junit.jupiter.api.io.TempDir

class SqlHelperTest {
    @TempDir
    lateinit var dir: Path

    object Orders : Table("orders") {
        val id = integer("id")
        val order = text("order")
        override val primaryKey = PrimaryKey(id)
    }

    object Other : Table("other") {
        val id = integer("id")
    }

    /**
     * A function rather than a property, since dir is set only after the test instance is built.
     */
    private fun connect(): Connection = DriverManager.getConnection("jdbc:sqlite:${dir.resolve("helper.db")}")

    @Test
    fun `update binds each type and query reads the rows back`() {
        connect().use { connection ->
            connection.createStatement().use { it.execute("CREATE TABLE v (a, b, c, d, e)") }
            // update returns the changed row count, here 1 for the single inserted row.
            assertEquals(1, update(connection, "INSERT INTO v VALUES (?, ?, ?, ?, ?)", null, true, false, byteArrayOf(1, 2), 1.5f))
            val row = connection.query("SELECT typeof(a), b, c, hex(d), typeof(e), e FROM v") { result -> (1..6).map { result.getString(it) } }
            // null stays SQL null, true and false are stored as 1 and 0, the bytes read back as
            // hex 0102, and the Float is read back as text 1.5.
            assertEquals(listOf(listOf("null", "1", "0", "0102", "text", "1.5")), row)
        }
    }

    @Test
    fun `batchInsert sends batches of 500 and none for no items`() {
        connect().use { connection ->
            connection.createStatement().use { it.execute("CREATE TABLE n (x)") }
            val batches = mutableListOf<Int>()
            // Delegation forwards every call to the real statement and only records how many
            // statements each executeBatch sent.
            class CountingStatement(val statement: PreparedStatement) : PreparedStatement by statement {
                override fun executeBatch(): IntArray = statement.executeBatch().also { batches += it.size }
            }
            // Only the one-argument prepareStatement is wrapped, so the counts appear only if
            // batchInsert calls that overload.
            val counting = object : Connection by connection {
                override fun prepareStatement(sql: String): PreparedStatement = CountingStatement(connection.prepareStatement(sql))
            }
            batchInsert(counting, "INSERT INTO n VALUES (?)", 1..1201) { arrayOf<Any?>(it) }
            batchInsert(counting, "INSERT INTO n VALUES (?)", emptyList<Int>()) { arrayOf<Any?>(it) }
            // 1201 rows split as 500 + 500 + 201, and the empty list adds no batch.
            assertEquals(listOf(500, 500, 201), batches)
            assertEquals(listOf(1201), connection.query("SELECT count(*) FROM n") { it.getInt(1) })
        }
    }

    @Test
    fun `insertInto adds the items, skips conflicts only with ignore, and takes only the table's columns`() {
        SqliteDatabase.open(dir.resolve("orders.db"), Schema(1, listOf(Orders, Other))).use { database ->
            val columns = listOf(Orders.id, Orders.order)
            // "order" is a reserved word: the insert fails unless the name is quoted.
            database.transaction { insertInto(this, Orders, columns, 1..3) { arrayOf<Any?>(it, "o$it") } }
            database.transaction { insertInto(this, Orders, columns, 3..4, ignore = true) { arrayOf<Any?>(it, "new$it") } }
            // Without ignore, a repeated primary key fails the whole insert.
            assertFails { database.transaction { insertInto(this, Orders, columns, listOf(1)) { arrayOf<Any?>(it, "again") } } }
            // Row 3 keeps o3 because the ignored conflict left it unchanged.
            assertEquals(listOf("o1", "o2", "o3", "new4"), database.transaction { Orders.selectAll().orderBy(Orders.id).map { it[Orders.order] } })
            // An empty column list and a column that belongs to Other rather than Orders must both
            // be refused.
            for (wrong in listOf(emptyList(), listOf(Other.id))) {
                assertFailsWith<IllegalArgumentException> { database.transaction { insertInto(this, Orders, wrong, listOf(5)) { arrayOf<Any?>(it) } } }
            }
        }
    }
}
