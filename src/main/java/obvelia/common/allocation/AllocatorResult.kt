/*
 * Bundles the allocation data set, net allocation info and the list of cut data into one result
 * value.
 */
package obvelia.common.allocation

data class AllocatorResult(
    @JvmField val allocationData: Set<AllocationData>,
    @JvmField val allocationInfo: NetAllocationInfo,
    @JvmField val cutData: List<CutData>
)
