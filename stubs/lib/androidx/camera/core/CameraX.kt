// Stand-in for CameraX (androidx.camera.core.CameraX, CameraX 1.0.0 alpha), which no registry serves: only the members
// this app calls. The camera is a picture file named by the system property `camera.image`; with none set the camera
// gives no frames.
package androidx.camera.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object CameraX {
    /** The system property naming the picture file the camera sees. */
    const val IMAGE_PROPERTY = "camera.image"
    private const val FRAME_INTERVAL_MILLIS = 100L

    private val bindings = ArrayList<Binding>()
    private val frameClock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "camera").apply { isDaemon = true }
    }

    /** Unbinds every use case: the camera stops. */
    @JvmStatic
    fun unbindAll() {
        ArrayList(bindings).forEach { it.unbind() }
    }

    /**
     * Binds [useCases] to the camera while [lifecycleOwner] is started: each ImageAnalysis then gets a frame every
     * 100 ms (a frame is skipped while its analyzer is busy), until it stops; destroyed, the use cases are unbound.
     * Throws IllegalStateException when the camera can't be set up (its picture file can't be read).
     */
    @JvmStatic
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, vararg useCases: UseCase) {
        val path = System.getProperty(IMAGE_PROPERTY)
        val camera = path?.let {
            try {
                FileCamera(File(it))
            } catch (exception: IOException) {
                throw IllegalStateException("The camera could not be set up: cannot read $it", exception)
            }
        }
        val binding = Binding(lifecycleOwner, useCases.toList(), camera)
        bindings.add(binding)
        lifecycleOwner.lifecycle.addObserver(binding)
    }

    private class Binding(
        private val lifecycleOwner: LifecycleOwner,
        private val useCases: List<UseCase>,
        private val camera: FileCamera?
    ) : LifecycleEventObserver {
        private var frames: ScheduledFuture<*>? = null

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> start()
                Lifecycle.Event.ON_STOP -> stop()
                Lifecycle.Event.ON_DESTROY -> unbind()
                else -> Unit
            }
        }

        private fun start() {
            if (camera == null || frames != null) return
            frames = frameClock.scheduleWithFixedDelay(
                { deliverFrame(camera) }, 0, FRAME_INTERVAL_MILLIS, TimeUnit.MILLISECONDS
            )
        }

        private fun stop() {
            frames?.cancel(false)
            frames = null
        }

        fun unbind() {
            stop()
            lifecycleOwner.lifecycle.removeObserver(this)
            bindings.remove(this)
        }

        /** Hands one frame to each analyzer on its executor and waits until it is done with it. */
        private fun deliverFrame(camera: FileCamera) {
            val timestamp = System.nanoTime()
            for (useCase in useCases) {
                if (useCase !is ImageAnalysis) continue
                val (executor, analyzer) = useCase.analyzer ?: continue
                val done = CountDownLatch(1)
                executor.execute {
                    try {
                        analyzer.analyze(FrameProxy(camera.frame(timestamp)), useCase.rotationDegrees())
                    } finally {
                        done.countDown()
                    }
                }
                done.await()
            }
        }
    }
}
