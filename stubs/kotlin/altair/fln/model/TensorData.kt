// Stand-in for the execution model's tensor data (an outside library, which can't be had).
package altair.fln.model

import java.util.Optional

class TensorData(@JvmField val data: DoubleArray, @JvmField val recurrentValuesOpt: Optional<DoubleArray>)
