/*
 * Carries an optional 16-byte key through a Parcel; nothing is written when no key is set.
 */
package com.cytelix.provisioning.container.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyBlock implements Parcelable {
	public static final Creator CREATOR = new KeyBlockCreator();

	private byte[] key;

	public KeyBlock(){

	}

	KeyBlock(Parcel source){
		this.readFromParcel(source);
	}

	public void readFromParcel(Parcel source){
		// With fewer than 16 unread bytes the key stays null; otherwise readByteArray fills a
		// preallocated 16-byte array, so the written array must be 16 bytes long.
		if(source.dataAvail() >= 16){
			this.key = new byte[16];
			source.readByteArray(this.key);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if(this.key != null){
			dest.writeByteArray(this.key);			
		}
	}
}
