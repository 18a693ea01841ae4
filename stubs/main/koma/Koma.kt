// Stand-in for the koma matrix library (not served by any registry here): only what BBActor and
// FollowPathAction call - mat[...] rows split by `end`, transpose .T, product *, PI, cos, sin,
// Koma.atan. Written from those callers.
package koma

const val PI = kotlin.math.PI

fun cos(x: Double) = kotlin.math.cos(x)

fun sin(x: Double) = kotlin.math.sin(x)

object Koma {
    fun atan(x: Double) = kotlin.math.atan(x)
}

/** The last element of one row and the first of the next, as `a end b` writes them. */
class RowBreak(val last: Number, val first: Number)

infix fun Number.end(next: Number) = RowBreak(this, next)

/** A dense row-major matrix of doubles. */
class Matrix(val rows: Int, val cols: Int, private val data: DoubleArray) {
    /** Element at a row-major linear index. */
    operator fun get(i: Int) = data[i]

    operator fun get(r: Int, c: Int) = data[r * cols + c]

    val T: Matrix
        get() = Matrix(cols, rows, DoubleArray(data.size) { data[(it % rows) * cols + it / rows] })

    operator fun times(o: Matrix) = Matrix(rows, o.cols, DoubleArray(rows * o.cols) { i ->
        (0 until cols).sumOf { k -> this[i / o.cols, k] * o[k, i % o.cols] }
    })
}

/** mat[a, b end c, d] builds a 2x2 matrix; mat[x, y] a 1x2 row. */
object mat {
    operator fun get(vararg items: Any): Matrix {
        val rows = mutableListOf(mutableListOf<Double>())
        for (item in items) {
            if (item is RowBreak) {
                rows.last().add(item.last.toDouble())
                rows.add(mutableListOf(item.first.toDouble()))
            } else {
                rows.last().add((item as Number).toDouble())
            }
        }
        return Matrix(rows.size, rows[0].size, rows.flatten().toDoubleArray())
    }
}
