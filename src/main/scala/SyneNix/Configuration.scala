/*
 * Builds run settings from environment variables, taking the secret from Databricks secrets when
 * the runtime variable is present; getCosmosCredentials gathers them into the connector Config
 * with upsert on.
 */
package SyneNix

import com.microsoft.azure.cosmosdb.spark.config.Config
import com.databricks.dbutils_v1.DBUtilsHolder.dbutils

object Configuration {
  def runningOnDatabricks: Boolean = sys.env.contains("DATABRICKS_RUNTIME_VERSION")

  def getSecretValue(scope: String, key: String): String = {
    if (runningOnDatabricks) {
      dbutils.secrets.get(scope, key)
    } else {
      // Off Databricks the scope is ignored and the key names an environment variable; it throws
      // NoSuchElementException if that variable is unset.
      sys.env(key)
    }
  }

  def getEnvironmentVariable(key: String, defaultValue: String = null): String = {
    sys.env.getOrElse(key, defaultValue)
  }

  def getCosmosCredentials: Config = {
    Config(Map(
      "Endpoint" -> getEnvironmentVariable("CosmosEndpoint"),
      "Masterkey" -> getSecretValue(
        getEnvironmentVariable("SecretScope", "storeitem"),
        getEnvironmentVariable("SecretKey", "CosmosMasterKey")
      ),
      "Database" -> getEnvironmentVariable("CosmosDB", "mds"),
      "Collection" -> getEnvironmentVariable("StoreItemsCollection", "storeitems"),
      "Upsert" -> "true"
    ))
  }

  def getBasePath: String = {
    getEnvironmentVariable("BasePath")
  }
}
