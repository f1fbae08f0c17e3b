/*
 * Answers each admin request with every sample from a Prometheus CollectorRegistry, written in
 * text exposition format 0.0.4; the library's default registry is used unless another is passed
 * in. Samples are collected anew on each call, so a response shows the values at request time.
 */
package com.dravotor.twitterserver.prometheusexporter

import java.io.StringWriter
import javax.inject.Singleton
import com.twitter.finagle.Service
import com.twitter.finagle.http.{
  Request,
  Response,
  Status
}
import com.twitter.util.Future
import io.prometheus.client.CollectorRegistry
import io.prometheus.client.exporter.common.TextFormat

@Singleton
class PrometheusMetricsHandlerService (
  collectorRegistry: CollectorRegistry = CollectorRegistry.defaultRegistry
) extends Service[Request, Response] {

  override def apply (request: Request): Future[Response] = {
    val response = Response(request.version, Status.Ok)
    val writer = new StringWriter
    TextFormat.write004 (
      writer,
      collectorRegistry.metricFamilySamples ()
    )
    response.setContentString (writer.toString)
    response.headerMap.add ("Content-Language", "en")
    // Declares the same format version that write004 produces, so scrapers parse the body
    // correctly.
    response.headerMap.add ("Content-Type", "text/plain; version=0.0.4; charset=utf-8")
    Future.value (response)
  }

}
