// Stand-in for Log4jConfiguration of the Spark monitoring library, which no registry here serves.
package com.microsoft.pnp.logging

import java.io.InputStream
import org.apache.log4j.PropertyConfigurator

object Log4jConfiguration {
  /** Applies a log4j 1 properties stream through Spark's log4j-1.2-api bridge. */
  def configure(stream: InputStream): Unit = PropertyConfigurator.configure(stream)
}
