package com.pritanex;

import java.io.ByteArrayInputStream;

/**
 * Represents an ISO-7816 T=1 Block
 */
public class T1Block {

        public static final int M_BIT_MASK = (1 << 5);
	
	private static final int NS_BIT_MASK = (1 << 6);
	private static final int NR_BIT_MASK = (1 << 4);
	
	final int nad;
	final int pcb;
        final int len;
        final byte[] inf;
        /**
         * Holds the computed LRC for constructed blocks and the received byte for parsed ones;
         * isValid compares it with a fresh calculation.
         */
        final int edc;

        boolean waitingTimeExceeded;

        boolean parityErrorOccured;
        boolean unknownErrorOccured;

	/**
	 * Counts how often this instance has been handed back for resending.
	 */
	private int resendCounter;

        @Override
        public String toString() {
                return "nad:" + nad
                        + ",pcb:" + pcb
                        + ",len:" + len
                        + ",edc:" + edc
                        + ",inf:" + PritanexUtil.getHexString(inf)
                        + ",waitex:" + waitingTimeExceeded
                        + ",parErr:" + parityErrorOccured
                        + ",ukerr:" + unknownErrorOccured
                        + ",resend:" + resendCounter;
        }

	public T1Block(int nad, int pcb, byte[] inf) { 
		this.nad = nad; 
		this.pcb = pcb; 
		this.len = inf.length; 
		this.inf = inf; 
		this.edc = calculateLRC(this); 
	}

	/**
	 * Fields are read in wire order, and the LEN byte sizes INF. On a truncated stream read
	 * returns -1, which makes new byte[len] throw.
	 */
	public T1Block(ByteArrayInputStream bais) {
		nad = bais.read();
		pcb = bais.read();
		len = bais.read();
		inf = new byte[len];
		bais.read(inf, 0, inf.length);
		edc = bais.read();
	}

	byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(nad);
		baos.write(pcb);
		baos.write(len);
		baos.write(inf);
		baos.write(calculateLRC(this));
		return baos.toByteArray();
	}

	public T1Block retransmit(boolean useCRC) throws PritanexSmartcardException
	{
		// With RESEND_MAX_COUNT 2, a fresh block is returned twice with the counter going to 1 and
		// then 2. The third call makes a new resync request, or throws if this block already is
		// one. The new request starts at 0, so it too can be resent twice.
		if (resendCounter < RESEND_MAX_COUNT) {
			++resendCounter;
			return this;
		}
		else if (isBlockResyncRequest()) {
			throw new PritanexSmartcardException(
			"Failed to resync with the ICC, deactivation or warm reset required");
		}
		else {
			return generateResynchRequest(useCRC);
		}
	}

	private boolean isBlockResyncRequest()
	{
		// PCB 0xC0 is an S block of type S_RESYNCH with the response bit clear, which is a resync
		// request.
		return pcb == (0x3 << 6);
	}

	private static T1Block generateResynchRequest(boolean useCRC)
	{
		// Builds the bytes 00 C0 00 C0, since its LRC is just the PCB.
		return new T1Block(0, S_BLOCK_MASK | S_RESYNCH, new byte[0]);
	}

	public int getSBlockType() throws PritanexSmartcardException
	{
	// S-block requests and responses are classified; unknown types throw.
	if((pcb & S_BLOCK_MASK) == S_BLOCK_MASK)
		{
			// The mask 0x1F keeps the type bits and drops the response bit, so requests and
			// responses classify alike. Example: PCB 0xE3 gives S_WTX.
			if ((pcb & 0x1F) == S_WTX) {
				return S_WTX;
			}
			else if ((pcb & 0x1F) == S_RESYNCH)
			{
				return S_RESYNCH;
			}
			else if ((pcb & 0x1F) == S_ABORT)
			{
			return S_ABORT;
			}
			else if ((pcb & 0x1F) == S_IFS)
			{
			return S_IFS;
			}
		}

		throw new PritanexSmartcardException("Invalid S Block Type");
	}

	public boolean isSBlockResponse()
	{
        return isSBlock() && (pcb & S_RESPONSE_BIT) == S_RESPONSE_BIT;
	}

	public boolean isSBlockRequest()
	{
        	return isSBlock() && (pcb & S_RESPONSE_BIT) == 0x00;
	}

	public int getNs() throws PritanexSmartcardException
	{
		if (!isIBlock()) {
			throw new PritanexSmartcardException("Tried to read Ns of invalid block");
		}
        return (pcb & NS_BIT_MASK) == NS_BIT_MASK ? 1 : 0;
	}

	public int getNr() throws PritanexSmartcardException
	{
		if (!isRBlock()) {
			throw new PritanexSmartcardException("Tried to read Nr of invalid block");
		}
        return (pcb & NR_BIT_MASK) == NR_BIT_MASK ? 1 : 0;
	}

	public static T1Block generateIBlock(
		PritanexSmartcardSession session,
		ByteArrayInputStream apcci)
	{
		byte[] block;
		int more = 0x00;

		int pcb = (session.ifdNS == 1) ? NS_BIT_MASK : 0x00;

        // More than IFSC bytes left means exactly IFSC are taken and the M bit is set. None left
        // returns null to end the caller's loop. Example: IFSC 32 and 70 bytes gives 32 with M, 32
        // with M, 6, then null.
        if (apcci.available() > session.IFSC)
		{
			block = new byte[session.IFSC];
            apcci.read(block, 0, block.length);
			more = M_BIT_MASK;
		}
        else if (apcci.available() == 0)
		{
			return null;
		}
		else
		{
            block = new byte[apcci.available()];
            apcci.read(block, 0, block.length);
		}

		return new T1Block(0x0, more | pcb, block);
	}

	public int getIfs()
	{
		// The first INF byte is read unsigned, e.g. 0xFE gives 254, so the block must carry at
		// least one INF byte.
		return inf[0] & 0xff;
	}

	/**
	 * The top two PCB bits decide the type: 10 is R, 11 is S, and a clear top bit is I.
	 */
	public boolean isRBlock() { return (pcb & S_BLOCK_MASK) == R_BLOCK_MASK; }

        public boolean isIBlock() { return (pcb & 0x80) == 0; }

        public boolean isSBlock() { return (pcb & S_BLOCK_MASK) == S_BLOCK_MASK; }

	public boolean isValid(boolean useCRC)
	{
        // A block passes only without a wait timeout, with a known type, with useCRC false and
        // with a matching LRC.
        return !waitingTimeExceeded
		&& (isSBlock() || isIBlock() || isRBlock())
		&& !useCRC
		&& (calculateLRC(this) == edc);
	}

	public static T1Block generateRBlock(boolean useCRC, int curICCNS)
	{
		T1Block ret;
		if (curICCNS == 1)
			ret = new T1Block(0, R_BLOCK_MASK | NR_BIT_MASK, new byte[0]);
		else
			ret = new T1Block(0, R_BLOCK_MASK, new byte[0]);
		
		// Starting at 1 lets retransmit return this R block once more before escalating to resync.
		ret.resendCounter = 1;

		return ret;
	}

	public static T1Block generateSBlockResponse(boolean useCRC, int sResponseType, byte[] inf)
	{
		// Example: sResponseType S_WTX gives PCB 0xC0 | 0x20 | 3 = 0xE3.
		return new T1Block(0,
				sResponseType | S_RESPONSE_BIT | S_BLOCK_MASK,
				inf);
	}

	public static T1Block generateSBlockIFSResponse(boolean useCRC, int sResponseType, int ifsd)
	{
		return new T1Block(0,
				   S_IFS | S_RESPONSE_BIT | S_BLOCK_MASK,
				   new byte[]{(byte) ifsd});

	}

	public static T1Block generateSBlockIFSRequest(boolean useCRC, int ifsd)
	{
		return new T1Block(0,
				   S_IFS | S_BLOCK_MASK,
				   new byte[]{(byte) ifsd});
	}

	public boolean indicatesChaining() { return (pcb & 0x20) == 0x20; }

	/**
	 * XORs NAD, PCB, LEN and each INF byte taken unsigned. Example: 00 C1 01 FE gives C1 ^ 01 ^ FE
	 * = 0x3E.
	 */
	public static int calculateLRC(T1Block block) {
		int lrc = 0;

		lrc ^= block.nad;
		lrc ^= block.pcb;
		lrc ^= block.len;
		for (int i = 0; i < block.len; ++i) {
			lrc ^= Util.unsigned(block.inf[i]);
		}

		return lrc;
	}

        public static final int R_BLOCK_MASK = (1<<7);

        /**
         * Also used as the mask of the top two PCB bits when classifying R and S blocks.
         */
        public static final int S_BLOCK_MASK =  (3<<6);
	    public static final int S_RESPONSE_BIT = (1<<5);

        public static final int S_RESYNCH = 0;
        public static final int S_IFS = 1; 
        public static final int S_ABORT = 2;
		public static final int S_WTX = 3;
       
        public static final int RESEND_MAX_COUNT = 2;

    private static final int R_BLOCK_BITS = (1<<7);

	
}
