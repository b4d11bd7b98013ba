package io.test.android

import android.Manifest
import androidx.camera.core.CameraX
import com.google.zxing.BarcodeFormat
import io.test.android.login.LoginActivity
import io.test.android.login.ScanQRCodeActivity
import io.test.android.reproductions.ReproductionsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

class QrScanJobTest : ServerTest() {

    @After
    fun clearCamera() {
        CameraX.unbindAll()
        System.clearProperty(CameraX.IMAGE_PROPERTY)
    }

    private fun qrPicture(text: String): File {
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val picture = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        return File.createTempFile("qrcode", ".png").also { ImageIO.write(picture, "png", it) }
    }

    @Test
    fun scanningATestersCodeLogsInAndOpensTheReproductions() {
        System.setProperty(CameraX.IMAGE_PROPERTY, qrPicture("QR-ANNA-1").path)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        login.scanQr(login.window.decorView)
        val scanIntent = nextActivity(login)!!
        assertEquals(ScanQRCodeActivity::class.java.name, scanIntent.component!!.className)
        val scan = Robolectric.buildActivity(ScanQRCodeActivity::class.java, scanIntent).setup().get()
        waitUntil("the reproductions") { scan.isFinishing }
        assertEquals(ReproductionsActivity::class.java.name, nextActivity(scan)!!.component!!.className)
        assertEquals("token-anna", UserPreferences(app).getApiToken())
    }

    @Test
    fun anUnknownCodeShowsTheServersErrorAndScanningGoesOn() {
        System.setProperty(CameraX.IMAGE_PROPERTY, qrPicture("NOT-A-CODE").path)
        val scan = Robolectric.buildActivity(ScanQRCodeActivity::class.java).setup().get()
        waitUntil("the error toast") { toast() != null }
        assertEquals("Invalid QR code", toast())
        assertFalse(scan.isFinishing)
        org.robolectric.shadows.ShadowToast.reset()
        waitUntil("a second scan") { toast() != null }
        assertFalse(scan.isFinishing)
    }

    @Test
    fun noCameraPermissionDoesNotOpenTheScanner() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.scanQr(login.window.decorView)
        val request = shadowOf(login).lastRequestedPermission
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = generateSequence { nextActivity(login) }.map { it.component?.className }.toList()
        assertFalse(started.contains(ScanQRCodeActivity::class.java.name))
    }

    @Test
    fun aCameraThatFailsToSetUpShowsTheErrorAndCloses() {
        System.setProperty(CameraX.IMAGE_PROPERTY, "/nonexistent/camera.png")
        val scan = Robolectric.buildActivity(ScanQRCodeActivity::class.java).setup().get()
        waitUntil("the error toast") { toast() != null }
        assertEquals(app.getString(R.string.general_request_issue), toast())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        waitUntil("the screen closing") { scan.isFinishing }
    }
}
