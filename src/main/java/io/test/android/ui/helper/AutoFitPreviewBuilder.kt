package io.test.android.ui.helper

import android.view.TextureView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.camera.core.UseCase

/**
 * Builds the camera use cases of a scanner screen: the preview meant for [textureView] and the analysis of the
 * frames, both for a display turned by [rotation] (a Surface.ROTATION_ value).
 */
object AutoFitPreviewBuilder {

    class PreviewAnalysis(val previewUseCase: UseCase, val analysisUseCase: ImageAnalysis)

    fun build(rotation: Int, textureView: TextureView): PreviewAnalysis {
        /**
         * setTargetRotation takes a Surface.ROTATION_ constant, not degrees. Both use cases get
         * the same value so the preview and the analysed frames are oriented alike.
         */
        val previewUseCase = Preview(PreviewConfig.Builder().setTargetRotation(rotation).build())
        val analysisUseCase = ImageAnalysis(ImageAnalysisConfig.Builder().setTargetRotation(rotation).build())
        return PreviewAnalysis(previewUseCase, analysisUseCase)
    }
}
