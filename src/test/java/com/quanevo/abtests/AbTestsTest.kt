/*
 * Checks abtestsClass against the stubbed Remote Config. Each test sets the system property
 * remoteconfig.url or leaves it unset, then calls initClass and reads with getValue. The tests
 * expect served values to show up only after a later initClass, and the defaults to show until
 * then.
 */
package com.quanevo.abtests

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AbTestsTest {

    @After
    fun clearUrl() {
        // Clears the URL so that a later test which sets none never reads another test's file.
        System.clearProperty("remoteconfig.url")
    }

    @Test
    fun defaultIsReadBeforeAnyFetch() {
        abtestsClass.initClass {}
        assertEquals("control", abtestsClass.getValue("test_group"))
    }

    @Test
    fun onCompleteRunsWhenFetchFails() {
        System.setProperty("remoteconfig.url", "file:/no/such/file")
        var completed = false
        abtestsClass.initClass { completed = true }
        assertTrue(completed)
    }

    @Test
    fun servedValuesTakeEffectAtNextInit() {
        val served = File.createTempFile("remoteconfig", ".properties").apply { deleteOnExit() }
        served.writeText("test_group=variant\n")
        System.setProperty("remoteconfig.url", served.toURI().toString())
        abtestsClass.initClass {}
        // The tests expect the first initClass to leave the served value fetched but not yet
        // active, so the default still shows here.
        assertEquals("control", abtestsClass.getValue("test_group"))
        abtestsClass.initClass {}
        assertEquals("variant", abtestsClass.getValue("test_group"))
    }

    @Test
    fun unknownKeyGivesEmptyString() {
        abtestsClass.initClass {}
        assertEquals("", abtestsClass.getValue("no_such_key"))
    }
}
