// Stand-in for io.flutter.Log from Flutter's embedding, which no registry serves.
package io.flutter

object Log {
    fun e(tag: String, message: String?) {
        android.util.Log.e(tag, message ?: "")
    }
}
