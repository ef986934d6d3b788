/*
 * Builds reader command packets as nested tag-length-value trees, one static method per command,
 * grouped into nested classes by card family. Each method first creates the innermost fields, then
 * appends optional sibling fields with concatToValue, then wraps the result in its family tag and
 * in makeCardAPICommand or makeSAMCommand. The root is handed to the ProxcardiClassSEPacket
 * constructor. No state is shared between calls, and each call creates fresh ASN1BER objects. The
 * order of concatToValue calls fixes the order of fields in the encoded value, so appended fields
 * must keep the order each method uses.
 */
package com.pritanex;

import java.io.ByteArrayOutputStream;

/**
 * Holds only static members, so callers never create an instance; all work is done through the
 * nested classes' static methods.
 */
public class ProxcardiClassSECommandFactory
{
    /**
     * Outermost layer shared by every packet method: tag 0 wrapped around the given command.
     * General commands use it directly; card commands reach it through makeCardAPICommand.
     */
    private static ASN1BER makeSAMCommand(ASN1BER internalCommand)
    {
        return new ASN1BER(0, (byte)0x80, internalCommand);
    }
    /**
     * Adds two layers: tag 5 around the card command, then the tag 0 layer from makeSAMCommand. A
     * card command is therefore nested as tag 0, then tag 5, then the family tag, then the command
     * tag.
     */
    private static ASN1BER makeCardAPICommand(ASN1BER internalCommand)
    {
        ASN1BER cardAPICommand = new ASN1BER(5, (byte)0x80, internalCommand);
        return makeSAMCommand(cardAPICommand);
    }
    /**
     * These overloads make an empty tag, a tag holding one child element, or a tag holding raw
     * bytes. All three pass the same 0x80 argument.
     */
    private static ASN1BER makeTLV(int tag)
    {
        return new ASN1BER(tag, (byte)0x80);
    }
    private static ASN1BER makeTLV(int tag, ASN1BER internalCommand)
    {
        return new ASN1BER(tag, (byte)0x80, internalCommand);
    }
    private static ASN1BER makeTLV(int tag, byte[] value)
    {
        return new ASN1BER(tag, (byte)0x80, value);
    }
    // Keeps the first (lowest) byte, then appends every non-zero byte after it.
    public static byte[] convertToBytesTrimmed(int index)
    {
        // A zero byte after the first is dropped wherever it sits, not only at the end. If the
        // conversion yields {05,00,00,00}, the result is {05}. The first byte is always kept, so
        // an index of 0 still gives a one-byte array.
        byte[] untrimmedData = Util.convertIntToByteArray(index);
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        ret.write(untrimmedData[0]);
        for (int i = 1; i < untrimmedData.length; i++)
        {
            if (Util.unsigned(untrimmedData[i]) > 0)
                ret.write(untrimmedData[i]);
        }
        return ret.toByteArray();
    }

    //region GENERAL
    //Series of general purpose commands that support features such as setting the baud rate of the UART, disabling passback, setting Data Model output, and card detection.

    public static class General
    {
        public static ProxcardiClassSEPacket disablePassback()
        {
            return ProcessSNMPMessage(new byte[] { });
        }

        public static ProxcardiClassSEPacket setBaud115200()
        {
            return ProcessSNMPMessage(new byte[] { });
        }

        public static ProxcardiClassSEPacket setBaud9600()
        {
            return ProcessSNMPMessage(new byte[] { });
        }

        public static ProxcardiClassSEPacket setUARTMediaOutput()
        {
            return ProcessSNMPMessage(new byte[] { });
        }

        public static ProxcardiClassSEPacket setDataModelsProtocolOrderedTableLFOnly()
        {
            return ProcessSNMPMessage(new byte[] { });
        }

        public static ProxcardiClassSEPacket setDataModelsProtocolOrderedTableDefault()
        {
            return ProcessSNMPMessage(new byte[] { });
        }

