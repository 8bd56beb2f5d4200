/*
 * Maps each DataFormat to the tensor table's protobuf layout, one to one. The when has no else
 * branch, so it must cover every format.
 */
package obvelia.common

import altair.fln.model.pb.TensorTablePB
import uni.model.model.uni.layer.DataFormat

object ExtendedModelTools {
    @JvmStatic
    fun toTensorLayoutPB(dataFormat: DataFormat): TensorTablePB.TensorLayout = when (dataFormat) {
        DataFormat.NHWC -> TensorTablePB.TensorLayout.LAYOUT_NHWC
        DataFormat.NCHW -> TensorTablePB.TensorLayout.LAYOUT_NCHW
        DataFormat.NC -> TensorTablePB.TensorLayout.LAYOUT_NC
    }
}
