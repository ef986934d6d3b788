/*
 * Holds one pen position as an x and y float pair that can be passed between processes as a
 * Parcelable.
 */
package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

public class PritanexSignatureCapturePoint implements Parcelable 
{
    public static Parcelable.Creator<PritanexSignatureCapturePoint> CREATOR = new Parcelable.Creator<PritanexSignatureCapturePoint>() 
    {
		public PritanexSignatureCapturePoint[] newArray(int size) 
		{
			return new PritanexSignatureCapturePoint[size];
		}
		
		@Override
		public PritanexSignatureCapturePoint createFromParcel(Parcel source) 
		{
			return new PritanexSignatureCapturePoint(source);
		}
	};
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Writes x before y; the Parcel constructor reads them in the same order, so both must
		// change together.
		dest.writeFloat(x);
		dest.writeFloat(y);
	}
	
	public PritanexSignatureCapturePoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	public PritanexSignatureCapturePoint(Parcel source)
	{
		x = source.readFloat();
		y = source.readFloat();
	}
	
	/**
	 * Both coordinates default to 0 and stay public and mutable.
	 */
	public float x=0.0f;
	public float y=0.0f;
}
