/*
 * Tests ConnectionPool through the raw connections its factory opens, recorded in order in
 * `opened`. Closing a handed-out wrapper returns its connection for reuse, and the pool's close
 * shuts only the idle ones.
 */
package app.jdbc

import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.jupiter.api.io.TempDir

class ConnectionPoolTest {
    @TempDir
    lateinit var dir: Path

    private val opened = mutableListOf<Connection>()

    /**
     * The path is read inside the factory when a connection opens, which is after TempDir has set
     * dir.
     */
    private fun pool(maxIdle: Int = 6) = ConnectionPool(maxIdle) {
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("pool.db")}").also { opened += it }
    }

    @Test
    fun `released connections are handed out again and closed with the pool`() {
        val pool = pool()
        val first = pool.acquire()
        first.close()
        assertTrue(first.isClosed)
        val held = pool.acquire()
        // The wrapper reports closed, yet the second acquire reused opened[0], so only one real
        // connection exists.
        assertEquals(1, opened.size)
        pool.acquire().close()
        pool.close()
        assertTrue(opened[1].isClosed)
        // The held connection stays open through the pool's close.
        assertFalse(opened[0].isClosed)
        // A connection given back after the pool's close is closed too.
        held.close()
        assertTrue(opened[0].isClosed)
    }

    @Test
    fun `a release rolls back, keeps at most maxIdle, counts once, and dead idle ones are skipped`() {
        val pool = pool(maxIdle = 1)
        val first = pool.acquire()
        val second = pool.acquire()
        first.createStatement().use { it.execute("CREATE TABLE t (x)") }
        first.autoCommit = false
        first.createStatement().use { it.execute("INSERT INTO t VALUES (1)") }
        first.close()
        // A second close of the same wrapper must not return it to the pool twice.
        first.close()
        second.close()
        // With maxIdle 1, the idle slot already holds opened[0], so this release closes opened[1].
        assertTrue(opened[1].isClosed)
        val again = pool.acquire()
        assertEquals(2, opened.size)
        // A count of 0 shows the uncommitted insert was rolled back on release.
        assertEquals(listOf(0), again.query("SELECT count(*) FROM t") { it.getInt(1) })
        again.close()
        opened[0].close()
        pool.acquire()
        // The idle connection was closed behind the pool's back, so acquire opens a third one.
        assertEquals(3, opened.size)
    }
}