        /**
         * Sends an empty tag 2 with no parameters under the tag 0 layer; no card API layer is
         * added.
         */
        public static ProxcardiClassSEPacket getVersionInfo()
        {

            ASN1BER getVersion = makeTLV(2);
            ASN1BER samCommand = makeSAMCommand(getVersion);
            return new ProxcardiClassSEPacket(samCommand);
        }

        public static ProxcardiClassSEPacket SuspendAutonomousMode()
        {

            ASN1BER suspendAuto = makeTLV(3);
            ASN1BER samCommand = makeSAMCommand(suspendAuto);
            return new ProxcardiClassSEPacket(samCommand);
        }

        /**
         * Passing -1 leaves the cascade level field out. Otherwise 1, 2 and 3 are encoded as
         * themselves, and every other value, including 0 and 4, is encoded as 0x00. The cascade
         * level is appended after the frame protocol field inside tag 6.
         */
        public static ProxcardiClassSEPacket ScanFieldForCard(byte[] frameProtocols, int cascadeLevelLimit)
        {
            ASN1BER frames = makeTLV(0, frameProtocols);
            ASN1BER command = makeTLV(6, frames);
            if (cascadeLevelLimit != -1)
            {
                ASN1BER cascadeLimit;
                // For example, a cascadeLevelLimit of 5 falls to the default case and is sent as
                // {00}.
                switch (cascadeLevelLimit)
                {
                    case 1:
                        cascadeLimit = makeTLV(1, new byte[] { 0x01 });
                        break;
                    case 2:
                        cascadeLimit = makeTLV(1, new byte[] { 0x02 });
                        break;
                    case 3:
                        cascadeLimit = makeTLV(1, new byte[] { 0x03 });
                        break;
                    default:
                        cascadeLimit = makeTLV(1, new byte[] { 0x00 });
                        break;
                }
                command.concatToValue(cascadeLimit);
            }
            ASN1BER samCommand = makeSAMCommand(command);
            return new ProxcardiClassSEPacket(samCommand);
        }

        public static ProxcardiClassSEPacket ScanAndProcessMedia()
        {
            ASN1BER processMedia = makeTLV(7);
            return new ProxcardiClassSEPacket(makeSAMCommand(processMedia));
        }

        /**
         * Tag 20 carries the message bytes unchanged under the tag 0 layer. An empty array still
         * produces the tag with no value bytes.
         */
        public static ProxcardiClassSEPacket ProcessSNMPMessage(byte[] message)
        {
            ASN1BER processSNMP = makeTLV(20, message);
            return new ProxcardiClassSEPacket(makeSAMCommand(processSNMP));
        }
    }
    
    //endregion

    //region iCLASS & PICOPASS CARDS

    public static class IClassPicoPass
    {
        /**
         * Only the low 8 bits of the book and page numbers are kept, so a page number of 300
         * (0x12C) is sent as 0x2C. Book is tag 0 and page is tag 1 inside select tag 0, which sits
         * inside family tag 0.
         */
        public static ProxcardiClassSEPacket iClassSelect(int bookNumber, int pageNumber)
        {
            ASN1BER bookNumberTLV = makeTLV(0, new byte[] { (byte)(bookNumber & 0xFF) });
            ASN1BER pageNumberTLV = makeTLV(1, new byte[] { (byte)(pageNumber & 0xFF) });
            ASN1BER selectiClass = makeTLV(0, bookNumberTLV);
            selectiClass.concatToValue(pageNumberTLV);
            ASN1BER iClass = makeTLV(0, selectiClass);
            return new ProxcardiClassSEPacket(makeCardAPICommand(iClass));
        }

