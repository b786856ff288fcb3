package SyneNix

import org.apache.spark
import spark.internal.Logging
import org.apache.log4j
import log4j.Logger
import net.liftweb.json._

object KrogerLogging extends Logging {

  // use the log4j javaconfig class
  import com.microsoft.pnp.logging.Log4jConfiguration
  import com.microsoft.pnp.util.TryWith

  import net.liftweb.json.Serialization.write

  /**
   * Starts empty and is read on every JSON write, so messages logged before it is set carry an
   * empty runId.
   */
  var runId: String = ""

  val logger = Logger.getLogger(getClass.getName)

  // Runs once, when the object is first used; the relative name resolves against this class's
  // package, so log4j.properties must sit beside it.
  TryWith(getClass.getResourceAsStream("log4j.properties")) {
    stream => Log4jConfiguration.configure(stream)
  }

  // passes info to log4j logger
  def logDebug(task: String, label: String, message:String): Unit = {
    // Debug output stays plain text, not JSON, e.g. "[load] rows: read".
    logger.debug(s"[$task] $label: $message")
  }

  def logInfo(task: String, label: String, message:String): Unit = {
    // send JSON format info to log
    val jsonLogMessage = write(LogMessage(label, message, task, runId))(DefaultFormats)
    logger.info(jsonLogMessage)
  }
  def logWarning(task: String, label: String, message:String): Unit = {
    // send JSON format info to log
    val jsonLogMessage = write(LogMessage(label, message, task, runId))(DefaultFormats)
    logger.warn(jsonLogMessage)
  }
  def logError(task: String, label: String, message:String): Unit = {
    // send JSON format info to log
    val jsonLogMessage = write(LogMessage(label, message, task, runId))(DefaultFormats)
    logger.error(jsonLogMessage)
  }

  // passes info to log4j logger
  def logMetricDebug(task: String, label: String, message:String, metric:Long): Unit = {
    // The metric is appended in parentheses, e.g. "[load] rows: read (42)".
    logger.debug(s"[$task] $label: $message ($metric)")
  }

  def logMetricInfo(task: String, label: String, message:String, metric:Long): Unit = {
    // send JSON format info to log
    val jsonLogMessage = write(MetricMessage(label, message, task, runId, metric))(DefaultFormats)
    logger.info(jsonLogMessage)
  }
  def logMetricWarning(task: String, label: String, message:String, metric:Long): Unit = {
    // send JSON format info to log
    val jsonLogMessage = write(MetricMessage(label, message, task, runId, metric))(DefaultFormats)
    logger.warn(jsonLogMessage)
  }
  def logMetricError(task: String, label: String, message:String, metric:Long): Unit = {
    // send JSON format info to log
    val jsonLogMessage = write(MetricMessage(label, message, task, runId, metric))(DefaultFormats)
    logger.error(jsonLogMessage)
  }
}
