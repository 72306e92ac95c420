/*
 * Exposes one mutable Boolean LiveData that every observer of this application-scoped view model
 * shares.
 */
package id.fenvibex.android.dreamquran.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class AnimationViewModel(application: Application) : AndroidViewModel(application) {
    val animationLiveData = MutableLiveData<Boolean>()
}
