package com.welviza.gamekit.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PromiseTest {
    @Test
    fun thenChainsValuesAndSettlesOnce() {
        val source = Promise<Int>()
        val seen = mutableListOf<Int>()
        val chained = source.then { it + 1 }.then { it * 2 }
        chained.then { seen.add(it) }
        assertEquals(PromiseInterface.PromiseState.PENDING, chained.state)

        source.resolve(3)
        source.resolve(10)
        source.reject(Throwable("late"))

        assertEquals(listOf(8), seen)
        assertEquals(PromiseInterface.PromiseState.FULFILLED, source.state)
        // A callback added after settling runs at once with the settled value.
        chained.then { seen.add(it) }
        assertEquals(listOf(8, 8), seen)
    }

    @Test
    fun rejectionPassesDownTheChainAndThrowsReject() {
        val reason = IllegalStateException("no")
        val caught = mutableListOf<Throwable>()
        var finished = 0
        val source = Promise<String>()
        source.then { it.length }.then { it + 1 }.otherwise { caught.add(it) }.eventually { finished++ }
        source.reject(reason)
        assertEquals(1, caught.size)
        assertSame(reason, caught[0])
        assertEquals(1, finished)

        val thrown = IllegalArgumentException("bad value")
        val mapped = Promise.resolvedPromise("x").then<Int> { throw thrown }
        assertEquals(PromiseInterface.PromiseState.REJECTED, mapped.state)
        mapped.otherwise { caught.add(it) }
        assertSame(thrown, caught[1])

        val byScope = Promise.resolvedPromise(1).then { scope: Rejectable, _: Int -> scope.reject(reason) }
        assertEquals(PromiseInterface.PromiseState.REJECTED, byScope.state)
    }

    @Test
    fun takeDelegationForwardsTheOutcome() {
        val target = Promise<Int>()
        Promise.rejectedPromise<Int>(Throwable("down")).takeDelegation(target)
        assertEquals(PromiseInterface.PromiseState.REJECTED, target.state)

        val other = Promise<Int>()
        val values = mutableListOf<Int>()
        other.then { values.add(it) }
        Promise.resolvedPromise(7).takeDelegation(other)
        assertEquals(listOf(7), values)
    }
}
