/*
 * Runs the seed, store item and family tree jobs on the example CSVs in a local Spark session,
 * then reads back the parquet screens under the base path and the JSON documents in the documents
 * folder. Each result is compared as a map from id to one column's value. clean empties both
 * places before every test, and seedAndClearDocuments lets an incremental run be checked for only
 * what it writes itself. Edited inputs go to a JUnit temp dir, and exit statuses come from running
 * a main in a child JVM.
 */
package SyneNix

import java.io.{File, FileNotFoundException}
import java.nio.file.{Files, Path, Paths}
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeEach, Test}

/** Runs the jobs as main joins them, on the README's example CSVs; settings come from the pom. */
class JobsTest {
  /**
   * getOrCreate hands back the same session for every test instance, and the jobs get it through
   * service.
   */
  val spark: SparkSession = SparkSession.builder().appName("MDS Main").config("spark.master", "local").getOrCreate()
  val service = new SparkServiceImpl(spark, Configuration.getCosmosCredentials, Configuration.getBasePath)
  val storeItems: String = resource("storeitem.csv")
  val familyTree: String = resource("familytree.csv")
  /**
   * The jobs' documents land in this folder, one JSON file per row, and spark.read.json reads back
   * all of them.
   */
  val documents = new File(Configuration.getEnvironmentVariable("CosmosEndpoint"), "mds/storeitems")
  /**
   * UPC_NO values as the screen stores them, without leading zeros; si-1 and si-2 share 1111.
   */
  val strippedUpcs = Map("si-1" -> "1111", "si-2" -> "1111", "si-3" -> "2222")
  @TempDir var dir: Path = _

  def resource(name: String): String = Paths.get(getClass.getResource("/" + name).toURI).toString

  def screen(name: String): DataFrame = spark.read.parquet(Configuration.getBasePath + "/screen/" + name)

  /**
   * Collects to the driver and keys by id, with String.valueOf turning numbers into text and a
   * null into "null"; for a repeated id the last row wins.
   */
  def column(df: DataFrame, name: String): Map[String, String] =
    df.collect().map(row => row.getAs[String]("id") -> String.valueOf(row.getAs[Any](name))).toMap

  /** The example file with one value replaced, plus extra rows. */
  def changed(source: String, from: String, to: String, extra: String*): String = {
    // replace changes every match, and nothing if from is absent; extras are appended after the
    // text as it is, so they start a new row only if the source ends with a newline.
    val text = new String(Files.readAllBytes(Paths.get(source))).replace(from, to)
    // Always writes changed.csv in the temp dir, so each call overwrites the one before.
    Files.write(dir.resolve("changed.csv"), (text + extra.map(_ + "\n").mkString).getBytes).toString
  }

  /** Seeds, then clears the documents so that a later run shows only what it writes itself. */
  def seedAndClearDocuments(): Unit = {
    SeedProcess.jobStart(service, storeItems, familyTree)
    // Only the documents go; the screens stay as the baseline the next run diffs against.
    FileUtils.deleteDirectory(documents)
  }

