/*
 * Checks rateLimit under runTest's virtual clock: the block form returns its result after the
 * interval, the block form returns at once after an overrun, and the flow form emits values in
 * order, the first at time zero.
 */
package org.dralavio.datetime

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest

// The code measures in real time and waits in virtual time: allow a stall of the machine.
private const val SLACK = 100

@OptIn(ExperimentalCoroutinesApi::class)
class RateLimitTest {
    @Test
    fun blockResultComesAfterTheInterval() = runTest {
        assertEquals(42, rateLimit(10.seconds) { 42 })
        // Virtual time must have moved close to the full ten seconds before the result arrives.
        assertTrue(currentTime >= 10_000 - SLACK)
    }

    @Test
    fun blockThatOverranReturnsAtOnce() = runTest {
        // Thread.sleep spends fifty real milliseconds, which exceeds the interval, so no virtual
        // delay is left.
        rateLimit(10.milliseconds) { Thread.sleep(50) }
        assertEquals(0, currentTime)
    }

    @Test
    fun flowValuesComeInOrderOneIntervalApart() = runTest {
        val times = mutableListOf<Long>()
        val values = mutableListOf<Int>()
        flowOf(1, 2, 3).rateLimit(10.seconds).collect { values += it; times += currentTime }
        assertEquals(listOf(1, 2, 3), values)
        assertEquals(0, times[0])
        // Each adjacent pair of times, such as 0 and 10000, must be at least 9900 apart.
        assertTrue(times.zipWithNext().all { (a, b) -> b - a >= 10_000 - SLACK })
    }
}
