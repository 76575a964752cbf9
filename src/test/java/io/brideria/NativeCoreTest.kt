/*
 * Exercises the native core directly: library load, version, a smoke run and the rasterising of a
 * JSON render frame to PNG. It also checks that a local-edition host rejects the given licence and
 * never reaches a cloud start.
 */
package io.brideria

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {
    @Test
    fun nativeEnginePublicCalls() {
        assertTrue(NativeEngine.isLoaded())
        assertNotEquals("unknown", BrideRia.engineVersion)
        NativeEngine.setLogLevel(BrideRiaConstants.LogLevel.DEBUG)
        val smoke = NativeEngine.runSmoke()
        assertTrue(smoke.error, smoke.ok)
        assertTrue(smoke.frameCount >= 1)
        // A 40x30 viewport holding one red line, 4 wide, across its middle at y 15.
        val frame = JSONObject()
            .put("viewport", JSONObject().put("width", 40).put("height", 30).put("scale", 100))
            .put("layers", JSONArray().put(JSONObject().put("type", "shapes").put("shapes", JSONArray().put(
                JSONObject().put("type", "line").put("start", JSONObject().put("x", 0).put("y", 15))
                    .put("end", JSONObject().put("x", 40).put("y", 15)).put("style", JSONObject().put("color", "#ff0000").put("width", 4)),
            ))))
        val png = NativeEngine.rasterizeRenderFrame(frame.toString(), 40, 30)!!
        // The output must start with the PNG signature: byte 0x89 followed by PNG.
        assertEquals(0x89.toByte(), png[0])
        assertEquals("PNG", String(png, 1, 3))
        // A zero width yields null instead of an image.
        assertEquals(null, NativeEngine.rasterizeRenderFrame(frame.toString(), 0, 30))
    }

    /**
     * No token and no server config; the productEdition local entry selects the local edition.
     */
    private fun localHost(license: String?) = TestHost(
        BrideRiaInitParams(
            id = "local-1", roomId = "room-l", appid = "app-l", userId = "u1", license = license,
            config = mapOf("productEdition" to "local"),
        ),
    )

    @Test
    fun localEditionRefusesEveryLicence() {
        val host = localHost("DKLIC1.eyJhcHBpZCI6ImFwcC1sIn0.c2ln")
        host.engine.attachView(host.view)
        host.waitForEvent("DK_ERROR")
        val names = host.names()
        // The range check proves that the invalid-licence event is present and comes before
        // DK_ERROR.
        assertTrue(names.indexOf("DK_LICENSE_INVALID") in 0 until names.indexOf("DK_ERROR"))
        assertTrue("DK_INIT" !in names && "DK_LICENSE_OK" !in names)
        assertTrue(host.visibleTexts().any { it.startsWith("license invalid") })
        // awaitReady(10) must return false, since the engine never became ready.
        assertTrue(!host.engine.awaitReady(10))
        host.engine.destroy()
    }
}
