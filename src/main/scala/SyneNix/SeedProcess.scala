/*
 * Runs the seeding job. main takes a run id and two seed file paths, tags later logging with that
 * run id, and builds a local Spark session and SparkService before calling jobStart. jobStart
 * checks that both files exist, then seed hashes each file, writes it to a screen parquet, and
 * joins the two on UPC_NO for the Cosmos write. jobStop runs from a finally block whatever the
 * outcome.
 */
package SyneNix

import java.io.FileNotFoundException

import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.spark.sql.functions.{col, concat_ws, regexp_replace, sha2}
import org.apache.spark.sql.SparkSession

object SeedProcess {
  /**
   * The arguments are, in order, run id, store item path and family tree path; extra arguments are
   * ignored, and with fewer than three an error is logged and thrown before Spark starts.
   */
  def main(args: Array[String]): Unit = {
    // Parse incoming variables
    if (args.length > 2) {
      val runId = args(0)
      // Set before the first log call so every entry from this run carries the id.
      KrogerLogging.runId = runId
      KrogerLogging.logInfo(
        KrogerTask.Process,
        "Starting Seed Process",
        s"Starting the Seeding Process with run id: $runId")

      val storeItemSeedFilePath = args(1)
      KrogerLogging.logInfo(
        KrogerTask.Parameter,
        "Start Parameter",
        s"Store item seed file path: $storeItemSeedFilePath")

      val familyTreeSeedFilePath = args(2)
      KrogerLogging.logInfo(
        KrogerTask.Parameter,
        "Start Parameter",
        s"Family tree seed file path: $familyTreeSeedFilePath")

      // Start spark session
      val spark = SparkSession
        .builder()
        .appName("MDS Main")
        .config("spark.master", "local")
        .getOrCreate()

      // Create spark service
      val sparkService: SparkService =
        new SparkServiceImpl(
          spark,
          Configuration.getCosmosCredentials,
          Configuration.getBasePath)

      // Submit seeding process
      var exitStatus = 0
      try {
        KrogerLogging.logInfo(
          KrogerTask.Process,
          "Start Process",
          "Running the Seeding Job")
        // Check that the seed files exist, then seed
        this.jobStart(sparkService, storeItemSeedFilePath, familyTreeSeedFilePath)
      } catch {
        // jobStart raises this when either seed path is missing; the stack trace is not logged.
        case e: FileNotFoundException =>
          KrogerLogging.logError(KrogerTask.Read, "Error seeding data: ", "File not found")
          exitStatus = 1
        // Any other failure from reading, hashing, writing or joining is logged with its full
        // stack trace.
        case e: Throwable =>
          KrogerLogging.logError(KrogerTask.Read, "Error seeding data: ", ExceptionUtils.getStackTrace(e))
          exitStatus = 1
      }
      finally {
        // Runs on success and failure alike, so jobStop gets 0 only when seed finished without
        // throwing.
        KrogerLogging.logInfo(
          KrogerTask.Process,
          "End Process",
          "Ending the Seeding Job")
        // Stop spark
        this.jobStop(sparkService, exitStatus)
      }
    }
    else{
      KrogerLogging.logError(
        KrogerTask.Process,
        "Not Enough Run Arguments",
        s"Specify values for RunId, Store Item filepath, and Family Tree filepath.")
      throw new IllegalArgumentException("Specify values for RunId, Store Item filepath, and Family Tree filepath.")
    }
  }

  def jobStart(
    sparkService: SparkService,
    storeItemSeedFilePath: String,
    familyTreeSeedFilePath: String): Unit ={
    // Both paths are checked before any Spark read, so a missing file shows up as
    // FileNotFoundException.
    if ( FileSystemServices.pathExists(storeItemSeedFilePath)
      && FileSystemServices.pathExists(familyTreeSeedFilePath)) {
      this.seed(sparkService, storeItemSeedFilePath, familyTreeSeedFilePath)
    } else{
      throw new FileNotFoundException()
    }
  }

