package obvelia.common
