package com.cylerex.translate.camera

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.ocr.OcrTranslator
import app.translate.OcrViewModel
import app.translate.TranslationServer

import com.photo.translation.R

class CameraViewModelFactory(private val fragment: Fragment) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val context = fragment.requireContext().applicationContext
        TranslationServer.address = context.getString(R.string.translation_server)
        return OcrViewModel(context).apply { translator = OcrTranslator() } as T
    }
}