  def jobStop(sparkService: SparkService, exitStatus: Int): Unit ={
    // Outside Databricks, the session is stopped and the JVM exits with the status; on Databricks
    // this does nothing.
    if (!Configuration.runningOnDatabricks) {
      sparkService.stop()
      // The exit status is 1 when seeding failed and 0 otherwise.
      System.exit(exitStatus)
    }
  }

  def seed(
    sparkService: SparkService,
    storeItemFilePath: String,
    familyTreeFilePath: String ): Unit ={

    KrogerLogging.logInfo(KrogerTask.Read,"Start Read","Reading in store items")
    // A var because the UPC cleanup below replaces it, so the hashes use the cleaned UPCs.
    var dfStoreItems = sparkService.read(storeItemFilePath, MDS.storeItemSchema)
    dfStoreItems.show(2)
    KrogerLogging.logInfo(KrogerTask.Read,"End Read", "Number of store items captured: " + dfStoreItems.count())

    // Remove leading zeros from upc
    dfStoreItems = dfStoreItems.withColumn(
      "UPC_NO",
      regexp_replace(dfStoreItems("UPC_NO"), "^[0]*", ""))

    // The regex strips only leading zeros: "000123" becomes "123", and "000" becomes an empty
    // string.
    KrogerLogging.logInfo(KrogerTask.Hash,"Start Hash","Creating store item hashes")
    // Every column's value is joined with spaces and hashed with SHA-256 (bit length 0 selects
    // 256); concat_ws skips null values instead of nulling the whole string.
    val dfStoreItemsHashed = dfStoreItems.withColumn("row_sha2",sha2(concat_ws(" ",dfStoreItems.columns.map(col(_)):_*),0))
    KrogerLogging.logInfo(KrogerTask.Hash,"End Hash","Finished hashing for store items")

    KrogerLogging.logInfo(KrogerTask.Write,"Start Write","Writing to store item parquet")
    sparkService.writeScreen(dfStoreItemsHashed, "/screen/storeitem.parquet")
    KrogerLogging.logInfo(KrogerTask.Write, "End Write","Finished writing to store item parquet")

    KrogerLogging.logInfo(KrogerTask.Read,"Start Read","Reading in the family tree schema")
    val dfFamilyTree = sparkService.read(familyTreeFilePath, MDS.familyTreeSchema)
    dfFamilyTree.show(2)
    KrogerLogging.logInfo(KrogerTask.Read,"End Read","Number of family tree schemas captured: " + dfFamilyTree.count())

    KrogerLogging.logInfo(KrogerTask.Hash,"Start Hash","Creating family tree hashes")
    // Same space-joined SHA-256 row hash, built over the family tree's own columns.
    val dfFamilyTreeHashed = dfFamilyTree.withColumn(
      "row_sha2",
      sha2(concat_ws(" ", dfFamilyTree.columns.map(col(_)): _*), 0))
    KrogerLogging.logInfo(KrogerTask.Hash,"End Hash", "Finished hashing for family tree")

    KrogerLogging.logInfo(KrogerTask.Write,"Start Write", "Writing to family tree parquet")
    sparkService.writeScreen(dfFamilyTreeHashed, "/screen/familytree.parquet")
    KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing to family tree parquet")

    KrogerLogging.logInfo(
      KrogerTask.Hash,
      "Start Hash",
      "Create a join between family tree and store items using UPC")
    // An inner join on UPC_NO keeps only UPCs found in both sets; dropping the family tree's id
    // and row_sha2 leaves one row_sha2, the store item's.
    val dfNewDocuments = dfStoreItemsHashed
      .drop("BASE_UPC_FLG", "ITEM_DESCRIPTION_TXT")
      .join(dfFamilyTreeHashed.drop("id").drop("row_sha2"), "UPC_NO")
    dfNewDocuments.show(2, false)
    KrogerLogging.logInfo(KrogerTask.Hash, "End Hash", "Number of new documents " + dfNewDocuments.count())

    KrogerLogging.logInfo(KrogerTask.Write, "Start Write", "Writing new doc to Cosmos")
    // Reached only after both screen parquets are written, so a failed screen write skips this.
    sparkService.writeCosmos(dfNewDocuments, 1)
    KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing new doc to Cosmos")
  }
}