        /**
         * Single block read uses command tag 1 and the four-block variant below uses tag 2. Both
         * put the block number, masked to one byte, in tag 0.
         */
        public static ProxcardiClassSEPacket iClassReadBlock(int blockNumber)
        {
            ASN1BER blockNumberTLV = makeTLV(0, new byte[] { (byte)(blockNumber & 0xFF) });
            ASN1BER readBlock = makeTLV(1, blockNumberTLV);
            ASN1BER iClass = makeTLV(0, readBlock);
            return new ProxcardiClassSEPacket(makeCardAPICommand(iClass));
        }

        public static ProxcardiClassSEPacket iClassRead4Block(int blockNumber)
        {
            ASN1BER blockNumberTLV = makeTLV(0, new byte[] { (byte)(blockNumber & 0xFF) });
            ASN1BER readBlock = makeTLV(2, blockNumberTLV);
            ASN1BER iClass = makeTLV(0, readBlock);
            return new ProxcardiClassSEPacket(makeCardAPICommand(iClass));
        }

        /**
         * prevKeyRefOID must not be null because its length is read. An empty array leaves the
         * optional tag 2 out, so only the debit flag (tag 0) and the current key reference (tag 1)
         * are sent.
         */
        public static ProxcardiClassSEPacket iClassMutualAuth(boolean isDebitKey, byte[] currentKeyRefOID, byte[] prevKeyRefOID)
        {
            byte[] debitBool;
            if (isDebitKey)
                debitBool = new byte[] { 0x01 };
            else
                debitBool = new byte[] { 0x00 };

            ASN1BER debitKey = makeTLV(0, debitBool);
            ASN1BER keyRefOID = makeTLV(1, currentKeyRefOID);
            ASN1BER mutualAuth = makeTLV(4, debitKey);
            mutualAuth.concatToValue(keyRefOID);
            if (prevKeyRefOID.length != 0)
                mutualAuth.concatToValue(makeTLV(2, prevKeyRefOID));

            ASN1BER iClass = makeTLV(0, mutualAuth);

            return new ProxcardiClassSEPacket(makeCardAPICommand(iClass));
        }

        public static ProxcardiClassSEPacket iClassWriteBlock(int blockNumber, byte[] blockData)
        {
            // The cast to byte keeps the low 8 bits, the same as the masking used by the read
            // methods.
            ASN1BER block = makeTLV(0, new byte[] { (byte)blockNumber });
            ASN1BER data = makeTLV(1, blockData);
            ASN1BER writeBlock = makeTLV(5, block);
            writeBlock.concatToValue(data);

            ASN1BER iClass = makeTLV(0, writeBlock);
            return new ProxcardiClassSEPacket(makeCardAPICommand(iClass));
        }
    }

    //endregion

    //region MIFARE CARDS & TAGS
    //Commands for MIFARE cards and tags, including mutual authentication.
    public static class Mifare
    {
        /**
         * The authenticated flag only switches the command tag between 0 and 1. A keyType of 1 is
         * sent as 0x61, and any other value, including 0 or invalid numbers, is sent as 0x60.
         */
        public static ProxcardiClassSEPacket mifareGetRandom(int blockIndex, int keyType, boolean authenticated)
        {
            ASN1BER blockIdx = makeTLV(0, convertToBytesTrimmed(blockIndex));
            ASN1BER getRandom;

            if (!authenticated)
                getRandom = makeTLV(0, blockIdx);
            else
                getRandom = makeTLV(1, blockIdx);

            ASN1BER type;
            switch (keyType)
            {
                case 1:
                    type = makeTLV(1, new byte[] { 0x61 });
                    break;
                default:
                    type = makeTLV(1, new byte[] { 0x60 });
                    break;
            }
            getRandom.concatToValue(type);
            ASN1BER mifare = makeTLV(1, getRandom);
            return new ProxcardiClassSEPacket(makeCardAPICommand(mifare));
        }

