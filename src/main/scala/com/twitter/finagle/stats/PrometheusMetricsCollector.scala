/*
 * Converts each Finagle metric into one Prometheus metric family. Counters and gauges each become
 * a single sample with no labels. A histogram becomes a summary: one sample per percentile,
 * labelled with its quantile, plus `_count` and `_sum` samples. `collect` builds every family
 * through `family`, which sanitizes the hierarchical name once and hands it to a sample-building
 * function, so all samples of a family share that base name.
 */
package com.twitter.finagle.stats

import java.util.{List => JList}
import scala.jdk.CollectionConverters._
import com.twitter.finagle.stats.MetricsView.Snapshot
import io.prometheus.client.Collector
import io.prometheus.client.Collector.{
  MetricFamilySamples,
  Type
}
import io.prometheus.client.Collector.MetricFamilySamples.Sample

/**
 * Prometheus [[Collector]] that reports Finagle's counters, gauges and histograms, read afresh from
 * [[MetricsStatsReceiver.defaultRegistry]] on each collect. [[MetricFamilySamples]] gives a
 * counter's sample its `_total` suffix.
 */
class PrometheusMetricsCollector extends Collector {

  override def collect (): JList[MetricFamilySamples] = {
    val registry = MetricsStatsReceiver.defaultRegistry
    val counters = registry.counters.map(c => family(c, Type.COUNTER, sample(_, c.value) :: Nil))
    val gauges = registry.gauges.map(g => family(g, Type.GAUGE, sample(_, g.value.doubleValue) :: Nil))
    val summaries = registry.histograms.map { h =>
      val snapshot = h.value
      family(h, Type.SUMMARY, name =>
        snapshot.percentiles.map { p =>
          // `doubleToGoString` writes the quantile in Prometheus text style; for example, 0.5
          // becomes "0.5".
          sample(name, p.value, "quantile" -> Collector.doubleToGoString(p.quantile))
        } ++ Seq(sample(name + "_count", snapshot.count), sample(name + "_sum", snapshot.sum))
      )
    }
    (counters ++ gauges ++ summaries).toList.asJava
  }

  private def family (metric: Snapshot, metricType: Type, samples: String => Seq[Sample]) = {
    val name = Collector.sanitizeMetricName(metric.hierarchicalName)
    // The help text keeps the raw hierarchical name, so the original slash-separated path stays
    // visible in the output.
    new MetricFamilySamples(name, metricType, metric.hierarchicalName, samples(name).asJava)
  }

  private def sample (name: String, value: Double, labels: (String, String)*) =
    new Sample(name, labels.map(_._1).asJava, labels.map(_._2).asJava, value)

}
