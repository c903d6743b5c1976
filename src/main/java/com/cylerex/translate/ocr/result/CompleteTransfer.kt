package com.cylerex.translate.ocr.result

import android.os.Binder

import com.cylerex.translate.ocr.datasource.CompleteResult

/**
 * Carries a CompleteResult to ContrastActivity in a Bundle. A Binder stays the same object within
 * one process, so the result needs no Parcelable.
 */
class CompleteTransfer(val result: CompleteResult?) : Binder()