        /**
         * The block count is sent only for lengths 1 to 15; 0, negatives and 16 or more leave tag
         * 1 out. The MAC and encryption requests are single 0x01 flags, appended in that fixed
         * order after the count.
         */
        public static ProxcardiClassSEPacket mifareReadBlock(int blockIndex, int readLength, boolean requestMAC, boolean requestEncryption)
        {
            ASN1BER blockIdx = makeTLV(0, convertToBytesTrimmed(blockIndex));
            ASN1BER mifareReadBlock = makeTLV(2, blockIdx);
            if (readLength > 0 && readLength < 16)
            {
                ASN1BER numberOfBlocks = makeTLV(1, new byte[] { (byte)readLength });
                mifareReadBlock.concatToValue(numberOfBlocks);
            }
            if (requestMAC)
            {
                ASN1BER request = makeTLV(2, new byte[] { 0x01 });
                mifareReadBlock.concatToValue(request);
            }
            if (requestEncryption)
            {
                ASN1BER encrypted = makeTLV(3, new byte[] { 0x01 });
                mifareReadBlock.concatToValue(encrypted);
            }
            ASN1BER mifare = makeTLV(1, mifareReadBlock);
            return new ProxcardiClassSEPacket(makeCardAPICommand(mifare));
        }

        /**
         * A null or empty random number and a negative block index each leave their tag out.
         * Unlike mifareGetRandom, a keyType other than 0 or 1 leaves the key type tag out entirely
         * instead of defaulting to 0x60.
         */
        public static ProxcardiClassSEPacket mifareMutualAuth(byte[] keyRefOID, byte[] randomNumber, int blockIndex, int keyType)
        {
            ASN1BER keyRef = makeTLV(0, keyRefOID);
            ASN1BER mifareMutualAuth = makeTLV(3, keyRef);
            if (randomNumber != null && randomNumber.length > 0)
            {
                ASN1BER random = makeTLV(1, randomNumber);
                mifareMutualAuth.concatToValue(random);
            }
            if (blockIndex >= 0)
            {
                ASN1BER blockIdx = makeTLV(2, convertToBytesTrimmed(blockIndex));
                mifareMutualAuth.concatToValue(blockIdx);
            }
            switch (keyType)
            {
                case 0:
                    ASN1BER type = makeTLV(3, new byte[] { 0x60 });
                    mifareMutualAuth.concatToValue(type);
                    break;
                // The type variable declared in case 0 is still in scope here, because both cases
                // share the switch block; it is assigned afresh before use.
                case 1:
                    type = makeTLV(3, new byte[] { 0x61 });
                    mifareMutualAuth.concatToValue(type);
                    break;
            }
            ASN1BER mifare = makeTLV(1, mifareMutualAuth);
            return new ProxcardiClassSEPacket(makeCardAPICommand(mifare));
        }

        /**
         * Halt carries no parameters, only the empty command tag 4 inside family tag 1.
         */
        public static ProxcardiClassSEPacket mifareHalt()
        {
            ASN1BER mifareHalt = makeTLV(4);
            ASN1BER mifare = makeTLV(1, mifareHalt);
            return new ProxcardiClassSEPacket(makeCardAPICommand(mifare));
        }

        /**
         * The block data is wrapped unchanged in tag 1 right after the block index. The MAC (tag
         * 2) and encryption (tag 3) flags follow, in the same order as in mifareReadBlock.
         */
        public static ProxcardiClassSEPacket mifareWriteBlock(int blockIndex, byte[] blockData, boolean requestMAC, boolean requestEncryption)
        {
            ASN1BER blockIdx = makeTLV(0, convertToBytesTrimmed(blockIndex));
            ASN1BER mifareWrite = makeTLV(5, blockIdx);
            ASN1BER data = makeTLV(1, blockData);
            mifareWrite.concatToValue(data);
            if (requestMAC)
            {
                ASN1BER request = makeTLV(2, new byte[] { 0x01 });
                mifareWrite.concatToValue(request);
            }
            if (requestEncryption)
            {
                ASN1BER encrypted = makeTLV(3, new byte[] { 0x01 });
                mifareWrite.concatToValue(encrypted);
            }
            ASN1BER mifare = makeTLV(1, mifareWrite);
            return new ProxcardiClassSEPacket(makeCardAPICommand(mifare));
        }
    }

