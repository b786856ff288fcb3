// Stand-in for the Cosmos DB Spark connector's writer syntax: hands the Config to the
// stand-in data source com.microsoft.azure.cosmosdb.spark.DefaultSource.
package com.microsoft.azure.cosmosdb.spark

import com.microsoft.azure.cosmosdb.spark.config.Config
import org.apache.spark.sql.{DataFrameWriter, Row}

package object schema {
  implicit class CosmosDBDataFrameWriter(writer: DataFrameWriter[Row]) {
    def cosmosDB(config: Config): Unit =
      writer.format("com.microsoft.azure.cosmosdb.spark").options(config.properties).save()
  }
}
