/*
 * Holds one version record that Gson parses from the update server; each field is nullable because
 * a missing JSON key leaves it null.
 */
package co.za.ralnerel.android_ralnerel_update.models

data class CheckVersionResponse(
    val appUpdaterId: String?,
    val appType: String?,
    val forceUpdate: Boolean?,
    val regionCode: String?,
    val appIdentifier: String?,
    val appVersion: String?,
    val appUrl: String?,
    val isDeleted: Boolean?,
    val lastUpdatedDateTime: String?,
    val lastUpdatedBy: String?
)
