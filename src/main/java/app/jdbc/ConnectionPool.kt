/*
 * Hands out JDBC connections wrapped so that closing the wrapper returns the real connection to a
 * stack of idle ones rather than closing it. acquire reuses the most recently returned idle
 * connection that still reports open, and otherwise calls connector. The wrapper's first close
 * calls releaseConnection, which rolls back uncommitted work and then either pools or closes the
 * connection. idleCount tracks the deque size to cap it at maxIdle, and once closed is set,
 * returned connections are closed instead of pooled.
 */
package app.jdbc

import java.sql.Connection
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ConnectionPool(
    private val maxIdle: Int = 6,
    private val connector: () -> Connection
) : AutoCloseable {
    /**
     * Both acquire and release work at the front of the deque, so reuse is last-in first-out.
     */
    private val idleConnections = ConcurrentLinkedDeque<Connection>()
    private val idleCount = AtomicInteger()
    private val closed = AtomicBoolean(false)
    private val createdCount = AtomicInteger()

    fun acquire(): Connection {
        while (true) {
            val connection = idleConnections.pollFirst()
                ?: break
            idleCount.decrementAndGet()
            // A connection whose isClosed check throws counts as dead and is dropped, and the loop
            // moves on to the next idle one.
            val alive = runCatching { !connection.isClosed }.getOrDefault(false)
            if (alive) {
                return PooledConnection(connection)
            }
        }

        createdCount.incrementAndGet()
        return PooledConnection(connector())
    }

    private fun releaseConnection(connection: Connection) {
        val healthy = runCatching {
            // Rollback discards any open transaction so the next borrower starts clean; if it
            // throws, the connection is treated as unhealthy.
            if (!connection.autoCommit) {
                connection.rollback()
            }
            !connection.isClosed
        }.getOrDefault(false)

        if (!healthy || closed.get()) {
            closeConnection(connection)
            return
        }

        // A slot is reserved before pushing: with maxIdle 6 and six idle, the count reaches 7, is
        // undone, and the connection is closed.
        val nextIdle = idleCount.incrementAndGet()
        if (nextIdle > maxIdle) {
            idleCount.decrementAndGet()
            closeConnection(connection)
            return
        }

        idleConnections.offerFirst(connection)
        // The pool may have been closed while this connection was being returned.
        if (closed.get()) {
            closeIdle()
        }
    }

    private fun closeConnection(connection: Connection) {
        runCatching { connection.close() }
    }

    override fun close() {
        closed.set(true)
        closeIdle()
    }

    private fun closeIdle() {
        while (true) {
            val connection = idleConnections.pollFirst() ?: return
            closeConnection(connection)
        }
    }

    companion object

    private inner class PooledConnection(private val delegate: Connection) : Connection by delegate {
        private val closed = AtomicBoolean(false)

        override fun close() {
            // compareAndSet makes a second close on the same wrapper do nothing, so a delegate is
            // released at most once per wrapper.
            if (closed.compareAndSet(false, true)) {
                releaseConnection(delegate)
            }
        }

        /**
         * Reports closed once the wrapper is closed, even while the delegate stays open in the
         * pool.
         */
        override fun isClosed(): Boolean = closed.get() || delegate.isClosed
    }
}
