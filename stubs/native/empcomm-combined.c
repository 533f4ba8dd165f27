/* Stand-in for the analytics client's native library (empcomm-combined): an empty shared library. */
