/*
 * Task-name strings that tag each log entry by pipeline stage.
 */
package SyneNix

object KrogerTask extends Enumeration{
  val Read = "read"
  val Hash = "hash"
  val Write = "write"
  val Process = "process"
  val Parameter = "parameter"
}
