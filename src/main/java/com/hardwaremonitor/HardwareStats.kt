package com.hardwaremonitor

import kotlinx.serialization.Serializable

/**
 * One stats line from the PC server; the JSON keys are the property names. Every field has a
 * default, so a line may leave any key out.
 */
@Serializable
data class HardwareStats(
    val cpuTemp: Float = 0f,
    val cpuUsage: Float = 0f,
    val gpuTemp: Float = 0f,
    val gpuUsage: Float = 0f,
    val motherboardTemp: Float = 0f,
    val socketTemp: Float = 0f,
    val ramUsage: Float = 0f,
    val fps: Float = 0f,
    val ssd1Usage: Float = 0f,
    val ssd1Temp: Float = 0f,
    val ssd2Usage: Float = 0f,
    val ssd2Temp: Float = 0f,
    val showCpuTemp: Boolean = true,
    val showCpuUsage: Boolean = true,
    val showGpuTemp: Boolean = true,
    val showGpuUsage: Boolean = true,
    val showMotherboard: Boolean = true,
    val showSocket: Boolean = true,
    val showRam: Boolean = true,
    val showFps: Boolean = true,
    val showSsd1: Boolean = true,
    val showSsd2: Boolean = true,
    val labelCpuTemp: String = "CPU",
    val labelCpuUsage: String = "CPU",
    val labelGpuTemp: String = "GPU",
    val labelGpuUsage: String = "GPU",
    val labelMb: String = "MB",
    val labelSocket: String = "SOCKET",
    val labelRam: String = "RAM",
    val labelFps: String = "FPS",
    // Parsed with android.graphics.Color.parseColor; "" falls back to OverlayContent's defaults.
    val titleColor: String = "",
    val dataColor: String = "",
    val boxBorderColor: String = "",
    val boxBgColor: String = "",
    // Text size in sp and alpha in percent.
    val size: Float = 14f,
    val alpha: Int = 100,
    val mediaUrl: String = "",
    val mediaType: String = "",
    val videoUrl: String = "",
    val videoCommand: String = "",
    val videoVolume: Int = 100,
    val isFullscreen: Boolean = false,
    // The purchase check: only the server can set it.
    val isPremium: Boolean = false,
)
