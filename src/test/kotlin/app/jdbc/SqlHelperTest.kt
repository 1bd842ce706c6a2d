package app.jdbc

import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import kotlin.test.Test
import kotlin.test.assertEquals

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

    private fun connect(): Connection = DriverManager.getConnection("jdbc:sqlite:${dir.resolve("helper.db")}")

    @Test
    fun `update binds each type and query reads the rows back`() {
        connect().use { connection ->
            connection.createStatement().use { it.execute("CREATE TABLE v (a, b, c, d, e)") }
            assertEquals(1, update(connection, "INSERT INTO v VALUES (?, ?, ?, ?, ?)", null, true, false, byteArrayOf(1, 2), 1.5f))
            val row = connection.query("SELECT typeof(a), b, c, hex(d), typeof(e), e FROM v") { result -> (1..6).map { result.getString(it) } }
            assertEquals(listOf(listOf("null", "1", "0", "0102", "text", "1.5")), row)
        }
    }

    @Test
    fun `insertInto adds the items to an Exposed table`() {
        SqliteDatabase.open(dir.resolve("orders.db"), Schema(1, listOf(Orders))).use { database ->
            database.transaction { insertInto(this, Orders, listOf(Orders.id, Orders.order), 1..3) { arrayOf<Any?>(it, "o$it") } }
            assertEquals(listOf("o1", "o2", "o3"), database.transaction { Orders.selectAll().orderBy(Orders.id).map { it[Orders.order] } })
        }
    }
}
