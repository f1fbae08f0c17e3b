/*
 * Registers the collector in a private `CollectorRegistry` and records one counter, gauge and
 * histogram through a fresh `MetricsStatsReceiver`. It then checks the handler's text output for
 * each family: sanitized names, the counter's `_total` suffix, a 0.5 quantile line, and the
 * `_count` and `_sum` lines.
 */
package com.twitter.finagle.stats

import com.dravotor.twitterserver.prometheusexporter.PrometheusMetricsHandlerService
import com.twitter.finagle.http.Request
import com.twitter.util.Await
import io.prometheus.client.CollectorRegistry
import org.junit.Assert._
import org.junit.Test

class PrometheusMetricsCollectorTest {

  @Test
  def servesFinagleMetricsAsPrometheusFamilies (): Unit = {
    val stats = new MetricsStatsReceiver()
    stats.counter("test/http-requests").incr(3)
    val gauge = stats.addGauge("test/pool.size") { 7f }
    stats.stat("test/latency_ms").add(5)
    val registry = new CollectorRegistry
    new PrometheusMetricsCollector().register(registry)

    val body = Await.result(new PrometheusMetricsHandlerService(registry)(Request("/metrics"))).contentString
    Seq(
      "# TYPE test_http_requests_total counter\ntest_http_requests_total 3.0\n",
      "# TYPE test_pool_size gauge\ntest_pool_size 7.0\n",
      "# TYPE test_latency_ms summary\ntest_latency_ms{quantile=\"0.5\",} ",
      "\ntest_latency_ms_count ",
      "\ntest_latency_ms_sum "
    ).foreach(line => assertTrue(line, body.contains(line)))
    // Removes the gauge so it does not linger in the default registry that the collector reads.
    gauge.remove()
  }

}
