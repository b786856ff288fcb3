/*
 * Defines fixed Spark SQL schemas for store-item and family-tree records, each in a base form and
 * a screen form that is the base plus one trailing row_sha2 string column. The two base schemas
 * share the id, UPC_NO, ITEM_DESCRIPTION_TXT and BASE_UPC_FLG columns.
 */
package SyneNix

import org.apache.spark.sql.types._

// store item & family tree schemas
object MDS {

  /**
   * Nineteen columns, six of them IntegerType and the rest StringType; all are nullable because
   * StructField defaults nullable to true.
   */
  val storeItemSchema = StructType(
    List(
      StructField("id", StringType),
      StructField("ALLOCATIONS_CNT", IntegerType),
      StructField("L1L2_NO", IntegerType),
      StructField("CASE_QTY", IntegerType),
      StructField("ORDER_SOURCE_ID", IntegerType),
      StructField("ORDER_SOURCE_NME", StringType),
      StructField("SATH_AUTHORIZATION_FLG", IntegerType),
      StructField("DSD_VENDOR_TXT", StringType),
      StructField("ORDER_ENTRY_NO", StringType),
      StructField("KIOSK_MINIMUM_QTY", StringType),
      StructField("SHELF_MINIMUM_QTY", IntegerType),
      StructField("SATH_INFO_VLU", StringType),
      StructField("ITEM_DESCRIPTION_TXT", StringType),
      StructField("DIVISION_NO", StringType),
      StructField("STORE_NO", StringType),
      StructField("UPC_NO", StringType),
      StructField("BASE_UPC_FLG", StringType),
      StructField("DIVISION_COMMODITY_CD", StringType),
      StructField("SKU_NO", StringType)
    )
  )

  /**
   * StructType.add returns a new schema, so storeItemSchema keeps 19 columns while this one has
   * 20, with row_sha2 last.
   */
  val screenStoreItemSchema = storeItemSchema.add(StructField("row_sha2", StringType))

  /**
   * All 11 columns are nullable strings.
   */
  val familyTreeSchema = StructType(
    List(
      StructField("id", StringType),
      StructField("UPC_NO", StringType),
      StructField("ITEM_DESCRIPTION_TXT", StringType),
      StructField("SUBCOMMODITY_CD", StringType),
      StructField("COMMODITY_CD", StringType),
      StructField("SUBDEPARTMENT_CD", StringType),
      StructField("RECAP_DEPARTMENT_CD", StringType),
      StructField("RECAP_DEPARTMENT_DESC_TXT", StringType),
      StructField("PRIMARY_DEPARTMENT_CD", StringType),
      StructField("PRIMARY_DEPARTMENT_DESC_TXT", StringType),
      StructField("BASE_UPC_FLG", StringType)
    )
  )

  /**
   * Same append as the store-item screen schema, giving 12 columns with row_sha2 last.
   */
  val screenFamilyTreeSchema = familyTreeSchema.add(StructField("row_sha2", StringType))
}
