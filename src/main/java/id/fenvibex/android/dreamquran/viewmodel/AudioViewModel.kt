/*
 * Holds one mutable MurottalState LiveData, so every observer of this view model sees the same
 * updates.
 */
package id.fenvibex.android.dreamquran.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import id.fenvibex.android.dreamquran.entity.MurottalState

class AudioViewModel: ViewModel() {
    val murottalLiveData = MutableLiveData<MurottalState>()
}
