package com.dravotor.twitterserver.prometheusexporter

/** Example server: serves `/metrics` on its admin port (default :9990). */
object ExampleServer extends PrometheusMetricsExporter
