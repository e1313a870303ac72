/*
 * States a processing job moves through, ending as succeeded, canceled or failed.
 */
package com.cydenex.wtools.models

enum class ProcessingStatus {
    ProcessingNotStarted,
    ProcessingOnGoing,
    ProcessingSucceeded,
    ProcessingCanceled,
    ProcessingFailed,
}
