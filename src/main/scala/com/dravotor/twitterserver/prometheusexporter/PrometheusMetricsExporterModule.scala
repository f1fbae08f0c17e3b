package com.dravotor.twitterserver.prometheusexporter

import com.twitter.inject.TwitterModule

/**
 * [[TwitterModule]] for the `TwitterServer` [[com.dravotor.twitterserver.prometheusexporter.PrometheusMetricsExporter]].
 *
 */
object PrometheusMetricsExporterModule extends TwitterModule {

  /**
   * To disable the registration of [[com.twitter.finagle.stats.PrometheusMetricsCollector]], set the
   * flag with this name to "false".
   */
  val EnablePrometheusMetricsCollectorFlag: String = "enablePrometheusMetricsCollector"
  // Defaults to true, so the collector is registered unless the flag is explicitly set to false.
  flag[Boolean](
    EnablePrometheusMetricsCollectorFlag,
    true,
    "Enable PrometheusMetricsCollector"
  )

}
