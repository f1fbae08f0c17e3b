/*
 * Adds a Prometheus text endpoint at /metrics to the admin HTTP server of a TwitterServer and,
 * unless a flag turns it off, registers a PrometheusMetricsCollector. The module returned by
 * modules declares that flag, warmup reads its value through the injector after the parent warmup
 * has run, and premain installs the route before the server's main runs.
 */
package com.dravotor.twitterserver.prometheusexporter

import com.google.inject.Module
import com.twitter.finagle.stats.PrometheusMetricsCollector
import com.twitter.inject.annotations.Flags
import com.twitter.inject.server.TwitterServer
import com.twitter.server.{
  Admin,
  AdminHttpServer,
  Stats
}

trait PrometheusMetricsExporter
  extends TwitterServer
  with AdminHttpServer
  with Stats {

  /**
   * Overrides without including super.modules, so this module is the only one installed here.
   */
  override protected def modules: Seq[Module] =
    PrometheusMetricsExporterModule :: Nil

  protected override def warmup(): Unit = {
    super.warmup()

    // Register the collector only when the flag is enabled
    val enablePrometheusMetricsCollector = injector.instance[Boolean](
      Flags.named(
        PrometheusMetricsExporterModule.EnablePrometheusMetricsCollectorFlag
      )
    )
    if (enablePrometheusMetricsCollector) {
      info("Registering PrometheusMetricsCollector")
      new PrometheusMetricsCollector().register()
    }

  }

  premain {
    val metricsRoute = AdminHttpServer.Route.isolate(
        AdminHttpServer.Route(
          path = "/metrics",
          handler = new PrometheusMetricsHandlerService(),
          alias = "Prometheus Metrics",
          includeInIndex = true,
          group = Some(Admin.Grouping.Metrics)
        )
    )
    addAdminRoute(metricsRoute)
  }

}
