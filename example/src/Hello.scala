/**
 * Prints the greeting for "scalac" to standard output and ignores command-line arguments.
 */
object Hello {
  def main(args: Array[String]): Unit = println(Greeting.text("scalac"))
}
