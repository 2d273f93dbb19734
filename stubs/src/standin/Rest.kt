// Stand-in for PostgREST: the select, insert, upsert, update and delete calls the app's
// repositories make, turned into parameterised SQL on the PostgreSQL that stubs/db.sh starts.
package standin

import java.sql.Connection
import java.sql.DriverManager

object Rest {
    /**
     * Every query runs as the postgres superuser whatever bearer token the request carries, so
     * row-level security never applies, unlike PostgREST, which switches to the token's role.
     */
    private const val DB_URL = "jdbc:postgresql://localhost:54329/postgres?user=postgres"
    /**
     * limit, offset and select are set aside but never applied, so all rows and columns come back,
     * unlike PostgREST, which pages and projects them.
     */
    private val reserved = setOf("select", "order", "columns", "on_conflict", "limit", "offset")

    private fun <T> db(block: (Connection) -> T): T = DriverManager.getConnection(DB_URL).use(block)

    /** The table's columns; names in a request are checked against them before they reach SQL. */
    private fun columns(c: Connection, table: String): List<String> =
        c.prepareStatement("select column_name from information_schema.columns where table_schema = 'public' and table_name = ?")
            .apply { setString(1, table) }.executeQuery().use { rs ->
                generateSequence { if (rs.next()) rs.getString(1) else null }.toList()
            }

    private fun quote(name: String, allowed: List<String>): String {
        require(name in allowed) { "unknown column $name" }
        return "\"$name\""
    }

    fun handle(req: Request, table: String): Reply = db { c ->
        val cols = columns(c, table)
        if (cols.isEmpty()) return@db StandIn.error(404, "42P01", "relation \"$table\" does not exist")
        // Filters: col=eq.value (the only operator the app uses).
        val filters = req.query.filter { it.first !in reserved }.map { (col, v) ->
            require(v.startsWith("eq.")) { "unsupported filter $v" }
            quote(col, cols) to v.removePrefix("eq.")
        }
        val t = "\"$table\""
        fun where(prefix: String = "") =
            if (filters.isEmpty()) "" else " where " + filters.joinToString(" and ") { "$prefix${it.first}::text = ?" }
        when (req.method) {
            "GET" -> {
                val order = req.param("order")?.split(',')?.joinToString(", ") { o ->
                    val parts = o.split('.')
                    quote(parts[0], cols) + (if ("desc" in parts) " desc" else " asc") + (if ("nullslast" in parts) " nulls last" else "")
                }?.let { " order by $it" } ?: ""
                val sql = "select coalesce(json_agg(r), '[]'::json)::text from (select * from $t${where()}$order) r"
                val json = c.prepareStatement(sql).apply { filters.forEachIndexed { i, f -> setString(i + 1, f.second) } }
                    .executeQuery().use { rs -> rs.next(); rs.getString(1) }
                Reply(200, json.toByteArray())
            }
            "POST" -> {
                val body = req.json.let { if (it is kotlinx.serialization.json.JsonArray) it else kotlinx.serialization.json.JsonArray(listOf(it)) }
                val names = (req.param("columns")?.split(',') ?: body.flatMap { (it as Map<*, *>).keys.map(Any?::toString) }.distinct())
                    .map { quote(it, cols) }
                var sql = "insert into $t (${names.joinToString()}) select ${names.joinToString()} from json_populate_recordset(null::$t, ?::json)"
                req.param("on_conflict")?.let { conflict ->
                    val keys = conflict.split(',').map { quote(it, cols) }
                    val updates = names.filter { it !in keys }.joinToString { "$it = excluded.$it" }
                    sql += " on conflict (${keys.joinToString()}) do " + if (updates.isEmpty()) "nothing" else "update set $updates"
                }
                c.prepareStatement(sql).apply { setString(1, body.toString()) }.executeUpdate()
                // The Prefer header is never read, so no rows come back even when representation
                // is asked for, unlike PostgREST.
                Reply(201)
            }
            "PATCH" -> {
                val names = req.json.let { it as Map<*, *> }.keys.map { quote(it.toString(), cols) }
                val sql = "update $t set ${names.joinToString { "$it = r.$it" }} from json_populate_record(null::$t, ?::json) r" +
                    where("$t.")
                c.prepareStatement(sql).apply {
                    setString(1, req.body.decodeToString())
                    filters.forEachIndexed { i, f -> setString(i + 2, f.second) }
                }.executeUpdate()
                Reply(204)
            }
            "DELETE" -> {
                c.prepareStatement("delete from $t${where()}").apply { filters.forEachIndexed { i, f -> setString(i + 1, f.second) } }
                    .executeUpdate()
                Reply(204)
            }
            else -> StandIn.error(405, "method_not_allowed", req.method)
        }
    }
}
