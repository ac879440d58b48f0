/*
 * Builds one Retrofit JiraApi client lazily, with RxJava 3 call adapters and JSON handled by the
 * Gson from FlipmagVariables; both properties return that one instance.
 */
package flipboard.jira

import flipboard.service.AppPreferences
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import json.FlipmagVariables
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The issue tracker's client. Its base URL is "https://issues.example/" unless the global preference
 * "pref_key_jira_base_url_override" names another.
 */
class JiraClientProvider {
    val jiraApi: JiraApi by lazy {
        // The override preference is read only once, on first access, so a later change to it
        // takes effect only in a new provider.
        val baseUrl = AppPreferences.global().getString("pref_key_jira_base_url_override", null) ?: "https://issues.example/"
        Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(FlipmagVariables.getGson()))
            .build()
            .create(JiraApi::class.java)
    }

    val issueFetcher: JiraApi get() = jiraApi
}
