/**
 * Wraps a name as a greeting, so "scalac" becomes "Hello, scalac!".
 */
object Greeting {
  def text(name: String): String = "Hello, " + name + "!"
}