    //endregion

    //region MIFARE DESFIRE CARDS
    //Commands for MIFARE DESFire cards: application selection, authentication with optional key diversification, reading and writing.

    public static class Desfire
    {
        /**
         * The application ID bytes are nested three deep: field tag 0, select command tag 0,
         * family tag 2.
         */
        public static ProxcardiClassSEPacket desfireSelectApp(byte[] appID)
        {
            ASN1BER aID = makeTLV(0, appID);
            ASN1BER selectApp = makeTLV(0, aID);
            ASN1BER desfire = makeTLV(2, selectApp);
            return new ProxcardiClassSEPacket(makeCardAPICommand(desfire));
        }

        /**
         * isISO chooses command tag 2 instead of 1 and inserts the authAlgorithm field at tag 2.
         * That shifts the diversification algorithm from tag 2 to tag 3 and the diversification
         * data from tag 3 to tag 4.
         */
        public static ProxcardiClassSEPacket desfireAuth(byte keyNumber, byte[] keyRefOID, byte keyDivAlgorithm, byte[] initialValue, boolean isISO, byte authAlgorithm)
        {
            ASN1BER keyNo = makeTLV(0, new byte[] { keyNumber });
            ASN1BER auth;
            if (!isISO)
                auth = makeTLV(1, keyNo);
            else
                auth = makeTLV(2, keyNo);
            ASN1BER keyOID = makeTLV(1, keyRefOID);
            auth.concatToValue(keyOID);
            if (isISO)
            {
                ASN1BER authAlgo = makeTLV(2, new byte[] { authAlgorithm });
                auth.concatToValue(authAlgo);
            }
            // The diversification algorithm is sent only when it is nonzero and at most 4. Because
            // byte is signed, negative values also pass this test.
            if (keyDivAlgorithm != 0 && keyDivAlgorithm <= 4)
                if (isISO)
                {
                    ASN1BER keyAlgo = makeTLV(3, new byte[] { keyDivAlgorithm });
                    auth.concatToValue(keyAlgo);
                }
                else
                {
                    ASN1BER keyAlgo = makeTLV(2, new byte[] { keyDivAlgorithm });
                    auth.concatToValue(keyAlgo);
                }
            // Diversification data needs both a non-empty initialValue and an algorithm that
            // passes the same test. Data passed without a qualifying algorithm is dropped.
            if (initialValue != null && initialValue.length > 0 && keyDivAlgorithm != 0 && keyDivAlgorithm <= 4)
                if (isISO)
                {
                    ASN1BER diversificationData = makeTLV(4, initialValue);
                    auth.concatToValue(diversificationData);
                }
                else
                {
                    ASN1BER diversificationData = makeTLV(3, initialValue);
                    auth.concatToValue(diversificationData);
                }
            ASN1BER desfire = makeTLV(2, auth);
            return new ProxcardiClassSEPacket(makeCardAPICommand(desfire));
        }

        /**
         * Offset and length both go through convertToBytesTrimmed, so an offset of 0 is still sent
         * as one byte. The read mode is always included as tag 3.
         */
        public static ProxcardiClassSEPacket desfireReadData(byte fileNumber, int fileOffset, int readLength, byte readMode)
        {
            ASN1BER fileNo = makeTLV(0, new byte[] { fileNumber });
            ASN1BER readData = makeTLV(3, fileNo);
            ASN1BER offset = makeTLV(1, convertToBytesTrimmed(fileOffset));
            readData.concatToValue(offset);
            ASN1BER dataLength = makeTLV(2, convertToBytesTrimmed(readLength));
            readData.concatToValue(dataLength);
            ASN1BER mode = makeTLV(3, new byte[] { readMode });
            readData.concatToValue(mode);
            ASN1BER desfire = makeTLV(2, readData);
            return new ProxcardiClassSEPacket(makeCardAPICommand(desfire));
        }

