package co.za.ralnerel.android_ralnerel_update.classes

public class Data {
    companion object {
        /**
         * Retrofit rejects a base URL without a trailing slash; endpoint paths resolve against it.
         */
        const val baseUrl = "https://api.updates.example/api/"
    }
}
