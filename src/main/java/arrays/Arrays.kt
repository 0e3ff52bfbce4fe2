package arrays

/** The same values, narrowed to Float. */
fun DoubleArray.mapToFloatArray(): FloatArray = FloatArray(size) { this[it].toFloat() }
