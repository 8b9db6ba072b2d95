/**
 * Times a by-name block by wall-clock milliseconds: `apply` prints the message with elapsed
 * seconds and returns the block's result, while `measure` returns the elapsed milliseconds.
 */
object Stopwatch {

  def apply[R](message: String)(f: => R): R = {
    val start = System.currentTimeMillis()
    val result = f
    println(f"$message: ${(System.currentTimeMillis() - start)/1000.0}%2.3f" + '"')
    result
  }

  def measure(f: => Unit): Long = {
    val start = System.currentTimeMillis()
    f
    System.currentTimeMillis() - start
  }

}
