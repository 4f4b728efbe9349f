// Stand-in for ML Kit subject segmentation (com.google.mlkit:subject-segmentation), which no
// registry here serves: the entry point, its options and its result, only the members the app
// calls. SubjectSegmenter.kt does the work.
package com.google.mlkit.vision.segmentation.subject

import java.nio.FloatBuffer

object SubjectSegmentation {
    @JvmStatic
    fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}

/** [subjectResultOptions] is null unless multiple subjects were asked for: then no subject is reported. */
class SubjectSegmenterOptions private constructor(val subjectResultOptions: SubjectResultOptions?) {
    class Builder {
        private var subjectResultOptions: SubjectResultOptions? = null
        fun enableMultipleSubjects(options: SubjectResultOptions) = apply { subjectResultOptions = options }
        fun build() = SubjectSegmenterOptions(subjectResultOptions)
    }

    class SubjectResultOptions private constructor(val confidenceMask: Boolean) {
        class Builder {
            private var confidenceMask = false
            fun enableConfidenceMask() = apply { confidenceMask = true }
            fun build() = SubjectResultOptions(confidenceMask)
        }
    }
}

class SubjectSegmentationResult(val subjects: List<Subject>)

/** One subject: its box in the picture and, when asked for, one confidence (0..1) per box pixel, row by row. */
class Subject(
    val confidenceMask: FloatBuffer?,
    val startX: Int,
    val startY: Int,
    val width: Int,
    val height: Int,
)
