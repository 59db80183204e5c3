package com.bridazo.cleaner.utils

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build

object Factory {

    /**
     * Throws RuntimeException before Android M (no torch API) or when no camera has a flash.
     */
    fun getFlashlight(context: Context): Flashlight {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw RuntimeException("Torch mode needs Android M or later")
        }
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The first camera with a flash wins, in cameraIdList order.
            for (cameraId in cameraManager.cameraIdList) {
                // get() gives a nullable Boolean, so a camera that does not report the key counts
                // as having no flash.
                if (cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                    return Flashlight(cameraManager, cameraId)
                }
            }
        } catch (ex: CameraAccessException) {
            // Rethrown unchecked, the only kind MainService catches.
            throw RuntimeException(ex)
        }
        throw RuntimeException("No camera with a flash")
    }
}
