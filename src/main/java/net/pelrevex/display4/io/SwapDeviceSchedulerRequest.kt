/*
 * Request that pairs an enrolment code with a display ID, both non-null.
 */
package net.pelrevex.display4.io

data class SwapDeviceSchedulerRequest(
    val ENROLMENTCODE: String,
    val DISPLAYID: String
)
