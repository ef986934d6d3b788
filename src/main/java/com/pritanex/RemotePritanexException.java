/*
 * Carries a Throwable caught in a service across a Binder call as four strings: checked, runtime
 * and error class names plus a message. setThrowable fills one class-name field, and writeToParcel
 * and readFromParcel move the four strings in a fixed order. Reading a Parcel at once rethrows any
 * recorded runtime exception or error by reflection. Checked exceptions are left to the caller,
 * which must call the matching throwsX methods after the remote call returns; each one throws only
 * on an exact class-name match and otherwise returns without effect.
 */
package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/**
 * A class that handles serializing exceptions into Parcels to be thrown on the other side.
 * 
 * On the service side, setThrowable() records the class name and message of a caught
 * Throwable. RemoteExceptions are rethrown directly.
 * 
 * On the client side, the throwsX() functions translate a recorded checked exception back
 * into an exception that can actually be caught. Runtime exceptions are rethrown while the
 * object is read from its Parcel.
 */
public class RemotePritanexException implements Parcelable {
	
	/**
	 * "no exception" marks an empty slot; throwsErrors and throwsRuntimeExceptions compare against
	 * this exact text, so it must stay identical across both sides.
	 */
	private String checkedExceptionClassName = "no exception";
	private String runtimeExceptionClassName = "no exception";
	private String errorClassName = "no exception";
	/**
	 * Overwritten by setThrowable with getMessage(), which may be null.
	 */
	private String message = "";
	
	RemotePritanexException() { }

	void throwsPritanexException() throws PritanexException {
		if (checkedExceptionClassName.equals(PritanexException.class.getName()))
			throw new PritanexException(message);
	}
	void throwsPritanexIOException() throws PritanexIOException {
		if (checkedExceptionClassName.equals(PritanexIOException.class.getName()))
			throw new PritanexIOException(this.message);
	}
	/**
	 * Rebuilt with the no-argument constructor, so the recorded message is dropped; the same holds
	 * for the other throwsX methods that pass no message.
	 */
	void throwsPritanexNotConnectedException() throws PritanexNotConnectedException {
		if (checkedExceptionClassName.equals(PritanexNotConnectedException.class.getName()))
			throw new PritanexNotConnectedException();
	}
	void throwsPritanexFunctionNotSupportedException() throws PritanexFunctionNotSupportedException {
		if (checkedExceptionClassName.equals(PritanexFunctionNotSupportedException.class.getName()))
			throw new PritanexFunctionNotSupportedException();
	}
	/**
	 * Also rebuilds a recorded waiting-time-exceeded exception, without its message, so callers
	 * get both through this one method.
	 */
	void throwsPritanexSmartcardException() throws PritanexSmartcardException {
		if (checkedExceptionClassName.equals(PritanexSmartcardException.class.getName()))
			throw new PritanexSmartcardException(this.message);
		if (checkedExceptionClassName.equals(PritanexSmartcardWaitingTimeExceededException.class.getName()))
			throw new PritanexSmartcardWaitingTimeExceededException();
	}
	void throwsPritanexSmartcardNoCardPresentException() throws PritanexSmartcardNoCardPresentException {
		if (checkedExceptionClassName.equals(PritanexSmartcardNoCardPresentException.class.getName()))
			throw new PritanexSmartcardNoCardPresentException();
	}
	void throwsPritanexBusyException() throws PritanexBusyException {
		if (checkedExceptionClassName.equals(PritanexBusyException.class.getName()))
			throw new PritanexBusyException();
	}
	void throwsPritanexProxcardNoCardInFieldException() throws PritanexProxcardNoCardInFieldException {
		if (checkedExceptionClassName.equals(PritanexProxcardNoCardInFieldException.class.getName()))
			throw new PritanexProxcardNoCardInFieldException(this.message);
	}
	void throwsPritanexNoExclusiveAccessException() throws PritanexNoExclusiveAccessException {
		if (checkedExceptionClassName.equals(PritanexNoExclusiveAccessException.class.getName()))
			throw new PritanexNoExclusiveAccessException();
	}
	
