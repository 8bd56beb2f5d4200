package execution_model

import altair.fln.model.pb.TensorTablePB
import obvelia.common.allocation.NetAllocationInfo

/**
 * What ExecModelConverter makes of an allocated graph.
 */
data class ExecutionModel(
    val tensorTable: List<TensorTablePB.TensorInfo>,
    val netInfo: NetInfo,
    val allocationInfo: NetAllocationInfo,
    val flnNodes: List<FlnNode>,
    val tensorProvider: TensorProvider,
)
