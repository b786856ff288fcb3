package SyneNix

import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, _}

import java.io.FileNotFoundException

/**
 * Store Item Main
 */
object StoreItemProcess {

  /**
   * Store Item Main - Entry Point
   *
   * @param args arguments for main method -> args(0) = runId, args(1) = filePath
   */
  def main(args: Array[String]): Unit = {
    // arguments: list of arguments to main -> args(0) = runId, args(1) = full file path
    if (args.length > 1) {
      val runId = args(0)
      // Log Run Id
      KrogerLogging.runId = runId
      KrogerLogging.logInfo(KrogerTask.Process, "Starting StoreItem Process", s"Starting the StoreItem Process with run id: $runId")

      // get store item file path
      val storeItemFilePath = args(1)
      KrogerLogging.logInfo(KrogerTask.Parameter, "Start Parameter", s"Store Item File Path: $storeItemFilePath")

      // create spark session
      val spark = SparkSession.builder()
        .appName("MDS Main")
        .config("spark.master", "local")
        .getOrCreate()

      val sparkService = new SparkServiceImpl(spark, Configuration.getCosmosCredentials, Configuration.getBasePath)

      var exitStatus = 0
      try {
        jobStart(sparkService, storeItemFilePath)
      } catch {
        // jobStart throws this when the incoming file is missing. Errors are logged and not
        // rethrown; outside Databricks the process then exits with status 1.
        case e: FileNotFoundException => KrogerLogging.logError(KrogerTask.Read, "Error reading data: ", "File not found")
          exitStatus = 1
        case e: Throwable => KrogerLogging.logError(KrogerTask.Read, "Error reading data: ", ExceptionUtils.getStackTrace(e))
          exitStatus = 1
      } finally {
        jobStop(sparkService, exitStatus)
      }

    } else {
      KrogerLogging.logError(KrogerTask.Process, "Not Enough Run Arguments", s"Specify values for RunId and Store Item filepath")
      // This is thrown before any Spark session exists, so jobStop never runs on this path.
      throw new IllegalArgumentException("Specify values for RunId and Store Item filepath")
    }
  }

  /**
   * Checks if the incoming file exists and if so executes the job
   *
   * @param sparkService       Spark Service
   * @param storeItemFilePath Full path to Store Item incoming file
   */
  def jobStart(sparkService: SparkService, storeItemFilePath: String): Unit = {
    // run only when the incoming file exists
    if (FileSystemServices.pathExists(storeItemFilePath)) {
      KrogerLogging.logInfo(KrogerTask.Process, "Start Process", "Running Store Item Job")

      process(sparkService, storeItemFilePath)
    } else {
      throw new FileNotFoundException()
    }
  }

  /**
   * Stops Spark Service
   *
   * @param sparkService Spark Service
   * @param exitStatus   process exit status outside Databricks
   */
  def jobStop(sparkService: SparkService, exitStatus: Int): Unit = {
    // stop spark context
    if (!Configuration.runningOnDatabricks) {
      KrogerLogging.logInfo(KrogerTask.Process, "End Process", "Ending Store Item Job")
      sparkService.stop()
      System.exit(exitStatus)
    }
  }

  /**
   * Contains all the ETL logic for processing Store Item
   *
   * @param sparkService Spark Service
   * @param filePath     file path of StoreItem file to be read and transformed
   */
  def process(sparkService: SparkService, filePath: String): Unit = {
    // reading files
    KrogerLogging.logInfo(KrogerTask.Read, "Start Read", "Start reading store item data")
    var fileDF = sparkService.read(filePath, MDS.storeItemSchema)
    // TODO can we assume column ordering?
    KrogerLogging.logMetricInfo(KrogerTask.Read, "End Read", "Finished reading store item data", fileDF.count())

    // 1. remove preceding zeros from UPC_NO
    fileDF = fileDF.withColumn("UPC_NO", regexp_replace(fileDF("UPC_NO"), "^[0]*", ""))

    // 2. add hash column
    KrogerLogging.logInfo(KrogerTask.Hash, "Start Hash", "Start hashing store item data")
    // concat_ws skips nulls, so a null and an absent value hash alike. Bit length 0 selects
    // SHA-256.
    val hashedDF = fileDF.withColumn("row_sha2", sha2(concat_ws(" ", fileDF.columns.map(colName => col(colName)): _*), 0))
    KrogerLogging.logInfo(KrogerTask.Hash, "End Hash", "Finished hashing store item data")

    // 3. compare with previous file
    // read screen
    KrogerLogging.logInfo(KrogerTask.Read, "Start Read", "Start reading store item screen")
    val screenDF = sparkService.readScreen("/screen/storeitem.parquet", MDS.screenStoreItemSchema)
    KrogerLogging.logMetricInfo(KrogerTask.Read, "End Read", "Finished reading store item screen", screenDF.count())

    // get difference between files
    KrogerLogging.logInfo(KrogerTask.Read, "Start Process", "Start generating diff")
    // except matches columns by position and removes duplicates. The screen schema must line up
    // with the incoming columns plus row_sha2. Only new or changed rows survive, and rows dropped
    // from the file are not detected.
    val diffDF = hashedDF.except(screenDF)
    KrogerLogging.logMetricInfo(KrogerTask.Read, "End Process", "Finished generating diff", diffDF.count())

    // check if there are any changes between incoming and screen
    if (diffDF.count() > 0) {
      // 4. determine what to update
      KrogerLogging.logInfo(KrogerTask.Read, "Start Read", "Start reading family tree screen")
      val familyTreeScreenDF = sparkService.readScreen("/screen/familytree.parquet", MDS.screenFamilyTreeSchema)
      KrogerLogging.logMetricInfo(KrogerTask.Read, "End Read", "Finished reading family tree screen", familyTreeScreenDF.count())

      KrogerLogging.logInfo(KrogerTask.Read, "Start Process", "Start processing updates")
      // The inner join drops changed rows whose UPC_NO has no family tree entry.
      val mainDocument = diffDF
        // remove unnecessary columns
        .drop("BASE_UPC_FLG", "ITEM_DESCRIPTION_TXT")
        // get base upc and top upc
        .join(familyTreeScreenDF
          // remove columns for join
          .drop("id", "row_sha2"), "UPC_NO")

      // TODO do we need to update changes to family
      KrogerLogging.logMetricInfo(KrogerTask.Read, "End Process", "Finished processing updates", mainDocument.count())

      // check if anything changed
      if (mainDocument.count() > 0) {
        // 6. write to view
        KrogerLogging.logInfo(KrogerTask.Write, "Start Write", "Start writing to view screen")
        // The view and Cosmos are written before the screen. If either write throws, the screen
        // keeps its old contents and the same rows diff again on the next run.
        sparkService.writeParquet(mainDocument, sparkService.basePath + "/screen/view.parquet")
        KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing to view screen")

        // 7. write to cosmos
        KrogerLogging.logInfo(KrogerTask.Write, "Start Write", "Start writing to cosmos")
        sparkService.writeCosmos(mainDocument, 10)
        KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing to cosmos")
      }

      // 5. Update to Screen
      // union incoming with screen and remove old changes
      val newScreenDF = hashedDF.union(diffDF).intersect(hashedDF)
      newScreenDF.cache()

      KrogerLogging.logInfo(KrogerTask.Write, "Start Write", "Start writing to store item screen")
      // write union to screen
      sparkService.writeScreen(newScreenDF, "/screen/storeitem.parquet")
      KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing to store item screen")

    }

  }

}
