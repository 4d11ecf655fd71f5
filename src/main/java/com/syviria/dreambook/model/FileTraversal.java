/*
 * Parcelable that pairs a name with a list of strings so it can pass between Android components.
 * writeToParcel writes the name and then the list, and CREATOR reads them back in that same order,
 * so the two must change together.
 */
package com.syviria.dreambook.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class FileTraversal  implements Parcelable {
	public String mFileName;
	public List<String> mFileContent = new ArrayList<String>();

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mFileName);
		parcel.writeList(mFileContent);
	}


	public static final Parcelable.Creator<FileTraversal> CREATOR = new Parcelable.Creator<FileTraversal>() {

		@Override
		public FileTraversal createFromParcel(Parcel parcel) {
			FileTraversal fileTraversal = new FileTraversal();
			fileTraversal.mFileName = parcel.readString();
			// readArrayList rebuilds the list using this class's class loader; the list is read
			// from the parcel rather than keeping the field's initial empty list.
			fileTraversal.mFileContent = parcel.readArrayList(FileTraversal.class.getClassLoader());
			return fileTraversal;
		}

		@Override
		public FileTraversal[] newArray(int size) {
			return null;
		}
	};

	
}