  /** Runs a program's main in its own JVM, as spark-submit would, and gives its exit status. */
  def exitStatus(program: String, args: String*): Int =
    // Uses the same java binary and classpath as the test; the add-exports flag lets Spark reach
    // sun.nio.ch on newer JDKs.
    new ProcessBuilder(Seq(Paths.get(System.getProperty("java.home"), "bin", "java").toString,
      "--add-exports=java.base/sun.nio.ch=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), program) ++ args: _*)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor()

  /**
   * Without this, screens left by an earlier test would change which rows a run sees as new.
   */
  @BeforeEach def clean(): Unit = {
    FileUtils.deleteDirectory(new File(Configuration.getBasePath))
    FileUtils.deleteDirectory(documents)
  }

  @Test def seedWritesScreensAndJoinedDocuments(): Unit = {
    SeedProcess.jobStart(service, storeItems, familyTree)
    assertEquals(strippedUpcs, column(screen("storeitem.parquet"), "UPC_NO"))
    assertEquals(Map("ft-1" -> "1111", "ft-2" -> "2222"), column(screen("familytree.parquet"), "UPC_NO"))
    val docs = spark.read.json(documents.getPath)
    assertEquals(strippedUpcs, column(docs, "UPC_NO"))
    assertEquals(Map("si-1" -> "SKU1", "si-2" -> "SKU2", "si-3" -> "SKU3"), column(docs, "SKU_NO"))
    assertEquals(Map("si-1" -> "101", "si-2" -> "101", "si-3" -> "102"), column(docs, "SUBCOMMODITY_CD"))
  }

  @Test def storeItemRunWritesOnlyChangedAndNewItems(): Unit = {
    seedAndClearDocuments()
    // si-1's CASE_QTY goes from 12 to 18, and si-4 is new with 24, so only those two are expected
    // in the documents and the view.
    StoreItemProcess.jobStart(service, changed(storeItems, "si-1,2,10,12,", "si-1,2,10,18,",
      "si-4,1,20,24,1,WAREHOUSE,1,,E400,0,6,A,EGGS DOZEN,014,00003,0002222,N,D02,SKU4"))
    assertEquals(Map("si-1" -> "18", "si-4" -> "24"), column(spark.read.json(documents.getPath), "CASE_QTY"))
    assertEquals(Map("si-1" -> "101", "si-4" -> "102"), column(screen("view.parquet"), "SUBCOMMODITY_CD"))
    // The screen ends up with all four items, si-1 at its new 18.
    assertEquals(Map("si-1" -> "18", "si-2" -> "6", "si-3" -> "24", "si-4" -> "24"), column(screen("storeitem.parquet"), "CASE_QTY"))
  }

  @Test def familyTreeRunUpdatesTheItemsOfTheChangedUpc(): Unit = {
    seedAndClearDocuments()
    // ft-2's subcommodity goes from 102 to 103; si-3 is the item with ft-2's UPC 2222, so it alone
    // is rewritten.
    FamilyTreeProcess.jobStart(service, changed(familyTree, "EGGS DOZEN,102", "EGGS DOZEN,103"))
    assertEquals(Map("si-3" -> "103"), column(spark.read.json(documents.getPath), "SUBCOMMODITY_CD"))
    assertEquals(Map("si-3" -> "103"), column(screen("view.parquet"), "SUBCOMMODITY_CD"))
    assertEquals(Map("ft-1" -> "101", "ft-2" -> "103"), column(screen("familytree.parquet"), "SUBCOMMODITY_CD"))
  }

  /** The screen holds UPC_NO without leading zeros, so the rerun's must be stripped too to match. */
  @Test def unchangedRerunFindsNoDiffAndWritesNothing(): Unit = {
    seedAndClearDocuments()
    StoreItemProcess.jobStart(service, storeItems)
    assertFalse(documents.exists())
    assertFalse(new File(Configuration.getBasePath, "screen/view.parquet").exists())
    assertEquals(strippedUpcs, column(screen("storeitem.parquet"), "UPC_NO"))
  }

  @Test def missingInputThrowsWritesNoScreenAndFailsTheRun(): Unit = {
    val missing = dir.resolve("missing.csv").toString
    // Seed fails on the missing family tree even though its store item file exists.
    assertThrows(classOf[FileNotFoundException], () => SeedProcess.jobStart(service, storeItems, missing))
    assertThrows(classOf[FileNotFoundException], () => StoreItemProcess.jobStart(service, missing))
    assertThrows(classOf[FileNotFoundException], () => FamilyTreeProcess.jobStart(service, missing))
    assertFalse(new File(Configuration.getBasePath, "screen").exists())
    // A main that hits the same error exits with status 1.
    assertEquals(1, exitStatus("SyneNix.SeedProcess", "run", storeItems, missing))
    assertEquals(1, exitStatus("SyneNix.StoreItemProcess", "run", missing))
    assertEquals(1, exitStatus("SyneNix.FamilyTreeProcess", "run", missing))
  }

  @Test def tooFewArgumentsThrow(): Unit = {
    // Seed needs run plus two paths and the others need run plus one, so one fewer throws before
    // any job starts.
    assertThrows(classOf[IllegalArgumentException], () => SeedProcess.main(Array("run", storeItems)))
    assertThrows(classOf[IllegalArgumentException], () => StoreItemProcess.main(Array("run")))
    assertThrows(classOf[IllegalArgumentException], () => FamilyTreeProcess.main(Array("run")))
  }

  @Test def readPicksTheReaderByExtension(): Unit = {
    val csv = service.read(storeItems, MDS.storeItemSchema)
    assertEquals(Map("si-1" -> "12", "si-2" -> "6", "si-3" -> "24"), column(csv, "CASE_QTY"))
    val parquet = dir.resolve("items.parquet").toString
    service.writeParquet(csv, parquet)
    // A parquet round trip through writeParquet must give the same CASE_QTY values.
    assertEquals(column(csv, "CASE_QTY"), column(service.read(parquet, MDS.storeItemSchema), "CASE_QTY"))
    val json = dir.resolve("items.json").toString
    csv.write.json(json)
    assertEquals(column(csv, "CASE_QTY"), column(service.read(json, MDS.storeItemSchema), "CASE_QTY"))
  }

  @Test def readParquetOfAMissingPathIsEmptyWithTheSchema(): Unit = {
    // An absent path yields zero rows that still carry the schema passed in.
    val empty = service.readParquet(dir.resolve("none.parquet").toString, MDS.screenStoreItemSchema)
    assertEquals(MDS.screenStoreItemSchema, empty.schema)
    assertEquals(0, empty.count())
  }
}
