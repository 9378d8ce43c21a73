/*
 * The Lite handler: OVAL definitions content, and XCCDF benchmarks (alone or as the selected
 * checklist of a data stream) whose Benchmark id is in Constants.LITE_BENCHMARK_IDS.
 */
package org.prirolio.restrictions

import org.prirolio.assessor.util.Constants

class LiteRestrictions implements ICiscatRestrictions {
    boolean isLite() {
        return true
    }

    boolean isLiteBenchmark(def assessment) {
        def engine = assessment.engine
        if (engine.definitionsOnly) {
            return true
        }
        def benchmark = engine.selectedDatastream?.selectedChecklist
        return benchmark != null && Constants.LITE_BENCHMARK_IDS.contains(benchmark.id)
    }
}
