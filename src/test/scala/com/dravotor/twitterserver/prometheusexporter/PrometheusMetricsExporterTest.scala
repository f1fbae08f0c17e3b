/*
 * Starts a real exporter on a background thread and polls `/health` until it answers. It then
 * fetches `/metrics` and closes the server. One test compares the responses with the collector
 * flag off and on. Another checks that a non-boolean flag value aborts startup with a
 * `FlagParseException`.
 */
package com.dravotor.twitterserver.prometheusexporter

import com.twitter.app.FlagParseException
import com.twitter.finagle.Http
import com.twitter.finagle.http.{
  Request,
  Response
}
import com.twitter.util.{
  Await,
  Try
}
import org.junit.Assert._
import org.junit.Test

class PrometheusMetricsExporterTest {

  private def metrics (enableCollector: Boolean): Response = {
    val server = new PrometheusMetricsExporter {}
    // Port 0 lets the OS choose a free port, and `adminBoundAddress` reports the port actually
    // bound.
    val args = Array("-admin.port=localhost:0", s"-enablePrometheusMetricsCollector=$enableCollector")
    new Thread(() => server.nonExitingMain(args)).start()
    def get (path: String) = {
      val client = Http.newService(s"localhost:${server.adminBoundAddress.getPort}")
      try Await.result(client(Request(path))) finally client.close()
    }
    // Retries every 100 ms because the server starts on another thread. `Try` catches any
    // exception from `get`, so an early request just loops again until the test timeout.
    while (!Try(get("/health").contentString).toOption.contains("OK\n")) Thread.sleep(100)
    try get("/metrics") finally Await.result(server.close())
  }

  // One method, as the collector stays in the global default registry once registered.
  @Test(timeout = 120000)
  def servesMetricsWithTheCollectorOnlyWhenTheFlagIsOn (): Unit = {
    val off = metrics(enableCollector = false)
    assertEquals(200, off.statusCode)
    assertEquals("", off.contentString)

    val on = metrics(enableCollector = true)
    assertEquals("text/plain; version=0.0.4; charset=utf-8", on.contentType.get)
    assertTrue(on.contentString.contains("\njvm_uptime "))
    assertTrue(on.contentString.contains("\nfinagle_timer_deviation_ms_count "))
  }

  @Test(expected = classOf[FlagParseException], timeout = 60000)
  def stopsOnANonBooleanFlag (): Unit =
    new PrometheusMetricsExporter {}.nonExitingMain(Array("-enablePrometheusMetricsCollector=maybe"))

}
