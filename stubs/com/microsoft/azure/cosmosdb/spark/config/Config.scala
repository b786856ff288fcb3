// Stand-in for the Cosmos DB Spark connector's Config: the connector's settings as a map.
package com.microsoft.azure.cosmosdb.spark.config

case class Config(properties: Map[String, String])
