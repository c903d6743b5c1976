package com.cylerex.translate.ocr.result

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import app.result.ResultViewModel

import com.photo.translation.R

/**
 * Shows each recognised block's text beside its translation, one row per block.
 */
class ContrastActivity : AppCompatActivity() {

    private val resultViewModel: ResultViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contrast)
        (intent.extras?.getBinder("complete_result") as? CompleteTransfer)?.result?.let {
            resultViewModel.resultLiveData.value = it
        }
        val list = findViewById<LinearLayout>(R.id.contrast_list)
        resultViewModel.resultLiveData.observe(this) { result ->
            list.removeAllViews()
            result.ocrResult?.blocks?.forEachIndexed { i, block ->
                val row = LinearLayout(this)
                listOf(block.text, result.transResult.getOrNull(i).orEmpty()).forEach {
                    row.addView(
                        TextView(this).apply { text = it },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                }
                list.addView(row)
            }
        }
    }
}
