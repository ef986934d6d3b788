package com.pritanex;

/**
 * Your class must implement this interface in order to recieve progress updates while an EU
 * driving licence is read; the updates are the same as a MRTD read's.
 */
public interface PritanexEUDLProgressListener extends PritanexMRTDProgressListener {
}
