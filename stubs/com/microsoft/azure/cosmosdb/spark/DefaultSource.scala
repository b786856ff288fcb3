// Stand-in for the Cosmos DB Spark connector and the database behind it, which can't be had here.
// Endpoint names a local folder; each row is upserted as one JSON document at
// <Endpoint>/<Database>/<Collection>/<id>.json, and the other documents stay.
package com.microsoft.azure.cosmosdb.spark

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.util.UUID
import org.apache.spark.sql.{DataFrame, Row, SQLContext, SaveMode}
import org.apache.spark.sql.functions.{col, struct, to_json}
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider}
import org.apache.spark.sql.types.StructType

class DefaultSource extends CreatableRelationProvider {
  override def createRelation(context: SQLContext, mode: SaveMode, parameters: Map[String, String],
                              data: DataFrame): BaseRelation = {
    val collection = Paths.get(parameters("Endpoint"), parameters("Database"), parameters("Collection")).toString
    data.select(col("id"), to_json(struct(data.columns.map(col): _*))).foreachPartition {
      rows: Iterator[Row] =>
        val folder = Files.createDirectories(Paths.get(collection))
        rows.foreach { row =>
          val id = Option(row.getString(0)).getOrElse(UUID.randomUUID.toString)
          Files.write(folder.resolve(id + ".json"), row.getString(1).getBytes(UTF_8))
        }
    }
    new BaseRelation {
      override def sqlContext: SQLContext = context
      override def schema: StructType = data.schema
    }
  }
}