	/**
	 * Rebuilds the error through its public no-argument constructor, so the original message is
	 * not carried over.
	 */
	private void throwsErrors() {
		if (errorClassName.equals("no exception")) {
			return;
		}
		Log.e("Pritanex Driver","preparing to throw error: " + errorClassName);
		
		Error theThrowable = null;
		
		// Any reflection failure is swallowed here, such as an unknown class, no accessible
		// no-argument constructor or a class that is not an Error, and the generic Error below is
		// thrown instead.
		try {
			Class<?> c = Class.forName(errorClassName);
			theThrowable = (Error) c.newInstance();
		} catch (Throwable t) { }
		
		if (theThrowable != null) {
			Log.e("Pritanex Driver", "throwing error: " + errorClassName);
			throw theThrowable;
		}
		
		throw new Error("Unable to reproduce error: " + errorClassName);		
	}
	/**
	 * Mirrors throwsErrors for runtime exceptions; called from readFromParcel, so a recorded
	 * runtime exception is thrown while the result is being unmarshalled.
	 */
	void throwsRuntimeExceptions() {
		if (runtimeExceptionClassName.equals("no exception")) {
			return;
		}
		
		Log.e("Pritanex Driver","preparing to throw runtime exception: " + runtimeExceptionClassName);
		
		RuntimeException theThrowable = null;
		
		try {
			Class<?> c = Class.forName(runtimeExceptionClassName);
			theThrowable = (RuntimeException) c.newInstance();
		} catch (Throwable t) { }
		
		if (theThrowable != null) {
			Log.e("Pritanex Driver", "Throwing runtime exception: " + runtimeExceptionClassName);
			throw theThrowable;
		}
		
		// Reached only when reflection could not recreate the class; the recorded message is not
		// included, only the class name.
		throw new RuntimeException("Unable to reproduce runtime exception: " + runtimeExceptionClassName);
	}
	/**
	 * A RemoteException is thrown straight back to the caller rather than recorded. The message is
	 * shared: if two different kinds are recorded, both class names stay set but only the later
	 * message survives.
	 */
	public void setThrowable(Throwable t) throws RemoteException {
		if (t instanceof RemoteException) {
			throw ((RemoteException)t);
		} else if (t instanceof RuntimeException) {
			runtimeExceptionClassName = t.getClass().getName();
			message = t.getMessage();
		} else if (t instanceof Error) {
			errorClassName = t.getClass().getName();
			message = t.getMessage();
		} else {
			checkedExceptionClassName = t.getClass().getName();
			message = t.getMessage();
		}
	}
	
	//BEGIN Parcelable stuff
	public int describeContents() {
		return 0;
	}
	/**
	 * Reads in exactly the order writeToParcel writes (checked, runtime, message, error); changing
	 * one side alone misassigns the fields. A runtime exception is thrown before an error, so if
	 * both are recorded only the runtime exception surfaces.
	 */
	public void readFromParcel(Parcel source) {
		checkedExceptionClassName = source.readString();
		runtimeExceptionClassName = source.readString();
		message = source.readString();
		errorClassName = source.readString();
		throwsRuntimeExceptions();
		throwsErrors();
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(checkedExceptionClassName);
		dest.writeString(runtimeExceptionClassName);
		dest.writeString(message);		
		dest.writeString(errorClassName);
	}
	
    public static final Parcelable.Creator<RemotePritanexException> CREATOR
    			= new Parcelable.Creator<RemotePritanexException>() {
        public RemotePritanexException[] newArray(int size) {
            return new RemotePritanexException[size];
        }

        // May throw instead of returning, because readFromParcel rethrows recorded runtime
        // exceptions and errors.
        public RemotePritanexException createFromParcel(Parcel in) {
        	RemotePritanexException ret = new RemotePritanexException();
        	ret.readFromParcel(in);
            return ret;
        }
    };
	//END Parcelable stuff
	
}
