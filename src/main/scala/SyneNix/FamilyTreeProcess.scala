/*
 * Runs a change-detection job that hashes each row of a family tree file and keeps the rows not
 * already in the stored family tree screen. It joins those rows to the store item screen on UPC_NO
 * and writes the result to a view parquet and to Cosmos DB. main needs a run id and a file path.
 * jobStart checks the path and calls process, and jobStop runs after it in every case. Whenever
 * any row differs, the family tree screen is rewritten, so the next run compares against this
 * file.
 */
package SyneNix

import java.io.FileNotFoundException
import SyneNix.Configuration.{getBasePath, getCosmosCredentials, runningOnDatabricks}
import SyneNix.FileSystemServices.pathExists
import org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace
import org.apache.spark.sql.functions.{col, concat_ws, sha2}
import org.apache.spark.sql.SparkSession

object FamilyTreeProcess {
	def main(args: Array[String]): Unit = {

		// args(0) is the run id and args(1) the file path; with fewer than two, the run fails
		// before Spark starts.
		if (args.length <= 1) {
			KrogerLogging.logError(KrogerTask.Process, "Not Enough Run Arguments", "Specify values for RunId and FamilyTree filepath")
			throw new IllegalArgumentException("Specify values for RunId and FamilyTree filepath")
		}

		val runId: String = args(0)

		KrogerLogging.runId = runId

		KrogerLogging.logInfo(KrogerTask.Process, "Starting FamilyTree Process", s"Starting the FamilyTree Process with run id: $runId")

		val familyTreeFilepath: String = args(1)

		KrogerLogging.logInfo(KrogerTask.Parameter, "Start Parameter", s"Family Tree File Path: $familyTreeFilepath")

		// The master is fixed to local here, and getOrCreate reuses a session that is already
		// active.
		val spark = SparkSession.builder()
			.appName("MDS Main")
			.config("spark.master", "local")
			.getOrCreate()

		val sparkService = new SparkServiceImpl(spark, getCosmosCredentials, getBasePath)

		// Failures are logged, not rethrown, and jobStop still runs with exit status 1.
		var exitStatus = 0
		try
			jobStart(sparkService, familyTreeFilepath)
		catch {
			// A missing file gets a short message, and any other Throwable logs its full stack
			// trace; both are logged under the Read task.
			case _: FileNotFoundException => KrogerLogging.logError(KrogerTask.Read, "Error reading data: ", "File not found")
				exitStatus = 1
			case e: Throwable => KrogerLogging.logError(KrogerTask.Read, "Error reading data: ", getStackTrace(e))
				exitStatus = 1
		} finally {
			jobStop(sparkService, exitStatus)
		}
	}

	def jobStart(sparkService: SparkService, familyTreeFilepath: String): Unit = {
		// When the path is not found, the FileNotFoundException is caught in main and ends the run
		// with status 1.
		if (pathExists(familyTreeFilepath)) {
			KrogerLogging.logInfo(KrogerTask.Process, "Start Process", "Running Family Tree Job")

			process(sparkService, familyTreeFilepath)
		} else {
			throw new FileNotFoundException
		}
	}

	/**
	 * On Databricks the shared session is left running. Elsewhere the process exits with the given
	 * status: 0 after success, 1 after failure.
	 */
	def jobStop(sparkService: SparkService, exitStatus: Int): Unit = {
		if (!runningOnDatabricks) {
			KrogerLogging.logInfo(KrogerTask.Process, "End Process", "Ending Family Tree Job")

			sparkService.stop()

			System.exit(exitStatus)
		}
	}

	def process(sparkService: SparkService, filePath: String): Unit = {
		KrogerLogging.logInfo(KrogerTask.Read, "Start Read", "Start reading family tree data")
		val fileDF = sparkService.read(filePath, MDS.familyTreeSchema)
		KrogerLogging.logMetricInfo(KrogerTask.Read, "End Read", "Finished reading family tree data", fileDF.count())

		KrogerLogging.logInfo(KrogerTask.Hash, "Start Hash", "Start hashing family tree data")
		// All columns are joined with spaces and hashed with sha2 bit length 0, which Spark treats
		// as SHA-256. concat_ws skips nulls, so ("a", null) and (null, "a") both hash the text
		// "a".
		val hashedDF = fileDF.withColumn("row_sha2", sha2(concat_ws(" ", fileDF.columns.map(colName => col(colName)): _*), 0))
		KrogerLogging.logInfo(KrogerTask.Hash, "End Hash", "Finished hashing family tree data")

		KrogerLogging.logInfo(KrogerTask.Read, "Start Read", "Start reading family tree screen")
		val screenDF = sparkService.readScreen("/screen/familytree.parquet",MDS.screenFamilyTreeSchema)
		KrogerLogging.logMetricInfo(KrogerTask.Read, "End Read", "Finished reading family tree screen", screenDF.count())

		KrogerLogging.logInfo(KrogerTask.Read, "Start Process", "Start generating diff")
		// except is a distinct set difference over all columns, row_sha2 included, matched by
		// position. A row identical to one in the screen drops out, and duplicate file rows
		// collapse to one.
		val diffDF = hashedDF.except(screenDF)
		KrogerLogging.logMetricInfo(KrogerTask.Read, "End Process", "Finished generating diff", diffDF.count())

		// When nothing changed, no further reads or writes happen and the screen stays as it was.
		if (diffDF.count() > 0) {
			KrogerLogging.logInfo(KrogerTask.Read, "Start Read", "Start reading store item screen")
			val dfStoreItemsScreen = sparkService.readScreen("/screen/storeitem.parquet", MDS.screenStoreItemSchema)
			KrogerLogging.logMetricInfo(KrogerTask.Read, "End Read", "Finished reading store item screen", dfStoreItemsScreen.count())

			KrogerLogging.logInfo(KrogerTask.Read, "Start Process", "Start processing updates")
			// The join is an inner join, so diff rows whose UPC_NO has no store item entry are
			// left out of the view and Cosmos output.
			val mainDocument = diffDF.drop("id","row_sha2").join(dfStoreItemsScreen.drop("ITEM_DESCRIPTION_TXT", "BASE_UPC_FLG"), "UPC_NO")
			KrogerLogging.logMetricInfo(KrogerTask.Read, "End Process", "Finished processing updates", mainDocument.count())

			if (mainDocument.count() > 0) {
				KrogerLogging.logInfo(KrogerTask.Write, "Start Write", "Start writing to view screen")
				sparkService.writeParquet(mainDocument, sparkService.basePath + "/screen/view.parquet")
				KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing to view screen")

				KrogerLogging.logInfo(KrogerTask.Write, "Start Write", "Start writing to cosmos")
				sparkService.writeCosmos(mainDocument, 10)
				KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing to cosmos")
			}

			// Every diff row is already in hashedDF, so the result is the distinct rows of the
			// current file.
			val dfUpdatedFamilyTreeScreened = hashedDF.union(diffDF).intersect(hashedDF)
			KrogerLogging.logInfo(KrogerTask.Write, "Start Write", "Start writing updated to family tree screen")
			// The screen now holds only this file's rows, so rows missing from this file are gone
			// from the next comparison.
			sparkService.writeScreen(dfUpdatedFamilyTreeScreened, "/screen/familytree.parquet")
			KrogerLogging.logInfo(KrogerTask.Write, "End Write", "Finished writing updated to family tree screen")
		}
	}
}
