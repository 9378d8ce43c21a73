/*
 * Fixed texts and names shared by the assessor.
 */
package org.prirolio.assessor.util

class Constants {
    static final String LITE_BENCHMARK_UNAVAILABLE = "This benchmark is not available without a license.  Only the Lite benchmarks and OVAL definitions may be assessed."

    /** Benchmark ids that may be assessed without a licence; nothing adds to this list. */
    static final List<String> LITE_BENCHMARK_IDS = Collections.unmodifiableList([
            "xccdf_org.prirolio_benchmark_Lite_Linux",
            "xccdf_org.prirolio_benchmark_Lite_Unix_Common"])

    static final String VDD_URL_PROPERTY = "vdd.feed.url"
}