        public static ProxcardiClassSEPacket desfireWriteData(byte fileNumber, int fileOffset, byte[] data, byte writeMode, boolean commitFlag)
        {
            ASN1BER fileNo = makeTLV(0, new byte[] { fileNumber });
            ASN1BER writeData = makeTLV(4, fileNo);
            ASN1BER offset = makeTLV(1, convertToBytesTrimmed(fileOffset));
            writeData.concatToValue(offset);
            ASN1BER newData = makeTLV(2, data);
            writeData.concatToValue(newData);
            ASN1BER mode = makeTLV(3, new byte[] { writeMode });
            writeData.concatToValue(mode);
            // The else pairs with the inner if, so file numbers above 7 get no commit tag at all.
            // Lower numbers always get tag 4, holding 0x01 or 0x00.
            if (fileNumber <= 7)
                if (commitFlag)
                {
                    ASN1BER commit = makeTLV(4, new byte[] { 0x01 });
                    writeData.concatToValue(commit);
                }
                else
                {
                    ASN1BER commit = makeTLV(4, new byte[] { 0x00 });
                    writeData.concatToValue(commit);
                }
            ASN1BER desfire = makeTLV(2, writeData);
            return new ProxcardiClassSEPacket(makeCardAPICommand(desfire));
        }
    }

    //endregion

    //region SECURE CHANNEL
    public static class SecureChannel
    {

        /**
         * Unlike the card commands, the load key tag 5 goes straight into makeCardAPICommand with
         * no family tag around it. An empty keyValue leaves tag 2 out.
         */
        public static ProxcardiClassSEPacket LoadKey(boolean isPersistent, byte[] keyRefOID, byte[] keyValue, byte accessRights, int keyRole)
        {
            ASN1BER persistent;
            if (isPersistent)
                persistent = makeTLV(0, new byte[] { 0x01 });
            else
                persistent = makeTLV(0, new byte[] { 0x00 });
            ASN1BER loadKey = makeTLV(5, persistent);
            ASN1BER keyRef = makeTLV(1, keyRefOID);
            loadKey.concatToValue(keyRef);
            if (keyValue.length > 0)
            {
                ASN1BER key = makeTLV(2, keyValue);
                loadKey.concatToValue(key);
            }
            // Access rights are sent only when exactly one of these six single bits is set. A
            // combination such as 0xC0, or 0x02, 0x01 or 0, leaves tag 3 out.
            if (accessRights == (byte)0x80 ||
                accessRights == (byte)0x40 ||
                accessRights == (byte)0x20 ||
                accessRights == (byte)0x10 ||
                accessRights == (byte)0x08 ||
                accessRights == (byte)0x04)
            {
                ASN1BER access = makeTLV(3, new byte[] { accessRights });
                loadKey.concatToValue(access);
            }
            // Key roles outside 0 to 5 are silently omitted rather than rejected.
            if (keyRole >= 0 && keyRole <= 5)
            {
                ASN1BER role = makeTLV(4, new byte[] { (byte)keyRole });
                loadKey.concatToValue(role);
            }
            return new ProxcardiClassSEPacket(makeCardAPICommand(loadKey));
        }
    }
    //endregion

    //region PC/SC CONTACTLESS
    //Commands designed to conform with the PC/SC Contactless spec.
    public static class PCSCContactless
    {
        /**
         * The data bytes go unchanged into tag 0 inside tag 4, and tag 4 goes straight into
         * makeCardAPICommand with no family tag around it.
         */
        public static ProxcardiClassSEPacket TransmitTcl(byte[] transmitData)
        {

            ASN1BER data = makeTLV(0, transmitData);
            ASN1BER transmitTcl = makeTLV(4, data);

            return new ProxcardiClassSEPacket(makeCardAPICommand(transmitTcl));
        }
    }

    //endregion
}
