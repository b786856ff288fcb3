/*
 * Checks whether a path exists, listing its parent through dbutils on Databricks and using
 * java.nio elsewhere; getFileExtension returns the text after the last dot.
 */
package SyneNix

import com.databricks.dbutils_v1.DBUtilsHolder.dbutils
import java.nio.file.Paths
import SyneNix.Configuration.runningOnDatabricks

object FileSystemServices {
	def pathExists(path: String): Boolean = {
		if (runningOnDatabricks) {
			val splitUpPath = path.split('/')

			val filename = if (splitUpPath.length > 0) {
				splitUpPath(splitUpPath.length - 1)
			} else {
				null
			}

			val restOfPath = if (splitUpPath.length > 1) {
				splitUpPath.take(splitUpPath.length - 1).mkString("/")
			} else {
				""
			}

			if (filename == null) {
				false
			} else {
				// Both the bare name and the name with a trailing slash are matched; for example,
				// "/mnt/a/b" lists "/mnt/a" and looks for "b" or "b/".
				dbutils.fs.ls(restOfPath).map(_.name).contains(filename) || dbutils.fs.ls(restOfPath).map(_.name).contains(s"$filename/")
			}
		}
		else {
			Paths.get(path).toFile.exists()
		}
	}

	def getFileExtension(path: String): String = {
		// A path with no dot returns the whole path unchanged.
		path.split("\\.").last
	}
}
