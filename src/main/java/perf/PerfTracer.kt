package perf

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

/**
 * Performance traces, timed by Firebase Performance.
 */
object PerfTracer {
    /** Starts and returns the trace [name]; the caller stops it. */
    @JvmStatic
    fun startTrace(name: String): Trace = FirebasePerformance.startTrace(name)
}
