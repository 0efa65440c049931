package co.za.ralnerel.android_ralnerel_update.classes

public class Data {
    companion object {
        /**
         * Retrofit rejects a base URL without a trailing slash; endpoint paths resolve against it.
         * The system property updateBaseUrl points a run at another update server.
         */
        val baseUrl: String get() = System.getProperty("updateBaseUrl", "https://api.updates.example/api/")
    }
}
