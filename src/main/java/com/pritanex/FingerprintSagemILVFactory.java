/*
 * Builds command packets for a fingerprint reader as nested identifier-length-value blocks, with
 * each public static method returning one FingerprintSagemILV for a single request: baud rate,
 * database setup and removal, enrolment, verification, identification, template comparison or
 * cancel. Inner blocks are built first, serialized with toByteArray and appended to an outer
 * block's value, so the order of the write and concat calls is the order of the bytes sent. The
 * private helpers supply shared sub-blocks: the user record, template type, template wrapper,
 * image format and asynchronous event mask. Enrolment also reads its timeout, quality and WSQ
 * compression settings from PritanexBase.instance preferences.
 */
package com.pritanex;


class FingerprintSagemILVFactory {
    public static FingerprintSagemILV getChangeBaudRate(int baudrate) {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0xEE);

        FingerprintSagemILV value = new FingerprintSagemILV((byte) 0x06); // Parameters of interest

        // The baud rate goes out as four bytes, least significant first, so 115200 (0x0001C200)
        // becomes 00 C2 01 00.
        value.concatToValue((byte) (baudrate & 0xFF));
        value.concatToValue((byte) ((baudrate >> 8) & 0xFF));
        value.concatToValue((byte) ((baudrate >> 16) & 0xFF));
        value.concatToValue((byte) ((baudrate >> 24) & 0xFF));

        value.concatToValue(8); // Data bits
        value.concatToValue(1); // Mode

        value.concatToValue(0); // Parity
        value.concatToValue(2); // Hand shake
        value.concatToValue(0); // Reserved
        value.concatToValue(0); // Not formatted

