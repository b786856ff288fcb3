/*
 * Record of one log entry: label, text, task name, run id.
 */
package SyneNix

case class LogMessage(label: String, message: String, task: String, runId: String)
