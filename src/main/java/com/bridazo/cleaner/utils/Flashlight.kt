package com.bridazo.cleaner.utils

import android.hardware.camera2.CameraManager
import android.os.Build

import androidx.annotation.RequiresApi

/**
 * Switches the torch of one camera; Factory.getFlashlight picks the first camera with a flash.
 */
@RequiresApi(Build.VERSION_CODES.M)
class Flashlight(private val cameraManager: CameraManager, private val cameraId: String) {

    /**
     * Throws CameraAccessException when the camera is in use or gone.
     */
    fun turnFlashOn() {
        // Unlike turnFlashOff this is left to throw, so a failed switch-on reaches the caller.
        cameraManager.setTorchMode(cameraId, true)
    }

    /**
     * Failures are ignored: a torch that cannot be reached is off as far as this app can tell.
     */
    fun turnFlashOff() {
        try {
            cameraManager.setTorchMode(cameraId, false)
        } catch (ex: Exception) {

        }
    }
}
