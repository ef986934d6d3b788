/*
 * Builds and parses one frame: a two-byte length, source, destination and reply node bytes, two
 * rfu bytes, a secure-channel byte, an ASN1BER command and a two-byte checksum. The length counts
 * source through command, excluding itself and the checksum, while the checksum covers the length
 * field through the command. toByteArray recomputes both before writing, so setters need not keep
 * them current; the byte-array constructor checks the received checksum and reports it through
 * isValid.
 */
package com.pritanex;

import java.util.Arrays;

public class ProxcardiClassSEPacket {
	
	private boolean valid = false;
	private byte source;
	private byte dest;
	private byte reply;
	private byte[] rfu;
	private byte secureChannel;
	private ASN1BER command;
	private int length;
	private byte[] crc;
	
	public ProxcardiClassSEPacket(byte source, byte destination, byte reply, byte[] rfu, byte secureChannel, ASN1BER command) {
		this.source = source;
		this.dest = destination;
		this.reply = reply;
		this.rfu = rfu;
		this.secureChannel = secureChannel;
		this.command = command;
		
		updateLength();
		updateCRC();
		
		valid = true;
	}

	public ProxcardiClassSEPacket(byte[] response) {
		
		// 10 bytes is the smallest frame, 8 header and 2 checksum bytes around an empty command;
		// e.g. a 12-byte response yields a 2-byte command. Shorter input leaves fields at
		// defaults, command null and valid false.
		if (response.length >= 10) {
			this.length = Util.convertByteArrayToShort(Util.subArray(response, 0, 2));
			this.source = response[2];
			this.dest = response[3];
			this.reply = response[4];
			this.rfu = Util.subArray(response, 5, 2);
			this.secureChannel = response[7];
			this.command = new ASN1BER(Util.subArray(response, 8, response.length-10));
			this.crc = Util.subArray(response, response.length -2, 2);

			validateCRC();
		}
		
	}
	
	public ProxcardiClassSEPacket(ASN1BER command) {
		this(ProxcardiClassSEConstants.NodeID.PRITANEX, ProxcardiClassSEConstants.NodeID.SAM, ProxcardiClassSEConstants.NodeID.PRITANEX, new byte[]{(byte)0, (byte) 0}, (byte) 0, command);
	}
	
	private void validateCRC(){
		byte[] currentCRC = this.crc;
		
		// Overwrites crc from the parsed fields, using the length read from the frame rather than
		// updateLength; a mismatch restores the received bytes.
		updateCRC();
		
		if(Arrays.equals(currentCRC, crc)){
			valid = true;
		}else{
			this.crc = currentCRC;
			valid = false;
		}
			
	}

	
	private void updateCRC() {
		byte[] temp;
		byte[] data;
		int newCRC;
		
		ByteArrayOutputStream packet= new ByteArrayOutputStream();

		temp = Util.convertShortToByteArray((short) (length & 0xffff)); 
		packet.write(temp[1]);
		packet.write(temp[0]);
		packet.write(this.source);
		packet.write(this.dest);
		packet.write(this.reply);
		packet.write(this.rfu);
		packet.write(this.secureChannel);
		packet.write(this.command.toByteArray());
		
		data = packet.toByteArray();
		newCRC = 0;
		
		int index;
		
		for(int i=0; i< data.length; i++){
			index = newCRC ^ Util.unsigned(data[i]);
			
			newCRC = (newCRC >>> 8);
			// & binds tighter than ^, so the table entry is masked to 16 bits before the XOR,
			// dropping the sign extension of negative shorts.
			newCRC = ProxcardiClassSEConstants.crc_tabkermit[index&0xff] & 0xffff ^ newCRC;

		}
		crc = Util.convertShortToByteArray((short) newCRC);
		
	}

	private void updateLength() {	
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		
		packet.write(source);
		packet.write(dest);
		packet.write(reply);
		packet.write(rfu);
		packet.write(secureChannel);
		if (command != null) {
			packet.write(command.toByteArray());
		}
		
		this.length = packet.size();
	}

	public ASN1BER getCommand() {
		return command;
	}

	/**
	 * Leaves crc stale until toByteArray recomputes it.
	 */
	public void setCommand(ASN1BER command) {
		this.command = command;
		updateLength();
	}
	
	public int getLength(){
		return this.length;
	}
	
	public boolean isValid(){
		return this.valid;
	}

	public void setSecureChannel(byte secureChannel) {
		this.secureChannel = secureChannel;
	}

	public byte[] toByteArray(){
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		byte[] packetLength;
		
		updateLength();
		updateCRC();
		
		packetLength = Util.convertShortToByteArray((short) (this.length&0xffff));
		
		//little endian encoding!
		packet.write(packetLength[1]);
		packet.write(packetLength[0]);
		
		packet.write(this.source);
		packet.write(this.dest);
		packet.write(this.reply);
		packet.write(this.rfu);
		packet.write(this.secureChannel);
		if (this.command != null) {
			packet.write(this.command.toByteArray());
		}
		packet.write(crc);
		
		return packet.toByteArray();
	}


}