        // The whole inner 0x06 block, its identifier included, becomes the value of the outer
        // block.
        ilv.setV(value.toByteArray());
        return ilv;
    }

    public static FingerprintSagemILV getSecurityConfiguration(byte[] securityLevelLimit) {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x80);
        // An explicit two-byte zero length is set first, so an empty securityLevelLimit leaves a
        // request with no value, while a non-empty array is set as the value.
        ilv.setL(new byte[]{0, 0});
        if(securityLevelLimit.length > 0)
            ilv.setV(securityLevelLimit);
        return ilv;
    }

    public static FingerprintSagemILV getSetWindowPosition() {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x91);
        ByteArrayOutputStream value = new ByteArrayOutputStream();

        value.write(16); // X coord
        value.write(14); // Y coord
        value.write(1); // Time out

        ilv.setV(value);
        return ilv;
    }

    public static FingerprintSagemILV getClearAllDatabases() {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x34);
        // This command carries only a two-byte zero length and no value.
        ilv.setL(new byte[]{0, 0});
        return ilv;
    }

    public static FingerprintSagemILV getCreateDefaultFingerprintDatabase(int maxRecords, int maxFingerprints) {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x30);
        ByteArrayOutputStream value = new ByteArrayOutputStream();

        // Two zero bytes come before the size fields.
        value.write(0);
        value.write(0);

        // maxRecords is sent as two bytes, low byte first, so 500 becomes F4 01.
        // ByteArrayOutputStream.write keeps only the low 8 bits, so a maxFingerprints value above
        // 255 loses its upper bits.
        value.write(maxRecords & 0xFF);
        value.write((maxRecords >> 8) & 0xFF);
        value.write(maxFingerprints);

        // IVS header info
        FingerprintSagemILV defaultField = new FingerprintSagemILV((byte) 0x0F);
        // The field block's value is 64, 0 and then the bytes of "Data  " in the platform default
        // charset. The block is serialized and appended after the size fields.
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        field.write(64);
        field.write(0);
        byte[] fieldData = "Data  ".getBytes();
        field.write(fieldData, 0, fieldData.length);
        defaultField.setV(field);

        byte[] defaultFieldData = defaultField.toByteArray();
        value.write(defaultFieldData, 0, defaultFieldData.length);
        ilv.setV(value);

        return ilv;
    }

    public static FingerprintSagemILV getDestroyFingerprintDatabase() {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x3B);
        ByteArrayOutputStream value = new ByteArrayOutputStream();

        value.write(0); //Brand ID
        ilv.setV(value);

        return ilv;
    }

    public static FingerprintSagemILV getEnrolFingerprint(int templateType,
                                                          int imageType,
                                                          int numAcquisitions,
                                                          int numFingers,
                                                          boolean saveRecord,
                                                          PritanexFingerprintUserRecord userRecord) {
        // This block is built with the no-argument constructor and given its identifier
        // afterwards, unlike the other commands.
        FingerprintSagemILV ilv = new FingerprintSagemILV();
        ilv.setI((byte) 0x21);

        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(0); // Flags (default)

        // The enrolment timeout preference is narrowed to a short before Util converts it to
        // bytes.
        byte[] timeoutData = Util.convertShortToByteArray((short) PritanexBase.instance.getIntPreference("PritanexFingerprintPreferences.enrollTimeoutInt 0"));
        value.write(timeoutData, 0, timeoutData.length);

        int qualityTh = PritanexBase.instance.getIntPreference("PritanexFingerprintPreferences.qualityThresholdInt 20");
        // Only thresholds from 21 to 100 are sent as they are, and anything else, such as 20 or
        // 150, is sent as 0.
        if(qualityTh <=20 || qualityTh > 100) {
            value.write(0); // 0 = Use default quality threshold
        } else {
            value.write(qualityTh);
        }

        value.write(numAcquisitions);
        value.write(numFingers);

        if(saveRecord) value.write(1); // Automatically save the template to flash as well.
        else value.write(0);
        // Template type 0 writes a storage byte of 0, and every other type writes 1.
        if(templateType == 0) value.write(0); // Inside
        else value.write(1); // Outside

        ilv.setV(value);

        byte[] userData;
        // The user ID and user data blocks are appended only when the record is saved, so
        // userRecord is read only in that case.
        if(saveRecord) {
            userData = getUserRecords(userRecord);
            ilv.concatToValue(userData);
        }
        // This requests finger position, live image, enrolment progress and quality events, which
        // gives a mask of 1+2+4+64 = 71.
        FingerprintSagemILV asyncEvents = getAsyncEventILV(true, true, true, false, true, false);
        ilv.concatToValue(asyncEvents.toByteArray());

        // Types 0 and 1 add nothing here, types 2 to 10 add a 0x38 block, and any other type
        // throws.
        byte[] ttype = getTemplateType(templateType);
        ilv.concatToValue(ttype);
        // Image types 0 and 4 add nothing, and type 3 carries the WSQ compression preference.
        byte[] itype = getImageType(imageType, PritanexBase.instance.getIntPreference("PritanexFingerprintPreferences.wsqCompressionLevelInt 12"));
        ilv.concatToValue(itype);

        return ilv;
    }

    public static FingerprintSagemILV getVerifyFingerprint(byte[] data, int templateType, int timeout) {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x20);

        ByteArrayOutputStream value = new ByteArrayOutputStream();
        // The timeout is sent as two bytes, low byte first, so 300 becomes 2C 01. The three bytes
        // that follow are fixed.
        value.write(timeout & 0xFF);
        value.write(timeout >>> 8 & 0xFF);
        value.write(5);
        value.write(0);
        value.write(0);

        ilv.setV(value);

        // The stored template is wrapped according to its type. Types 0 and 10 are rejected here,
        // although enrolment accepts them.
        byte[] fingerprinttemplate = constructFingerprintTemplateILV(templateType, data);
        ilv.concatToValue(fingerprinttemplate);

        // Only finger position and live image events are requested, a mask of 3.
        ilv.concatToValue(getAsyncEventILV(true, true, false, false, false, false).toByteArray());
        return ilv;
    }

    public static FingerprintSagemILV getIdentifyFingerprint(int timeout) {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x22);

        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(0);             // Database ID
        // The timeout uses the same encoding and the same fixed trailing bytes as verification,
        // after a database ID of 0.
        value.write(timeout & 0xFF);
        value.write(timeout >>> 8 & 0xFF);
        value.write(5);
        value.write(0);
        value.write(0);
        ilv.setV(value);

        ilv.concatToValue(getAsyncEventILV(true, true, false, false, false, false).toByteArray());

        return ilv;
    }

    public static FingerprintSagemILV compareTemplates(byte[] inputTemplate,
                                                       PritanexFingerprintUserRecord[] templateList,
                                                       int templateType) throws PritanexIOException {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x23);
        ByteArrayOutputStream value;

        value = new ByteArrayOutputStream();
        // The value starts with the fixed bytes 5 and 0, then the input template, then one wrapped
        // template per record. All of it is collected in one stream and appended at the end.
        value.write(5);
        value.write(0);

        byte[] tempData = constructFingerprintTemplateILV(templateType, inputTemplate);
        value.write(tempData, 0, tempData.length);

        for(int i=0; i < templateList.length; i++) {
            byte[] userData = templateList[i].getUserData();
            // Any record with empty user data aborts the whole request. An empty templateList
            // produces only the header and the input template.
            if(userData.length <=0) {
                throw new PritanexIOException("Error: Empty user data field.");
            }
            tempData = constructFingerprintTemplateILV(templateType, templateList[i].getUserData());
            value.write(tempData, 0, tempData.length);
        }

        ilv.concatToValue(value.toByteArray());
        return ilv;
    }

    public static FingerprintSagemILV getCancel() {
        FingerprintSagemILV cancel = new FingerprintSagemILV((byte) 0x70);
        // Cancel carries only a two-byte zero length.
        ByteArrayOutputStream length = new ByteArrayOutputStream();
        length.write(0);
        length.write(0);
        cancel.setL(length.toByteArray());
        return cancel;
    }

    private static byte[] getUserRecords(PritanexFingerprintUserRecord userRecord) throws IllegalArgumentException {
        // IDs of up to 24 characters pass this check. The check counts chars, while the value sent
        // is the default-charset bytes of the ID.
        if(userRecord.getDatabaseUserID().length() > 24) {
            throw new IllegalArgumentException("User record ID must be less than 24 characters.");
        }

        FingerprintSagemILV userID = new FingerprintSagemILV((byte) 0x04);
        userID.setV(userRecord.getDatabaseUserID().getBytes());
        FingerprintSagemILV userData = new FingerprintSagemILV((byte) 0x14);
        byte[] data = userRecord.getUserData();
        // Empty user data gets an explicit zero length instead of a value.
        if(data.length > 0)
            userData.setV(data);
        else userData.setL(new byte[] {0, 0});

        // The ID block is written before the data block.
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        byte[] userIDBytes = userID.toByteArray();
        ret.write(userIDBytes, 0, userIDBytes.length);
        byte[] userDataBytes = userData.toByteArray();
        ret.write(userDataBytes, 0, userDataBytes.length);

        return ret.toByteArray();
    }

    private static byte[] getTemplateType(int templateType) throws IllegalArgumentException {

        FingerprintSagemILV ilv = new FingerprintSagemILV();
        // Each accepted type from 2 to 10 maps to a one-byte value under identifier 0x38; for
        // example, type 3 gives the value {2}.
        switch(templateType) {
            case 0:
                return new byte[0];
            case 1:
                return new byte[0];
            case 2:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{1});    // ID
                break;
            case 3:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{2});
                break;
            case 4:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{3});
                break;
            case 5:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{(byte) 'A'});
                break;
            case 6:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{(byte) 'o'});
                break;
            case 7:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{(byte) 'n'});
                break;
            case 8:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{(byte) 'm'});
                break;
            case 9:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{(byte) 'l'});
                break;
            case 10:
                ilv.setI((byte) 0x38);
                ilv.setV(new byte[]{(byte) '}'});
                break;
            default:
                throw new IllegalArgumentException("Invalid template type.");
        }

        return ilv.toByteArray();
    }

    private static byte[] constructFingerprintTemplateILV(int templateType, byte[] data) throws IllegalArgumentException {
        // Types 1 to 4 put data directly under a type-specific identifier. Types 5 to 9 instead
        // hold a 0x40 parameter block, followed by a block whose identifier is a character and
        // whose value is data.
        FingerprintSagemILV templates = new FingerprintSagemILV();
        FingerprintSagemILV pkparam = new FingerprintSagemILV((byte) 0x40);
        // The parameter block's value is 0 followed by 1.
        pkparam.setV(new byte[]{0});
        pkparam.concatToValue(1);

        FingerprintSagemILV extra = new FingerprintSagemILV();

        switch(templateType) {
            case 1:
                templates.setI((byte) 0x02);
                templates.setV(data);
                break;
            case 2:
                templates.setI((byte) 0x37);
                templates.setV(data);
                break;
            case 3:
                templates.setI((byte) 0x03);
                templates.setV(data);
                break;
            case 4:
                templates.setI((byte) 0x35);
                templates.setV(data);
                break;
            case 5:
                templates.setI((byte) 0x3F);
                templates.setV(pkparam.toByteArray());

                extra.setI((byte) 'A');
                extra.setV(data);
                templates.concatToValue(extra.toByteArray());

                break;
            case 6:
                templates.setI((byte) 0x3F);
                templates.setV(pkparam.toByteArray());

                extra.setI((byte) 'o');
                extra.setV(data);
                templates.concatToValue(extra.toByteArray());

                break;
            case 7:
                templates.setI((byte) 0x3F);
                templates.setV(pkparam.toByteArray());

                extra.setI((byte) 'n');
                extra.setV(data);
                templates.concatToValue(extra.toByteArray());

                break;
            case 8:
                templates.setI((byte) 0x3F);
                templates.setV(pkparam.toByteArray());

                extra.setI((byte) 'm');
                extra.setV(data);
                templates.concatToValue(extra.toByteArray());

                break;
            case 9:
                templates.setI((byte) 0x3F);
                templates.setV(pkparam.toByteArray());

                extra.setI((byte) 'l');
                extra.setV(data);
                templates.concatToValue(extra.toByteArray());

                break;
            default:
                throw new IllegalArgumentException();
        }

        return templates.toByteArray();
    }

    private static byte[] getImageType(int imageType, int compressionRatioPreference) throws IllegalArgumentException {
        FingerprintSagemILV ilv = new FingerprintSagemILV((byte) 0x3d);
        // The outer 0x3d block starts with a 0 byte, and for types 1 to 3 the compression block is
        // appended after it.
        ilv.setV(new byte[]{0});
        FingerprintSagemILV compression = new FingerprintSagemILV((byte) 0x3e);

        // Types 1 and 2 pair a fixed code with 0. Type 3 pairs -100 (0x9C) with the compression
        // preference, so a preference of 12 gives {0x9C, 12}.
        switch(imageType) {
            case 1:
                compression.setV(new byte[]{0x2C});
                compression.concatToValue(0);

                break;
            case 2:
                compression.setV(new byte[]{0x3C});
                compression.concatToValue(0);

                break;
            case 3:
                compression.setV(new byte[]{-100});
                compression.concatToValue(compressionRatioPreference);

                break;
            case 0:
                return new byte[0];
            case 4:
                return new byte[0];
            default:
                throw new IllegalArgumentException();
        }
        ilv.concatToValue(compression.toByteArray());

        return ilv.toByteArray();
    }

    private static FingerprintSagemILV getAsyncEventILV(boolean fingerPositions,
                                                    boolean liveImages,
                                                    boolean enrolmentProcess,
                                                    boolean finalImage,
                                                    boolean fingerprintQuality,
                                                    boolean liveFingerprintQuality) {
        FingerprintSagemILV async = new FingerprintSagemILV((byte) 0x34);

        // Each flag sets one bit: finger positions 1, live images 2, enrolment 4, final image 8
        // and quality 64.
        int flags = 0;
        if(fingerPositions) flags |= 1;
        if(liveImages) flags |= 2;
        if(enrolmentProcess) flags |= 4;
        if(finalImage) flags |= 8;
        if(fingerprintQuality) flags |= 64;
        if(liveFingerprintQuality) flags |= 0xFFFFFF80;

        // Util converts the mask to bytes, which are appended as the block's value.
        byte[] data = Util.convertIntToByteArray(flags);
        async.concatToValue(data);

        return async;
    }
}
