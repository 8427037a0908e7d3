/*
 * Exposes the repository's face collections as LiveData, and adds new entries in viewModelScope so
 * that pending inserts are cancelled when the view model is cleared.
 */
package net.pelrevex.display4.activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.facedata.FaceCollection
import kotlinx.coroutines.launch
import net.pelrevex.display4.entities.FaceCollectionRepository

class FaceCollectionViewModel(private val repository: FaceCollectionRepository) : ViewModel() {

    val faceCollections = repository.allFaces.asLiveData()

    fun insert(faceCollection: FaceCollection) = viewModelScope.launch {
        repository.addFace(faceCollection)
    }
}
