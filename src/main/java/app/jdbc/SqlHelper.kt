/*
 * Runs parameterised SQL on a JDBC connection, including one unwrapped from an Exposed
 * transaction. Each helper prepares a statement, fills its placeholders in argument order through
 * bindParameters, and closes the statement and any result set with use. insertInto builds INSERT
 * text from the table and column metadata and passes it to batchInsert, which sends rows in
 * batches.
 */
package app.jdbc

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * The cast throws ClassCastException if the transaction's underlying object is not a JDBC
 * Connection.
 */
fun JdbcTransaction.rawConnection(): Connection {
    return connection.connection as Connection
}

/**
 * JDBC placeholders are 1-based, hence index + 1. Booleans are bound as 1 or 0, and unlisted types
 * fall back to their toString text.
 */
fun bindParameters(statement: PreparedStatement, vararg values: Any?): PreparedStatement {
    values.forEachIndexed { index, value ->
        when (value) {
            null -> statement.setObject(index + 1, null)
            is Int -> statement.setInt(index + 1, value)
            is Long -> statement.setLong(index + 1, value)
            is Double -> statement.setDouble(index + 1, value)
            is Boolean -> statement.setInt(index + 1, if (value) 1 else 0)
            is String -> statement.setString(index + 1, value)
            is ByteArray -> statement.setBytes(index + 1, value)
            else -> statement.setString(index + 1, value.toString())
        }
    }
    return statement
}

fun <T> Connection.query(sql: String, vararg values: Any?, transform: (ResultSet) -> T): List<T> {
    prepareStatement(sql).use { statement ->
        bindParameters(statement, *values).executeQuery().use { resultSet ->
            return buildList {
                while (resultSet.next()) {
                    add(transform(resultSet))
                }
            }
        }
    }
}

fun update(connection: Connection, sql: String, vararg values: Any?): Int {
    connection.prepareStatement(sql).use { statement ->
        return bindParameters(statement, *values).executeUpdate()
    }
}

fun <T> batchInsert(
    connection: Connection,
    sql: String,
    items: Iterable<T>,
    toValues: (T) -> Array<Any?>
) {
    connection.prepareStatement(sql).use { statement ->
        var count = 0
        items.forEach { item ->
            bindParameters(statement, *toValues(item)).addBatch()
            count += 1
            // A batch is flushed every 500 rows, so 1,203 items run as batches of 500, 500 and
            // 203, and an empty iterable runs none.
            if (count == 500) {
                statement.executeBatch()
                count = 0
            }
        }
        if (count > 0) {
            statement.executeBatch()
        }
    }
}

fun <T : Any> insertInto(
    transaction: JdbcTransaction,
    table: Table,
    columns: List<Column<*>>,
    items: Iterable<T>,
    ignore: Boolean = false,
    toValues: (T) -> Array<Any?>
) {
    // At least one column is required, and every column must belong to table; otherwise require
    // throws IllegalArgumentException.
    require(columns.isNotEmpty() && columns.all { it.table == table }) {
        "The columns must be ${table.tableName}'s"
    }

    // For columns id and name this gives "id", "name" and "?, ?", since joinToString separates
    // with a comma and a space.
    val columnsSql = columns.joinToString { "\"${it.name}\"" }
    val placeholders = columns.joinToString { "?" }
    val ignoreSql = if (ignore) "OR IGNORE " else ""
    val sql = "INSERT ${ignoreSql}INTO \"${table.tableName}\" ($columnsSql) VALUES ($placeholders)"
    // Binding is positional, so toValues must return one value per column, in the same order as
    // columns.
    batchInsert(transaction.rawConnection(), sql, items, toValues)
}
