/*
 * Checks that KrogerLogging writes each record as one JSON line holding label, message, the task
 * in lower case and the current runId, plus a metric for metric calls.
 */
package SyneNix

import java.io.StringWriter
import net.liftweb.json._
import org.apache.log4j.{PatternLayout, WriterAppender}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class KrogerLoggingTest {
  @Test def recordsAreJsonWithTheRunId(): Unit = {
    val out = new StringWriter()
    // The %m%n layout writes only the message, so each line is the JSON itself.
    KrogerLogging.logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), out))
    KrogerLogging.runId = "run-7"
    KrogerLogging.logInfo(KrogerTask.Read, "Start Read", "reading")
    KrogerLogging.logMetricWarning(KrogerTask.Write, "End Write", "written", 42)
    // The Seq pattern needs exactly two lines; lift-json parses integers as BigInt, hence
    // BigInt(42).
    val Seq(info, metric) = out.toString.trim.split("\n").toSeq.map(line => parse(line).values: Any)
    assertEquals(Map("label" -> "Start Read", "message" -> "reading", "task" -> "read", "runId" -> "run-7"), info)
    assertEquals(Map("label" -> "End Write", "message" -> "written", "task" -> "write", "runId" -> "run-7",
      "metric" -> BigInt(42)), metric)
  }
}
