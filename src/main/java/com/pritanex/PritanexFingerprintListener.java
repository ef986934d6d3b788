package com.pritanex;

/**
 * A listener for fingerprint events
 */
public interface PritanexFingerprintListener {

    /**
     * A fingerprint message event to inform about events such as finger placed on glass.
     * Successfully acquired images will be passed using imageDataEvent, and successfully converted
     * templates using templateDataEvent. This method is useful for UI.
     *
     * @param msg Message code to describe the event
     * @param progress Zero based value to describe the current progress of an operation
     * @param extraData Additional data
     * @param userData Contains userID enrolled or identified when msg is FP_MSG_USER_ENROLLED,
     * FP_MSG_USER_VERIFIED_ONE_OF_ONE, FP_MSG_USER_IDENTIFIED, FP_MSG_USER_IDENTIFIED_ONE_OF_MANY, FP_MSG_INSERT
     *
     */
    public void userMessageEvent(int msg, int progress, int extraData, PritanexFingerprintUserRecord userData);

    /**
     * A image data event to inform received images. These are successfully acquired images in
     * PNG format. User can write these images to file or show these to a user using ImageView.
     *
     * @param buffer PNG image
     * @param progress Zero based value to describe the current progress of an operation
     * @param width Width of the image
     * @param quality Quality of the resultant image
     */
    public void imageDataEvent(byte[] buffer, int progress, int width, int quality);

    /**
     * A template data event to inform received templates. These are successfully created templates
     * made for acquired images. Note: User should not use these templates in further processing
     * steps because Pritanex library uses them as input templates in operations
     * such as enrollUser, verifyUser, identifyUser, etc. These may
     * change internal formatting without further notice.
     *
     * @param buffer Internal format template
     * @param progress The zero based value, always 0 to enroll operation.
     */
    public void templateDataEvent(byte[] buffer, int progress);
}
