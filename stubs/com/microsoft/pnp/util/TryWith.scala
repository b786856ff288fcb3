// Stand-in for TryWith of the Spark monitoring library, which no registry here serves.
package com.microsoft.pnp.util

import java.io.Closeable
import scala.util.Try

object TryWith {
  /** Runs f on the resource and closes it; a missing (null) resource or any throw gives a Failure. */
  def apply[C <: Closeable, R](resource: => C)(f: C => R): Try[R] =
    Try(resource).filter(_ != null).flatMap(r => Try(try f(r) finally r.close()))
}
