/*
 * Exposes one mutable LiveData that publishes a CompleteResult to observers.
 */
package app.result

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.cylerex.translate.ocr.datasource.CompleteResult

class ResultViewModel: ViewModel() {

    val resultLiveData = MutableLiveData<CompleteResult>()
}
