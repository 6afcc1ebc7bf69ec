/*
 * Boolean LiveData whose publish goes through postValue, allowing updates from background threads.
 */
package com.lordera.video;

import androidx.lifecycle.LiveData;

public class FlagLiveData extends LiveData<Boolean> {

	public void publish(Boolean flag) {
		postValue(flag);
	}


}
