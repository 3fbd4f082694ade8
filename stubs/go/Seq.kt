// Stand-in for go.Seq, gomobile's runtime, which comes with the core that no registry serves.
package go

object Seq {
    private var context: Any? = null

    fun setContext(context: Any?) {
        this.context = context
    }
}
