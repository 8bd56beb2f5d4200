package execution_model

/** An address in the device's memory, in bytes. */
typealias DataAddress = Int

/** A size in the device's memory, in bytes. */
typealias DataSize = Int
