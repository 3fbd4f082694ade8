// Stand-in for go.Seq, gomobile's runtime, which comes with the core that no registry serves.
package go

object Seq {
    /**
     * Does nothing here; gomobile's version hands the context to the Go runtime.
     */
    fun setContext(context: Any?) {}
}
