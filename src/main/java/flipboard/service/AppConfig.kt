/*
 * Holds the app config in use, which starts as an AppConfigSetting with its defaults. refresh
 * first reads the services file into services, then, through flatMap, reads the config file and
 * swaps in the parsed setting. When the config bytes are missing or don't parse, the map step
 * emits the previous setting unchanged. Every getter below returns that one current object.
 */
package flipboard.service

import android.util.Log
import app.ui.Logger
import flipboard.model.ConfigService
import io.reactivex.rxjava3.core.Observable
import json.FlipmagVariables

/**
 * The app config the server sends (config.json and services.json); defaults until they are loaded.
 */
object AppConfig {
    /**
     * Replaced as a whole by refresh, so a caller still holding the old object keeps seeing the
     * old values.
     */
    private var current: AppConfigSetting = AppConfigSetting()

    /** The services (flipboard, twitter...) the server configures. */
    @JvmStatic
    var services: List<ConfigService> = emptyList()
        /**
         * Only refresh sets it, and only when the services file parses; otherwise the last list
         * stays.
         */
        private set

    @JvmStatic
    @get:JvmName("instanceValue")
    val instance: AppConfigSetting get() = current

    /**
     * Renamed for the JVM because its default getter, getSettings, would clash with the
     * getSettings() function below.
     */
    @JvmStatic
    @get:JvmName("settingsValue")
    val settings: AppConfigSetting get() = current

    /**
     * Renamed because its getter, getConfigSetting, would clash with getConfigSetting().
     */
    @get:JvmName("configSettingValue")
    val configSetting: AppConfigSetting get() = current

    /**
     * Renamed because its getter, getConfig, would clash with getConfig().
     */
    @JvmStatic
    @get:JvmName("configValue")
    val config: AppConfigSetting get() = current

    /**
     * These functions return the same current object as the properties above and differ only in
     * name.
     */
    @JvmStatic
    fun get(): AppConfigSetting = current

    @JvmStatic
    fun settings(): AppConfigSetting = current

    @JvmStatic
    fun getSettings(): AppConfigSetting = current

    @JvmStatic
    fun current(): AppConfigSetting = current

    @JvmStatic
    fun getConfig(): AppConfigSetting = current

    @JvmStatic
    fun getConfigSetting(): AppConfigSetting = current

    @JvmStatic
    fun getSetting(): AppConfigSetting = current

    /** Loads the config files from the server (or from the copies saved on the last load). */
    @JvmStatic
    fun refresh(): Observable<AppConfigSetting> =
        StaticFileFetcher[StaticFile.SERVICES].asObservable()
            .doOnNext { result ->
                (result as? FileBytesRequest)?.fileBytes?.let { bytes ->
                    FlipmagVariables.fromJson(String(bytes), Array<ConfigService>::class.java)?.let { services = it.toList() }
                }
            }
            .flatMap { StaticFileFetcher[StaticFile.CONFIG].asObservable() }
            .map { result ->
                (result as? FileBytesRequest)?.fileBytes
                    ?.let { FlipmagVariables.fromJson(String(it), AppConfigSetting::class.java) }
                    ?.also { current = it } ?: current
            }
            .doOnError { Log.w(Logger.tag(), "Loading the app config failed", it) }
}
