/*
 * Wraps a Spark session and a Cosmos DB config behind a trait so jobs can read and write data
 * frames. Screen reads and writes put basePath in front of the relative path and go through the
 * parquet methods. The read method picks its reader format from the file extension. Reads are
 * cached, and writes overwrite their target.
 */
package SyneNix

import com.microsoft.azure.cosmosdb.spark.config.Config
import org.apache.spark.sql.{DataFrame, Row, SaveMode, SparkSession}
import org.apache.spark.sql.types.StructType
import com.microsoft.azure.cosmosdb.spark.schema._

trait SparkService {
  def basePath: String

  def readScreen(path: String, schema: StructType = null): DataFrame

  def read(path: String, schema: StructType): DataFrame

  def readParquet(path: String, schema: StructType = null): DataFrame

  def writeCosmos(df: DataFrame, numPartitions: Int): Unit

  def writeParquet(df: DataFrame, path: String): Unit

  def writeScreen(df: DataFrame, path: String): Unit

  def stop(): Unit

}

class SparkServiceImpl(val spark: SparkSession, val cosmosConfig: Config, val basePath: String) extends SparkService {
  def readScreen(path: String, schema: StructType = null): DataFrame = {
    readParquet(basePath + path, schema)
  }

  def read(path: String, schema: StructType): DataFrame = {
    // the file extension selects the reader format
    val source = FileSystemServices.getFileExtension(path)

    // A csv file is read with its first line as a header, and any other non-parquet extension is
    // passed to Spark as the format name.
    source match {
      case "parquet" => readParquet(path, schema)
      case "csv" => spark.read.format(source).schema(schema).option("header", "true").load(path).cache()
      case _ => spark.read.format(source).schema(schema).load(path).cache()
    }
  }

  /**
   * A missing path returns an empty frame instead of failing. Without a schema the frame has no
   * columns; with a schema it has those columns and no rows.
   */
  def readParquet(path: String, schema: StructType = null): DataFrame = {
    if (FileSystemServices.pathExists(path)) {
      if (schema == null) {
        spark.read.format("parquet").load(path).cache()
      } else {
        spark.read.format("parquet").schema(schema).load(path).cache()
      }
    } else {
      if (schema == null) {
        spark.emptyDataFrame
      } else {
        spark.createDataFrame(spark.sparkContext.emptyRDD[Row], schema)
      }
    }
  }

  def writeCosmos(df: DataFrame, numPartitions: Int): Unit = {
    // Coalescing first caps the Cosmos write at numPartitions partitions.
    df.coalesce(numPartitions).write.mode(SaveMode.Overwrite).cosmosDB(cosmosConfig)
  }

  def writeParquet(df: DataFrame, path: String): Unit = {
    df.write.mode("Overwrite").format("parquet").save(path)
  }

  def writeScreen(df: DataFrame, path: String): Unit = {
    writeParquet(df, basePath + path)
  }

  def stop(): Unit = {
    spark.stop()
  }
}
