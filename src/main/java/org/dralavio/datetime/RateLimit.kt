package org.dralavio.datetime

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Rate limiter - ensures a minimum time between events.
 *
 * You have 3 levels:
 *
 * 1. A method that rate limits a suspending block of code.
 * 2. An extension on a flow that rate limits a Flow.
 * 3. Do the maths yourself using [Clock.System.now]
 */

/**
 * Rate limiter for suspending blocks of code.
 *
 * @see [Flow.rateLimit] for an extension on Flow.
 */
suspend fun <T> rateLimit(
    timeBetweenEvents: Duration = 1.minutes,
    block: suspend () -> T
): T {
    val startTime = Clock.System.now()
    val result = block()
    val elapsedTime = Clock.System.now() - startTime
    // With one minute and a block taking 20 seconds, the result returns after 40 more seconds.
    val remainingDelayMillis = timeBetweenEvents.inWholeMilliseconds - elapsedTime.inWholeMilliseconds

    // A block that overran the interval returns at once.
    if (remainingDelayMillis > 0) {
        delay(remainingDelayMillis)
    }

    return result
}


/**
 * Extension to rate limit a Flow.
 *
 * @see [rateLimit] for rate limiting a suspending block of code.
 */
fun <T> Flow<T>.rateLimit(
    timeBetweenEvents: Duration = 1.minutes
): Flow<T> = flow {
    collect { value ->
        val startTime = Clock.System.now()
        // Emit time includes the downstream collector's work, so a slow collector shortens the
        // pause. Each value goes out at once, and the pause follows it.
        emit(value)
        val elapsedTime = Clock.System.now() - startTime
        val remainingDelayMillis = timeBetweenEvents.inWholeMilliseconds - elapsedTime.inWholeMilliseconds

        if (remainingDelayMillis > 0) {
            delay(remainingDelayMillis)
        }
    }
}
