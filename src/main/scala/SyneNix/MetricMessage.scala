/*
 * A log entry's fields plus a numeric metric value.
 */
package SyneNix

case class MetricMessage(label: String, message: String, task: String, runId: String, metric: Long)
