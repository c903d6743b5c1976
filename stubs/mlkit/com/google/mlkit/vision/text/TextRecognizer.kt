// Stand-in for ML Kit's on-device text recognition (its native engine can't load on the JVM host);
// the work goes to Debian's tesseract.

package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage

import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class TextRecognizer {
    /**
     * Each call starts its own thread and runs an external program, where ML Kit uses its
     * on-device model.
     */
    fun process(image: InputImage): Task<Text> = Tasks.call(Executor { Thread(it).start() }) {
        val source = image.bitmap
        val matrix = Matrix().apply { setRotate(image.rotationDegrees.toFloat()) }
        val bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        try {
            recognize(bitmap)
        } catch (e: IOException) {
            throw MlKitException("tesseract failed: ${e.message}", MlKitException.INTERNAL)
        }
    }

    /**
     * Runs `tesseract <png> stdout tsv` and groups its words (level 5 rows) by block_num.
     */
    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv").start()
            val tsv = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException(process.errorStream.bufferedReader().readText().trim())
            val words = tsv.lines().map { it.split('\t') }
                .filter { it[0] == "5" && it[10].toFloat() >= 0 && it[11].isNotBlank() }
            // Blocks follow tesseract's block numbers, so the grouping may differ from what ML Kit
            // would return.
            return Text(words.groupBy { it[2] }.values.map { block ->
                val box = Rect()
                block.forEach {
                    val (left, top, width, height) = it.subList(6, 10).map(String::toInt)
                    box.union(left, top, left + width, top + height)
                }
                Text.TextBlock(block.joinToString(" ") { it[11] }, box)
            })
        } finally {
            png.delete()
        }
    }
}
