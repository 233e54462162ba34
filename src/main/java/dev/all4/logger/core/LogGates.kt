package dev.all4.logger.core

/** Gate for noisy logging. */
object LogGates {
  /**
   * When false, every noisy log is demoted to VERBOSE.
   */
  var allowNoisy: Boolean = false

  /** 0.0..1.0, noisy logs are sampled when allowNoisy=true. */
  var noisySamplingRate: Double = 1.0
}
