/*
 * Decodes a WSQ-compressed greyscale image held in a byte array into opaque ARGB pixels. decode
 * drives the stages in a fixed order. First, marker segments up to the frame header fill the
 * transform, quantization and Huffman tables. Next, init derives the rectangles of twenty
 * inverse-transform passes and 64 subbands from the frame size. Then readCoefficients
 * Huffman-decodes quantized values, unquantizeCoefficients places them as floats in one
 * width-by-height plane, inverseDWT rebuilds the image inside that plane, and scalePixels maps it
 * to grey levels. Tables and geometry live in instance fields shared by these stages, so headers
 * must be parsed and init run before any coefficient work.
 */
package com.pritanex;

/**
 * Created and called only within the package. The table fields are only replaced when a segment is
 * read, so values from one decode stay in place for the next decode on the same instance.
 */
class WsqDecoder {

   
    /**
     * Returns the full frame, or with downsample a half-size image. A bad start marker or frame
     * size throws PritanexIOException, while malformed tables or coefficient data throw
     * RuntimeException from the helpers. feedback may be null; when given, it receives the
     * milliseconds spent in each stage.
     */
    DecodedImage decode(byte[] rawWsqData, boolean downsample, Feedback feedback) throws PritanexIOException
   {
	// Read the image file
       WsqFileReader wsqFile=new WsqFileReader(rawWsqData);
       
       // Check for first Marker Header
       int marker= wsqFile.readShort();
       // A stream must begin with the start-of-image marker; anything else is refused before any
       // table is read.
       if(marker!=0xFFA0)
    	   throw new PritanexIOException("WSQ file does not start with SOI Marker"); 
       //Read until SOF is met 
       marker =wsqFile.readShort();
       // Table segments may come in any order before the frame marker 0xFFA2; readTable throws on
       // any other marker, so the loop cannot skip over unknown data.
       while (marker !=0xFFA2)
       {
    	   readTable(wsqFile, marker);
    	   marker = wsqFile.readShort();
       }
       
       // Read the frame header
       FrameHeader frameHeader = readFrameHeader(wsqFile);
       int width = frameHeader.width;
       int height = frameHeader.height;
       // The product is checked as a long because every later plane is a single int-indexed array
       // of width*height entries; 50000 by 50000, for example, would overflow int and is refused
       // here.
       if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE)
    	   throw new PritanexIOException("Invalid WSQ frame dimensions");
       
       //Initialization for the decode process      
       init(wsqFile, width, height);

       //Read the compressed data			
       long startTime = System.currentTimeMillis();
       // Quantized values come out as one flat array in stream order, subband after subband, not
       // yet placed in the image plane; positions past the last decoded value stay 0.
       int[] quantized = readCoefficients(wsqFile, width * height);
       long decodeTime = System.currentTimeMillis() - startTime;
       
       //Unquantize the data
       startTime = System.currentTimeMillis();
       // Each value is put at its subband's rectangle in a full-size plane; subbands whose bin
       // size is zero consume no values.
       float[] coefficients = unquantizeCoefficients(wsqFile, quantized, width, height);
       long unquantizeTime = System.currentTimeMillis() - startTime;

       // Downsampling skips the last inverse transform pass and halves the output size
       int scale = 0;
       // With scale 1 the pass loop in inverseDWT stops before pass 0, the pass over the whole
       // frame, so a half-size image is left in the top-left of the plane; 500 by 400 gives 250 by
       // 200.
       if (downsample)   
    	   scale = 1;
	    
       startTime = System.currentTimeMillis();
       inverseDWT(coefficients, width, height, scale);
       long idwtTime = System.currentTimeMillis() - startTime;
	
       startTime = System.currentTimeMillis();
       // The right shift rounds down, so an odd width such as 501 gives 250 when downsampling.
       int displayWidth = width >> scale;
       int displayHeight = height >> scale;
       // The full width is passed as the row stride because the reduced image still sits inside
       // the full-size plane.
       int[] argb = scalePixels(coefficients, width, displayWidth, displayHeight, frameHeader.midpoint, frameHeader.rescale);

       DecodedImage ret = new DecodedImage();
       ret.argb = argb;
       ret.width = displayWidth;
       ret.height = displayHeight;
       long packTime = System.currentTimeMillis() - startTime;
       
       // Timing is measured on every call but only reported when feedback is non-null.
       if (feedback != null) {
	       feedback.decodeTime = decodeTime;
	       feedback.unquantiseTime = unquantizeTime;
	       feedback.idwtTime = idwtTime;
	       feedback.packBitmapTime = packTime;
       }
       
       return ret;
   }
   
   /**
    * Starts at -1 and flips the sign index-1 times, with index 0 as a special case giving 1, so
    * even indexes return +1 and odd ones -1; index 3 flips twice and stays -1. The transform table
    * reader uses it to alternate tap signs moving out from the centre.
    */
   private int alternatingSign(int index) {

       int sign = -1;
       
       if (index == 0) {
           sign = 1;
       } else {
           for(int j=1; j<index; j++) {
               sign *= -1;
           }
       }
       return sign;
   }	
   // Reads the next marker; returns 0 unless the requested marker type is accepted
   private int readMarker(WsqFileReader wsqFile, int expectedMarker) {   
       
       // The two bytes are consumed whatever expectedMarker is; only the returned value depends on
       // it. readCoefficients always passes 4, so it always gets the raw value.
       int marker = wsqFile.readShort();

       switch (expectedMarker) {
		      case 2: case 4: case 65535:			      
			      break;			     			      
		      default:			    	  
			      marker = 0;			     			      
       }
       return marker;
   }
   private void readTable(WsqFileReader wsqFile, int marker) {

       // Dispatches one segment by its marker, with each reader starting at the length field that
       // follows the marker. Any marker other than these four throws RuntimeException, both in the
       // header loop of decode and between blocks in readCoefficients.
       switch (marker) {
       		// Comment
		    case 0xFFA8:readComment(wsqFile);
		    			break;	        
		    // Transform table
		    case 0xFFA4:readTransformTable(wsqFile);
		    			break;
		    // Quantization table
		    case 0xFFA5:readQuantizationTable(wsqFile);
		    			break;
		    // Huffman tables
		    case 0xFFA6:readHuffmanTables(wsqFile);
		    			break;
		    			
		    // Unknown Marker
		    default: throw new RuntimeException("Unexpected marker");
       }
   }
   private String readComment(WsqFileReader wsqFile) {
       
       // The length field counts its own two bytes, so length - 2 bytes of text follow.
       int length = wsqFile.readShort() - 2;

       byte[] str = wsqFile.readBytes(length);

       return String.valueOf(str);
   }
   
   private void readTransformTable(WsqFileReader wsqFile) {

       // The segment length is read and ignored; the table is parsed from its own tap counts.
       wsqFile.readShort();
       // These are full filter lengths, but only the centre and one side are stored; the other
       // side is filled by symmetry below.
       int lowPassCoeffCount = wsqFile.readByte();
       int highPassCoeffCount = wsqFile.readByte();

       transformTable.lowPassCoeff = new float[lowPassCoeffCount];
       transformTable.highPassCoeff = new float[highPassCoeffCount];

       // Read low pass part of transform table
       int halfFilterLength;
       if ((lowPassCoeffCount % 2) != 0) { // odd size
           // For an odd count the filter has a centre tap: 9 taps give halfFilterLength 4 after
           // the decrement, so five values are read, placed at indexes 4 to 8 and mirrored to 3
           // down to 0.
           halfFilterLength = (lowPassCoeffCount + 1) / 2;
       } else { // even size
           // For an even count, say 8, halfFilterLength becomes 3 after the decrement and four
           // values are read.
           halfFilterLength = lowPassCoeffCount / 2;
       }
       halfFilterLength--;
       
       for(int i=0; i<=halfFilterLength; i++) {
           int mantissaSignBit = wsqFile.readByte();
           int scaleExp = wsqFile.readByte();
           // Each tap is a sign byte, a decimal exponent byte and an integer mantissa, with value
           // mantissa / 10^exponent; mantissa 12345 with exponent 3 gives 12.345, negated when the
           // sign byte is nonzero.
           float mantissa = wsqFile.readLong();
           
           // One division per exponent step; an exponent of 0 or below leaves the mantissa
           // unchanged.
           for (int j=scaleExp; j>0; j--) {
        	   mantissa /= 10.0;
           }
           if (mantissaSignBit != 0) {
        	   mantissa *= -1.0;
           }
           if ((lowPassCoeffCount % 2) != 0) { // odd size
               // The i > 0 guard keeps the centre tap from being mirrored onto itself.
               transformTable.lowPassCoeff[halfFilterLength + i] = alternatingSign(i) * mantissa;
               if (i > 0) {
                   transformTable.lowPassCoeff[halfFilterLength - i] = transformTable.lowPassCoeff[halfFilterLength + i]; 
               }
           } else { // even size
               // Even case: value i goes to index half+i+1 and its negation to half-i, so with 8
               // taps value 0 lands at 4 and its negation at 3, making the low-pass filter
               // antisymmetric about the middle.
               transformTable.lowPassCoeff[halfFilterLength + i + 1] = alternatingSign(i) * mantissa;
               transformTable.lowPassCoeff[halfFilterLength - i] = -transformTable.lowPassCoeff[halfFilterLength + i + 1];
           }			
       }

       // Read high pass part of transform table
       if (highPassCoeffCount % 2 != 0) { // odd size
           // The high-pass filter uses the same tap format and the same half-length rule as the
           // low-pass one.
           halfFilterLength = (highPassCoeffCount + 1) / 2;
       } else {							// even size
           halfFilterLength = highPassCoeffCount / 2;
       }
       halfFilterLength--;
       for(int i=0; i<=halfFilterLength; i++) {
           int mantissaSignBit = wsqFile.readByte();
           int scaleExp = wsqFile.readByte();
           float mantissa = wsqFile.readLong();
           for (int j=scaleExp; j>0; j--) {
        	   mantissa /= 10.0;
           }
           if (mantissaSignBit != 0) {
        	   mantissa *= -1.0;
           }

           if ((highPassCoeffCount % 2) != 0) { // odd size
               transformTable.highPassCoeff[halfFilterLength + i] = alternatingSign(i) * mantissa; 
               if (i > 0) {
                   transformTable.highPassCoeff[halfFilterLength - i] = transformTable.highPassCoeff[halfFilterLength + i];		
               }
           } else { // even size
               // Unlike the even low-pass case, the sign uses i + 1, so the tap next to the middle
               // is negative, and the mirrored copy keeps its sign, giving a symmetric filter.
               transformTable.highPassCoeff[halfFilterLength + i + 1] = alternatingSign(i + 1) * mantissa; 
               transformTable.highPassCoeff[halfFilterLength - i] = transformTable.highPassCoeff[halfFilterLength + i + 1]; 
           }
       }
   }
   
   private void readQuantizationTable(WsqFileReader wsqFile) {

       // The segment length is read and ignored; the layout below is fixed.
       wsqFile.readShort();

       // Bin center
       int scaleExp = wsqFile.readByte();
       // Every value here is a 16-bit integer divided by ten once per count of its exponent byte;
       // exponent 2 with 4400 gives 44.0.
       float quantizationParameter = wsqFile.readShort();
       for (int i=scaleExp; i>0; i--) {
          quantizationParameter /= 10;
       }
           
       // binCenter is a single value shared by all subbands; unquantizeCoefficients uses it to
       // offset every nonzero quantized value.
       quantizationTable.binCenter = quantizationParameter; 
           
       // Exactly 64 pairs follow in subband order; a bin size of zero marks a subband with no
       // coded data, which unquantizeCoefficients skips.
       for (int i=0; i<64; i++) {
           // Bin size for subband i
           scaleExp = wsqFile.readByte();
           quantizationParameter  = wsqFile.readShort();
           for (int j=scaleExp; j>0; j--) {
               quantizationParameter /= 10;
           }
           quantizationTable.binSize[i] = quantizationParameter; 

           // Center bin size for subband i
           scaleExp = wsqFile.readByte();
           quantizationParameter = wsqFile.readShort();
           for (int j=scaleExp; j>0; j--) {
               quantizationParameter /= 10;
           }
           quantizationTable.centerBinSize[i] = quantizationParameter; 
       }
   }
   
   /**
    * One segment may carry several tables back to back. The first call reads the segment length,
    * and each later call carries on from the byte count the previous table left.
    */
   private void readHuffmanTables(WsqFileReader wsqFile) {
       HuffmanTable huffmanTable = readHuffmanTable(wsqFile, 0, true);
       // Tables are stored by their own ID, so a later table with the same ID, even from a later
       // segment, replaces the earlier one.
       wsqFile.installedHuffmanTables[huffmanTable.tableID] = huffmanTable;
       
       // A segment length of 24 leaves 22 bytes, and one table with 5 values uses 1 + 16 + 5 = 22,
       // so the loop ends after the first table.
       while (huffmanTable.remainingBytesInFile > 0) {
           huffmanTable = readHuffmanTable(wsqFile, huffmanTable.remainingBytesInFile, false);
           wsqFile.installedHuffmanTables[huffmanTable.tableID] = huffmanTable;
       }
   }
   /**
    * Reads one table: an ID byte, sixteen counts of codes per bit length 1 to 16, then the symbol
    * values in code order. remainingBytesInFile is decremented for each byte so the caller knows
    * whether another table follows.
    */
   private HuffmanTable readHuffmanTable(WsqFileReader wsqFile, int remainingHuffmanTablesBytes, boolean firstHuffmanTableInFile) {
       HuffmanTable huffmanTable = new HuffmanTable();
       // Only the first table of a segment sees the length field, which counts its own two bytes,
       // hence the - 2 there.
       if (firstHuffmanTableInFile) {
           //Table Segment Length
            huffmanTable.remainingBytesInFile = wsqFile.readShort() - 2;
       } else {
           huffmanTable.remainingBytesInFile = remainingHuffmanTablesBytes;
       }
       // read table ID 
       huffmanTable.tableID = wsqFile.readByte();
       huffmanTable.remainingBytesInFile--;
       // The ID indexes installedHuffmanTables directly, so it is range checked before it is used.
       if (huffmanTable.tableID < 0 || huffmanTable.tableID >= wsqFile.installedHuffmanTables.length) {
           throw new RuntimeException("Unexpected Huffman table ID");
       }

       // read numberOfCodesForLength for the Huffman table
       int totalNumberHuffVals = 0;
       for (int i=0; i<16; i++) {
           // The byte cast turns any count that does not fit a signed byte negative, and negative
           // counts are rejected just below.
           huffmanTable.numberOfCodesForLength[i] = (byte) wsqFile.readByte();
           huffmanTable.remainingBytesInFile--;
           if (huffmanTable.numberOfCodesForLength[i] < 0) {
               throw new RuntimeException("Invalid Huffman table");
           }
           totalNumberHuffVals+=huffmanTable.numberOfCodesForLength[i];
       }
       // At most 256 symbols, because initHuffmanBitfields sizes its array for 256 codes plus one
       // end entry.
       if (totalNumberHuffVals > 256) {
           throw new RuntimeException("Invalid Huffman table");
       }

       // read huffVals[] for the Huffman table
       huffmanTable.huffVals = new int[totalNumberHuffVals];			
       for (int i=0; i<totalNumberHuffVals; i++) {
           huffmanTable.huffVals[i] = wsqFile.readByte();
           huffmanTable.remainingBytesInFile--;		
       }		
       return huffmanTable;
   }
   
   /**
    * Read WSQ SOF header data
    * 
    * @param wsqFile
    * @return WSQ frame header data
    */
   private FrameHeader readFrameHeader(WsqFileReader wsqFile) {
       FrameHeader frameHeader = new FrameHeader();

       // The segment length is read and ignored; the fields follow in a fixed order.
       wsqFile.readShort();
       frameHeader.blackCalibrationValue  = wsqFile.readByte();			// Black
       frameHeader.whiteCalibrationValue = wsqFile.readByte();		// White
       // Height comes before width in the header.
       frameHeader.height = wsqFile.readShort();					// Height
       frameHeader.width  = wsqFile.readShort();					// Width
       int m0 = wsqFile.readByte();					// M0
       // midpoint and rescale each use a decimal exponent byte and a 16-bit integer; exponent 1
       // with 1280 gives 128.0. scalePixels uses both to map coefficients back to grey levels.
       float m = wsqFile.readShort();
       for (int i=m0; i>0; i--) {
           m /= 10;
       }
       frameHeader.midpoint = m;
       
       m0 = wsqFile.readByte();	// R0 
       m  = wsqFile.readShort();
       for (int i=m0; i>0; i--) {
           m /= 10;
       }
       frameHeader.rescale = m;		
       
       frameHeader.encoderAlgorithmID = wsqFile.readByte();		// Algorithm registry
       // ID number for encoder software, this field has no effect on the 
       // decoding process.
       frameHeader.encoderSoftwareID = wsqFile.readShort();		// Encoder software ID number

       return frameHeader;
   }

   /**
    * Initialization for the decode process
    */
   private void init(WsqFileReader wsqFile, int width, int height) {
       // initialize the decodePassParameters[]	
       initDecodePassParameters(20, width, height);
       // initialize subband[], the base subband tree and code tree.
       initSubbands(wsqFile, 64);
   }
   
   /**
    * Fills twenty pass rectangles. splitPassPair cuts pass 0, the whole frame, into a top-left
    * pass 1, a top-right pass 2 and a bottom-left pass 3. Pass 1 is then halved again: its
    * top-right, bottom-left and top-left parts become passes 4, 5 and 14, each cut into four (6 to
    * 9, 10 to 13, 15 to 18), and pass 19 is the top-left of pass 15. inverseDWT runs the passes
    * from 19 down to 0.
    */
   private void initDecodePassParameters(int numDecodePasses, int width, int height) {

       decodePassParameters = new DecodePassParameters[numDecodePasses];
       for(int i=0; i<numDecodePasses; i++) {
           decodePassParameters[i] = new DecodePassParameters();
           decodePassParameters[i].rowPhase = 0; 
           decodePassParameters[i].columnPhase = 0;
       }

       // columnPhase is handed to the vertical step and rowPhase to the horizontal step of
       // doIDWTPass, where 1 means the low half comes first along that direction; passes not
       // listed keep 0.
       decodePassParameters[2].rowPhase = 1;
       decodePassParameters[4].rowPhase = 1;
       decodePassParameters[7].rowPhase = 1;
       decodePassParameters[9].rowPhase = 1;
       decodePassParameters[11].rowPhase = 1;
       decodePassParameters[13].rowPhase = 1;
       decodePassParameters[16].rowPhase = 1;
       decodePassParameters[18].rowPhase = 1;

       decodePassParameters[3].columnPhase = 1;
       decodePassParameters[5].columnPhase = 1;
       decodePassParameters[8].columnPhase = 1;
       decodePassParameters[9].columnPhase = 1;
       decodePassParameters[12].columnPhase = 1;
       decodePassParameters[13].columnPhase = 1;
       decodePassParameters[17].columnPhase = 1;
       decodePassParameters[18].columnPhase = 1;		
       
       // hasFourthBand 1 leaves pass 4 untouched here, because the split of pass 1 below sets pass
       // 4 to its own rectangle.
       splitPassPair(0, 1, width, height, 0, 0, 1);

       int halfW, lowWidth, highWidth;
       int halfH, lowHeight, highHeight;
  
       // When halving pass 1, an odd size puts the extra column or row in the low half; a width of
       // 251 gives lowWidth 126 and highWidth 125.
       if (decodePassParameters[1].width % 2 == 0) {
           halfW = decodePassParameters[1].width/2;
           lowWidth = halfW;
           highWidth = halfW;
       } else {
           halfW = (decodePassParameters[1].width+1)/2;
           lowWidth = halfW;
           highWidth = halfW - 1;
       }
       if (decodePassParameters[1].height % 2 == 0) {
           halfH = decodePassParameters[1].height/2;
           lowHeight = halfH;
           highHeight = halfH;
       } else {
           halfH = (decodePassParameters[1].height+1)/2;
           lowHeight = halfH;
           highHeight = halfH - 1;
       }
       
       // Pass 4 is the top-right part of pass 1, starting lowWidth columns in.
       splitPassPair(4, 6, highWidth, lowHeight, lowWidth, 0, 0);
       
       // Pass 5 is the bottom-left part of pass 1, starting lowHeight rows down.
       splitPassPair(5, 10, lowWidth, highHeight, 0, lowHeight, 0);
       
       // Pass 14 is the top-left part of pass 1, split into 15 to 18.
       splitPassPair(14, 15, lowWidth, lowHeight, 0, 0, 0);
       decodePassParameters[19].xOffset = 0;
       decodePassParameters[19].yOffset = 0;
       // Pass 19 takes half of pass 15 in each direction, rounding odd sizes up; a 63-wide pass 15
       // gives 32.
       if (decodePassParameters[15].width % 2 == 0) {
           decodePassParameters[19].width = decodePassParameters[15].width/2;
       } else {
           decodePassParameters[19].width = (decodePassParameters[15].width+1)/2;
       }
       if (decodePassParameters[15].height % 2 == 0) {
           decodePassParameters[19].height = decodePassParameters[15].height/2;
       } else {
           decodePassParameters[19].height = (decodePassParameters[15].height+1)/2;
       }	
   }
   
   /**
    * Records the parent rectangle at passIndex and splits it into pairIndex (top-left), +1
    * (top-right), +2 (bottom-left) and, unless hasFourthBand is 1, +3 (bottom-right). Odd sizes
    * give the extra column or row to the first half, except for passIndex 4 (width) and 5
    * (height), where the second half gets it; a width of 7 splits 4 then 3 normally, but 3 then 4
    * for pass 4.
    */
   private void splitPassPair(int passIndex, int pairIndex, int width, int height,
           int xOffset, int yOffset, int hasFourthBand) {
       int oddWidth = width % 2;
       int oddHeight = height % 2;
       decodePassParameters[passIndex].xOffset = xOffset;
       decodePassParameters[passIndex].yOffset = yOffset;
       decodePassParameters[passIndex].width = width;
       decodePassParameters[passIndex].height = height;
       
       decodePassParameters[pairIndex].xOffset = xOffset;
       decodePassParameters[pairIndex + 2].xOffset = xOffset;
       decodePassParameters[pairIndex].yOffset = yOffset;
       decodePassParameters[pairIndex + 1].yOffset = yOffset;

       if (oddWidth == 0) {
           decodePassParameters[pairIndex].width = width/2;
           decodePassParameters[pairIndex + 1].width = decodePassParameters[pairIndex].width;
       } else {
           if (passIndex == 4) {
               decodePassParameters[pairIndex].width = (width-1)/2;
               decodePassParameters[pairIndex + 1].width = decodePassParameters[pairIndex].width + 1;
           } else {
               decodePassParameters[pairIndex].width = (width+1)/2;
               decodePassParameters[pairIndex + 1].width = decodePassParameters[pairIndex].width - 1;
           }				
       }
       // The right-hand parts start where the left part ends.
       decodePassParameters[pairIndex + 1].xOffset = decodePassParameters[pairIndex].width + xOffset;

       if (hasFourthBand == 0) {
           decodePassParameters[pairIndex + 3].width = decodePassParameters[pairIndex + 1].width;
           decodePassParameters[pairIndex + 3].xOffset = decodePassParameters[pairIndex + 1].xOffset;
       }

       decodePassParameters[pairIndex + 2].width = decodePassParameters[pairIndex].width;
       if (oddHeight == 0) {
           decodePassParameters[pairIndex].height = height/2;
           decodePassParameters[pairIndex + 2].height = decodePassParameters[pairIndex].height;
       } else {
           if (passIndex == 5) {
               decodePassParameters[pairIndex].height = (height-1)/2;
               decodePassParameters[pairIndex + 2].height = decodePassParameters[pairIndex].height + 1;
           } else {
               decodePassParameters[pairIndex].height = (height+1)/2;
               decodePassParameters[pairIndex + 2].height = decodePassParameters[pairIndex].height - 1;
           }
       }
       decodePassParameters[pairIndex + 2].yOffset = decodePassParameters[pairIndex].height + yOffset;

       if (hasFourthBand == 0) {
           decodePassParameters[pairIndex + 3].height = decodePassParameters[pairIndex + 2].height;
           decodePassParameters[pairIndex + 3].yOffset = decodePassParameters[pairIndex + 2].yOffset;
       }
       // Set last because the height of pairIndex is only known after the height branch above.
       decodePassParameters[pairIndex + 1].height = decodePassParameters[pairIndex].height;
   }
   /**
    * Builds the 64 subband rectangles that unquantizeCoefficients fills: four trees of sixteen
    * over passes 14, 4, 0 and 5, then four base subbands over pass 19.
    */
   private void initSubbands(WsqFileReader wsqFile, int count) {
       subbands = new Subband[count];
       for(int i=0; i<subbands.length; i++) {
           subbands[i] = new Subband();
       }

       // The index ranges meet: the tree at 35 covers 35 to 50 and runs after the tree at 48, and
       // the base call covers 0 to 3 and runs last. At the shared indexes the later call's values
       // are the ones kept, so reordering these calls changes the layout.
       initSubbandTree(wsqFile, 3, //code tree bases
               decodePassParameters[14].width, 
               decodePassParameters[14].height,
               decodePassParameters[14].xOffset, 
               decodePassParameters[14].yOffset, 0, 0);
       initSubbandTree(wsqFile, 19, //code tree bases
               decodePassParameters[4].width,
               decodePassParameters[4].height, 
               decodePassParameters[4].xOffset,
               decodePassParameters[4].yOffset, 0, 1);
       initSubbandTree(wsqFile, 48, //code tree bases
               decodePassParameters[0].width, 
               decodePassParameters[0].height,
               decodePassParameters[0].xOffset, 
               decodePassParameters[0].yOffset, 0, 0);
       initSubbandTree(wsqFile, 35, //code tree bases
               decodePassParameters[5].width,
               decodePassParameters[5].height, 
               decodePassParameters[5].xOffset,
               decodePassParameters[5].yOffset, 1, 0);
       initBaseSubbands(wsqFile, 0,
               decodePassParameters[19].width, 
               decodePassParameters[19].height,
               decodePassParameters[19].xOffset, 
               decodePassParameters[19].yOffset);
   }
   /**
    * Splits a region into low and high halves in each direction, then cuts each quarter into a
    * 2-by-2 grid: base to base+3 in the low-low quarter, +4 to +7 in the top-right quarter, +8 to
    * +11 in the bottom-left and +12 to +15 in the bottom-right. The round-up flags give an odd
    * extra column or row to the high half instead of the low one.
    */
   private void initSubbandTree(WsqFileReader wsqFile, int baseIndex, int width, int height, 
           int xOffset, int yOffset, int heightRoundUp, int widthRoundUp) {
        
       int oddWidth = width % 2;
       int oddHeight = height % 2;
       int lowWidth, highWidth, lowHeight, highHeight;
       int subbandBase = baseIndex;
      
       //width of low pass subbands
       if (oddWidth == 0) { // even
           // Width 10 gives 5 and 5; width 11 gives a low width of 6 and a high width of 5, or 5
           // and 6 with widthRoundUp.
           lowWidth = width/2;
           highWidth = lowWidth;
       } else {
           if (widthRoundUp != 0) {
               highWidth = (width+1)/2;
               lowWidth = highWidth - 1;
           } else {
               lowWidth = (width+1)/2;
               highWidth = lowWidth - 1;
           }
       }

       //height of low pass subbands
       if (oddHeight == 0) {
           lowHeight = height/2;
           highHeight = lowHeight;
       } else {
           if (heightRoundUp != 0) {
               highHeight = (height+1)/2;
               lowHeight = highHeight - 1;
           } else {
               lowHeight = (height+1)/2;
               highHeight = lowHeight - 1;
           }
       }
       
       // From here on, the parity of each quarter decides how that quarter is cut.
       oddWidth = lowWidth % 2;
       oddHeight = lowHeight % 2;

       subbands[baseIndex].xOffset = xOffset;
       subbands[subbandBase + 2].xOffset = xOffset;
       subbands[subbandBase].yOffset = yOffset;
       subbands[subbandBase + 1].yOffset = yOffset;
       // An odd low-low quarter puts the extra column on the left: 5 columns give widths 3 for
       // base and base+2 and 2 for base+1 and base+3.
       if (oddWidth == 0) {
           subbands[subbandBase].width = lowWidth/2;
           subbands[subbandBase + 1].width = subbands[subbandBase].width;
           subbands[subbandBase + 2].width = subbands[subbandBase].width;
           subbands[subbandBase + 3].width = subbands[subbandBase].width;
       } else {
           subbands[subbandBase].width = (lowWidth+1)/2;
           subbands[subbandBase + 1].width = subbands[subbandBase].width - 1;
           subbands[subbandBase + 2].width = subbands[subbandBase].width;
           subbands[subbandBase + 3].width = subbands[subbandBase + 1].width;
       } 
       subbands[subbandBase + 1].xOffset = subbands[subbandBase].width + xOffset;
       subbands[subbandBase + 3].xOffset = subbands[subbandBase + 1].xOffset;
       // An odd height puts the extra row on top: 5 rows give lengths 3 for base and base+1 and 2
       // for base+2 and base+3.
       if (oddHeight == 0) {
           subbands[subbandBase].length = lowHeight/2;
           subbands[subbandBase + 1].length = subbands[subbandBase].length;
           subbands[subbandBase + 2].length = subbands[subbandBase].length;
           subbands[subbandBase + 3].length = subbands[subbandBase].length;
       } else {
           subbands[subbandBase].length = (lowHeight+1)/2;
           subbands[subbandBase + 1].length = subbands[subbandBase].length;
           subbands[subbandBase + 2].length = subbands[subbandBase].length - 1;
           subbands[subbandBase + 3].length = subbands[subbandBase + 2].length;				
       } 
       subbands[subbandBase + 2].yOffset = subbands[subbandBase].length + yOffset;
       subbands[subbandBase + 3].yOffset = subbands[subbandBase + 2].yOffset;

       oddWidth = highWidth % 2;

       subbands[subbandBase + 4].xOffset = xOffset + lowWidth;
       subbands[subbandBase + 6].xOffset = subbands[subbandBase + 4].xOffset; 
       subbands[subbandBase + 4].yOffset = yOffset;
       subbands[subbandBase + 5].yOffset = yOffset;
       subbands[subbandBase + 6].yOffset = subbands[subbandBase + 2].yOffset;
       subbands[subbandBase + 7].yOffset = subbands[subbandBase + 2].yOffset;

       subbands[subbandBase + 4].length = subbands[subbandBase].length;
       subbands[subbandBase + 5].length = subbands[subbandBase].length;
       subbands[subbandBase + 6].length = subbands[subbandBase + 2].length;
       subbands[subbandBase + 7].length = subbands[subbandBase + 2].length;
       // In the top-right quarter an odd width gives the extra column to the right-hand subbands
       // +5 and +7, the opposite of the low-low quarter; 5 columns split 2 then 3.
       if (oddWidth == 0) {
           subbands[subbandBase + 4].width = highWidth/2;
           subbands[subbandBase + 5].width = subbands[subbandBase + 4].width;
           subbands[subbandBase + 6].width = subbands[subbandBase + 4].width;
           subbands[subbandBase + 7].width = subbands[subbandBase + 4].width;			
       } else {
           subbands[subbandBase + 5].width = (highWidth+1)/2;
           subbands[subbandBase + 4].width = subbands[subbandBase + 5].width - 1;
           subbands[subbandBase + 6].width = subbands[subbandBase + 4].width;
           subbands[subbandBase + 7].width = subbands[subbandBase + 5].width;
       } 
       subbands[subbandBase + 5].xOffset = subbands[subbandBase + 4].xOffset + subbands[subbandBase + 4].width;
       subbands[subbandBase + 7].xOffset = subbands[subbandBase + 5].xOffset;
       
       oddHeight = highHeight % 2;		
       subbands[subbandBase + 8].xOffset = xOffset;
       subbands[subbandBase + 9].xOffset = subbands[subbandBase + 1].xOffset;
       subbands[subbandBase + 10].xOffset = xOffset;
       subbands[subbandBase + 11].xOffset = subbands[subbandBase + 1].xOffset;
       subbands[subbandBase + 8].yOffset = yOffset + lowHeight;
       subbands[subbandBase + 9].yOffset = subbands[subbandBase + 8].yOffset;
       subbands[subbandBase + 8].width = subbands[subbandBase].width;
       subbands[subbandBase + 9].width = subbands[subbandBase + 1].width;
       subbands[subbandBase + 10].width = subbands[subbandBase].width;
       subbands[subbandBase + 11].width = subbands[subbandBase + 1].width;

       // Likewise, an odd high height gives the extra row to the lower subbands +10 and +11, so 5
       // rows split 2 over 3.
       if (oddHeight == 0) {
           subbands[subbandBase + 8].length = highHeight/2;
           subbands[subbandBase + 9].length = subbands[subbandBase + 8].length;
           subbands[subbandBase + 10].length = subbands[subbandBase + 8].length;
           subbands[subbandBase + 11].length = subbands[subbandBase + 8].length;
       } else {
           subbands[subbandBase + 10].length = (highHeight+1)/2;
           subbands[subbandBase + 11].length = subbands[subbandBase + 10].length;
           subbands[subbandBase + 8].length = subbands[subbandBase + 10].length - 1;
           subbands[subbandBase + 9].length = subbands[subbandBase + 8].length;
       } 
       subbands[subbandBase + 10].yOffset = subbands[subbandBase + 8].yOffset + subbands[subbandBase + 8].length;
       subbands[subbandBase + 11].yOffset = subbands[subbandBase + 10].yOffset;				


       // The bottom-right quarter copies its column widths from +4 and +5 and its row lengths from
       // +8 and +10, so it never rounds on its own.
       subbands[subbandBase + 12].xOffset = subbands[subbandBase + 4].xOffset;
       subbands[subbandBase + 13].xOffset = subbands[subbandBase + 5].xOffset;
       subbands[subbandBase + 14].xOffset = subbands[subbandBase + 4].xOffset;
       subbands[subbandBase + 15].xOffset = subbands[subbandBase + 5].xOffset;
       subbands[subbandBase + 12].yOffset = subbands[subbandBase + 8].yOffset;
       subbands[subbandBase + 13].yOffset = subbands[subbandBase + 8].yOffset;
       subbands[subbandBase + 14].yOffset = subbands[subbandBase + 10].yOffset;
       subbands[subbandBase + 15].yOffset = subbands[subbandBase + 10].yOffset;

       subbands[subbandBase + 12].width = subbands[subbandBase + 4].width;
       subbands[subbandBase + 13].width = subbands[subbandBase + 5].width;
       subbands[subbandBase + 14].width = subbands[subbandBase + 4].width;
       subbands[subbandBase + 15].width = subbands[subbandBase + 5].width;
       subbands[subbandBase + 12].length = subbands[subbandBase + 8].length;
       subbands[subbandBase + 13].length = subbands[subbandBase + 8].length;
       subbands[subbandBase + 14].length = subbands[subbandBase + 10].length;
       subbands[subbandBase + 15].length = subbands[subbandBase + 10].length;	
   }
   
   /**
    * A plain 2-by-2 split of the pass 19 region into subbands 0 to 3, with the left and top parts
    * taking an odd extra column or row; 7 by 7 gives width by length 4x4, 3x4, 4x3 and 3x3.
    */
   private void initBaseSubbands(WsqFileReader wsqFile, int baseIndex, int width, int height, 
           int xOffset, int yOffset) {

       int oddWidth = width % 2;
       int oddHeight = height % 2;
       int subbandBase = baseIndex;

       subbands[baseIndex].xOffset = xOffset;
       subbands[subbandBase + 2].xOffset = xOffset;
       subbands[subbandBase].yOffset = yOffset;
       subbands[subbandBase + 1].yOffset = yOffset;
       if (oddWidth == 0) {
           subbands[subbandBase].width = width/2;
           subbands[subbandBase + 1].width = subbands[subbandBase].width;
           subbands[subbandBase + 2].width = subbands[subbandBase].width;
           subbands[subbandBase + 3].width = subbands[subbandBase].width;
       } else {
           subbands[subbandBase].width = (width+1)/2;
           subbands[subbandBase + 1].width = subbands[subbandBase].width - 1;
           subbands[subbandBase + 2].width = subbands[subbandBase].width;
           subbands[subbandBase + 3].width = subbands[subbandBase + 1].width;
       } 
       subbands[subbandBase + 1].xOffset = subbands[subbandBase].width + xOffset;
       subbands[subbandBase + 3].xOffset = subbands[subbandBase + 1].xOffset;
       if (oddHeight == 0) {
           subbands[subbandBase].length = height/2;
           subbands[subbandBase + 1].length = subbands[subbandBase].length;
           subbands[subbandBase + 2].length = subbands[subbandBase].length;
           subbands[subbandBase + 3].length = subbands[subbandBase].length;
       } else {
           subbands[subbandBase].length = (height+1)/2;
           subbands[subbandBase + 1].length = subbands[subbandBase].length;
           subbands[subbandBase + 2].length = subbands[subbandBase].length - 1;
           subbands[subbandBase + 3].length = subbands[subbandBase + 2].length;				
       } 
       subbands[subbandBase + 2].yOffset = subbands[subbandBase].length + yOffset;
       subbands[subbandBase + 3].yOffset = subbands[subbandBase + 2].yOffset;
   }
   /**
    * Decodes every block's entropy-coded data until the end-of-image marker 0xFFA1 and returns
    * quantized values in stream order. Each block may use a different Huffman table, and table
    * segments may appear between blocks.
    */
   private int[] readCoefficients(WsqFileReader wsqFile, int coefficientTotal) {

       int[] coefficients = new int[coefficientTotal];
       // Indexed by code length 1 to 16, with index 0 unused; rebuilt for each block's table and
       // read by readNextHuffmanSymbol.
       int[] maxCode = new int[17];	// 1 to 16
       int[] firstCode = new int[17];
       int[] valuePointer = new int[17];

       // These holders let readBits and readNextHuffmanSymbol update the bit buffer and report a
       // marker met in the stream back to this loop.
       WsqHelper.MutableInt marker = new WsqHelper.MutableInt();
       // The first marker after the frame header is taken raw, since readMarker returns the value
       // itself for type 4.
       marker.value = readMarker(wsqFile, 4);
       WsqHelper.MutableInt currentByteBitLength = new WsqHelper.MutableInt(0);
       WsqHelper.MutableInt currentByte = new WsqHelper.MutableInt(0);
       int table = 0;
       int coefficientIndex = 0;

       while (marker.value != 0xFFA1) { //EOI 
           // A nonzero marker means a block boundary: either the first marker or one the bit
           // reader stopped at. Table segments may come before the start-of-block marker 0xFFA3.
           if (marker.value != 0) {
               while(marker.value != 0xFFA3){
                   readTable(wsqFile, marker.value);					
                   marker.value = readMarker(wsqFile, 4);
               }
               // The block header names the table for this block, and the decode lookup is rebuilt
               // from that table's length counts.
               table = readBlockHeader(wsqFile);
               if (table < 0 || table >= wsqFile.installedHuffmanTables.length
                       || wsqFile.installedHuffmanTables[table] == null) {
                   throw new RuntimeException("Undefined Huffman table");
               }
               WsqHelper.HuffmanBitfields[] huffmanBitfields = initHuffmanBitfields(wsqFile.installedHuffmanTables[table].numberOfCodesForLength);
               assignHuffmanCodes(huffmanBitfields);
               buildHuffmanLookup(huffmanBitfields, maxCode, firstCode, valuePointer,  wsqFile.installedHuffmanTables[table].numberOfCodesForLength);
               // Clearing the bit count makes the next read start on a fresh byte; the marker is
               // cleared so that decoding resumes.
               currentByteBitLength.value = 0;
               marker.value = 0;
           }

           int huffVal = readNextHuffmanSymbol(wsqFile, 
                   firstCode, maxCode, valuePointer, 
                   wsqFile.installedHuffmanTables[table].huffVals, currentByteBitLength, marker, currentByte);

           // -1 means readBits met a marker, which marker now holds; the next turn of the loop
           // handles the boundary or the end. Any symbol value matched by none of the branches
           // below writes nothing.
           if (huffVal == -1 ) { // no huffman code found
               continue;
           } else if (huffVal >= 1 && 
                   huffVal <= 
                       100) { //number of zeros
               // Symbols 1 to 100 are runs of that many zeros written from coefficientIndex;
               // symbol 7 advances the index by 7.
               checkCoefficientRange(coefficientIndex, huffVal, coefficientTotal);
               Arrays.fill(coefficients, 0, coefficientIndex, huffVal);
               coefficientIndex += huffVal;

           } else if (huffVal > 106 && 
                   huffVal < 
                       255) {	//small magnitude coded in the symbol
               // Symbols 107 to 254 carry the value itself offset by 180: 107 gives -73, 181 gives
               // 1 and 254 gives 74.
               checkCoefficientRange(coefficientIndex, 1, coefficientTotal);
               coefficients[coefficientIndex++] = huffVal - 180;

           } else if (huffVal == 101) {	//positive 8-bit magnitude
               // Symbols 101 to 104 are followed by a raw magnitude of 8 or 16 bits, read through
               // the same bit reader; 102 and 104 negate it.
               checkCoefficientRange(coefficientIndex, 1, coefficientTotal);
               coefficients[coefficientIndex++] = readBits(wsqFile, marker, currentByteBitLength, 8, currentByte);

           } else if (huffVal == 102) { //negative 8-bit magnitude
               checkCoefficientRange(coefficientIndex, 1, coefficientTotal);
               coefficients[coefficientIndex++] = -readBits(wsqFile, marker, currentByteBitLength, 8, currentByte);

           } else if (huffVal == 103) { //positive 16-bit magnitude
               checkCoefficientRange(coefficientIndex, 1, coefficientTotal);
               coefficients[coefficientIndex++] = readBits(wsqFile, marker, currentByteBitLength, 16, currentByte);

           } else if (huffVal == 104) { //negative 16-bit magnitude
               checkCoefficientRange(coefficientIndex, 1, coefficientTotal);
               coefficients[coefficientIndex++] = -readBits(wsqFile, marker, currentByteBitLength, 16, currentByte);

           } else if (huffVal == 105) { //8-bit zero run
               // Symbols 105 and 106 give a zero run whose length follows in 8 or 16 raw bits, for
               // runs longer than the 100 that 1 to 100 can express.
               int zeros = readBits(wsqFile, marker, currentByteBitLength, 8, currentByte);
               checkCoefficientRange(coefficientIndex, zeros, coefficientTotal);
               Arrays.fill(coefficients, 0, coefficientIndex, zeros);
               coefficientIndex += zeros;

           } else if (huffVal == 106) { //16-bit zero run
               int zeros = readBits(wsqFile, marker, currentByteBitLength, 16, currentByte);
               checkCoefficientRange(coefficientIndex, zeros, coefficientTotal);
               Arrays.fill(coefficients, 0, coefficientIndex, zeros);
               coefficientIndex += zeros;
           } 
       }
       return coefficients;
   }
   
   private static void checkCoefficientRange(int index, int count, int total) {
       // Requires index + count to be at most total, written as index > total - count so that a
       // large count cannot overflow the sum; with total 100, index 95 and count 6 it fails
       // because 95 > 94.
       if (count < 0 || index < 0 || index > total - count) {
           throw new RuntimeException("Coefficient data exceeds image size");
       }
   }
   
   /**
    * Skips the block length and returns the table ID byte, which readCoefficients checks against
    * the installed tables.
    */
   private int readBlockHeader(WsqFileReader wsqFile) {
       wsqFile.readShort(); //block length
       return wsqFile.readByte(); //huffman table id
   }
   
   /**
    * Lists one entry per code in order of increasing code length, each holding just that length; 2
    * codes of length 2 and 1 of length 3 give 2, 2, 3. A final entry of length 0 marks the end for
    * assignHuffmanCodes, and the 257 slots fit 256 codes plus that entry.
    */
   private WsqHelper.HuffmanBitfields[] initHuffmanBitfields(int[] numberOfCodesForLength) {
       
       WsqHelper.HuffmanBitfields[] huffmanBitfields = new WsqHelper.HuffmanBitfields[257];

       int k = 0;
       for (int i=1; i <= 16; i++) {
           for (int j=1; j <= numberOfCodesForLength[i-1]; j++) {
               huffmanBitfields[k] = new WsqHelper.HuffmanBitfields();
               huffmanBitfields[k].length = i;
               k++;
           }
       }
       huffmanBitfields[k] = new WsqHelper.HuffmanBitfields();
       huffmanBitfields[k].length = 0;
       return huffmanBitfields;
   }   
   
   /**
    * Assigns canonical codes: consecutive values within one length, and a left shift for each
    * extra bit when the length grows. For lengths 2, 2, 3 the codes are 00, 01 and then 10 shifted
    * to 100. It stops at the length-0 entry, so an empty table, whose first entry is already 0,
    * gets no codes.
    */
   private void assignHuffmanCodes(WsqHelper.HuffmanBitfields[] huffmanBitfields) {
	   	int k = 0;
		short codeValue = 0;
		int currentLength = huffmanBitfields[0].length;
		if(huffmanBitfields[k].length != 0) {
			for(;;) {
				huffmanBitfields[k].bits = codeValue;		
				codeValue++;
				k++;				
				if (huffmanBitfields[k].length == currentLength) {
					continue;
				}					
				if (huffmanBitfields[k].length == 0) {
					return; // we are done.
				}
				// Shifting once per missing length covers lengths that have no codes; going from
				// length 2 straight to 5 shifts three times.
				do {
					codeValue <<= 1;
					currentLength++; 
				} while (huffmanBitfields[k].length != currentLength);					
				if (huffmanBitfields[k].length == currentLength) {
					continue;
				} else {// something went wrong
					return;
				}
			}
		}
   }
   /**
    * For each length i, records the first and last code and valuePointer, the position in huffVals
    * of the first symbol of that length. maxCode -1 marks a length with no codes, so any code is
    * greater and decoding reads another bit. With lengths 2, 2, 3: firstCode[2] is 0, maxCode[2]
    * is 1, valuePointer[2] is 0, and firstCode[3] = maxCode[3] = 4 with valuePointer[3] = 2.
    */
   private void buildHuffmanLookup(WsqHelper.HuffmanBitfields[] huffmanBitfields, int[] maxCode, int[] firstCode,
           int[] valuePointer, int[] numberOfCodesForLength) {
       // Cleared first because the same arrays are reused for every block.
       for (int i=0; i<=16; i++) {
           maxCode[i] = 0;
           firstCode[i] = 0;
           valuePointer[i] = 0;
       }
       int k = 0;
       for (int i=1; i <= 16; i++) {
           if (numberOfCodesForLength[i-1] == 0) {
               maxCode[i] = -1;
           } else {
               valuePointer[i] = k;
               firstCode[i] = huffmanBitfields[k].bits;
               k += numberOfCodesForLength[i-1] - 1;
               maxCode[i] = huffmanBitfields[k].bits;
               k++;
           }
       }
   }
   /**
    * Reads one bit, then keeps appending bits while the code exceeds the largest code of its
    * current length. With lengths 2, 2, 3, the bits 1, 0, 0 give codes 1, 2 and 4; 4 is not above
    * maxCode[3], so the symbol is huffVals[2 + 4 - 4]. Returns -1 as soon as readBits reports a
    * marker.
    */
   private int readNextHuffmanSymbol(WsqFileReader wsqFile, int[] firstCode, int[] maxCode,  int[] valuePointer, int[] huffVal ,WsqHelper.MutableInt currentByteBitLength, WsqHelper.MutableInt marker, WsqHelper.MutableInt currentByte) {

       int value = 0;
       
       short code =  (short) readBits(wsqFile, marker, currentByteBitLength, 1, currentByte);

       if (marker.value !=0) {
           return -1;
       }
       int i=1;	
       for (;; ) {
           if (code > maxCode[i]) {
               value =  readBits(wsqFile, marker, currentByteBitLength, 1, currentByte);
               code = (short) ((code << 1) + value);
               if (marker.value !=0) {
                   return -1;
               }
               i++;
               // More than 16 bits without a match cannot be a code of this table.
               if (i > 16) {
                   throw new RuntimeException("Invalid Huffman code");
               }
           } else {
               break;
           }
       }
       int j = valuePointer[i] + code - firstCode[i];
       // Catches tables whose counts and code values do not agree.
       if (j < 0 || j >= huffVal.length) {
           throw new RuntimeException("Invalid Huffman code");
       }
       return huffVal[j];
   }   
   /**
    * Returns the next numBitsToRead bits, most significant first, from a one-byte buffer:
    * currentByte holds the unread low bits and currentByteBitLength says how many remain.
    */
   private int readBits(WsqFileReader wsqFile, WsqHelper.MutableInt marker, WsqHelper.MutableInt currentByteBitLength, int numBitsToRead, WsqHelper.MutableInt currentByte) {
       int ret = 1;

       // When a new byte is loaded, a byte equal to 0xFF followed by a zero byte counts as the
       // data value 0xFF, and the zero is dropped. If the following byte is nonzero and one bit
       // was asked for, the pair is a marker and is stored in marker (0xFF then 0xA1 gives
       // 0xFFA1); the returned 1 is then ignored by readNextHuffmanSymbol, which checks marker.
       if (currentByteBitLength.value == 0) {
           currentByte.value = wsqFile.readByte();
           currentByteBitLength.value = 8;

           if (currentByte.value == 0xFF) {
               int nextByte = wsqFile.readByte();
               if (nextByte != 0) {
                   if (numBitsToRead == 1) {
                       marker.value = (currentByte.value << 8) | nextByte;
                       return ret;
                   }
               }
           }
       }

       // With enough bits buffered, the wanted bits are shifted down and masked, and only the
       // still-unread bits are kept; a buffer 10110 with 5 bits left, read for 2, gives 10 and
       // leaves 110 with 3 bits.
       if (numBitsToRead <= currentByteBitLength.value) {
           int t = currentByte.value >> (currentByteBitLength.value - numBitsToRead);
           ret = t & bitLengthMasks[numBitsToRead];
           currentByteBitLength.value -= numBitsToRead;
           currentByte.value &= bitLengthMasks[currentByteBitLength.value];
       } else {			
           // Otherwise the remaining bits become the high part, shifted left by the shortfall, and
           // the rest comes from the next bytes by recursion. With 101 left and 8 wanted, 101 is
           // shifted left by 5 and five more bits are ORed in; a 16-bit read can recurse twice.
           int readAgain = numBitsToRead - currentByteBitLength.value;
           int t = currentByte.value << readAgain;
           currentByteBitLength.value = 0;

           int t1 = readBits(wsqFile, marker, currentByteBitLength, readAgain, currentByte);

           ret = t | t1;
       }
       return ret;
   }
   
   /**
    * Walks subbands 0 to 63 in order, taking quantized values in the order readCoefficients
    * produced them, and writes each one into its subband's rectangle row by row. A positive q
    * becomes binSize*(q - binCenter) + centerBinSize/2, a negative q mirrors that, and zeros stay
    * 0. With binSize 10, binCenter 0.44, centerBinSize 12 and q = 3, the result is 10*2.56 + 6 =
    * 31.6.
    */
   private float[] unquantizeCoefficients(WsqFileReader wsqFile, int[] quantized, int width, int height) {
       float[] coefficients = new float[width * height];
       int huffValIndex = 0;
       for (int subband=0; subband<64; subband++) {
           if (quantizationTable.binSize[subband] != 0) {
               int pIndex = subbands[subband].yOffset * width + subbands[subband].xOffset;
               int rIndex = 0;
               while (rIndex++ < subbands[subband].length) {
                   for (int csIndex=0; csIndex < subbands[subband].width; csIndex++) {
                       if (quantized[huffValIndex] > 0) {
                           coefficients[pIndex] = quantizationTable.binSize[subband]
                                   * (quantized[huffValIndex] - quantizationTable.binCenter) + quantizationTable.centerBinSize[subband] / 2;
                       } else if (quantized[huffValIndex] < 0) {
                           coefficients[pIndex] = quantizationTable.binSize[subband]
                                   * (quantized[huffValIndex] + quantizationTable.binCenter) - quantizationTable.centerBinSize[subband] / 2;
                       }
                       pIndex++;
                       huffValIndex++;
                   }
                   // Jumps from the end of one subband row to the start of the next row in the
                   // full-width plane.
                   pIndex += width - subbands[subband].width;
               }
           }
       }	
       return coefficients;
   }
   /**
    * Undoes the transform pass by pass from 19 down to scale. Each pass runs doIDWTPass twice:
    * first down every column of the pass rectangle into temp starting at index 0, then along every
    * row of temp back into the rectangle in coefficients, so the plane is rebuilt in place.
    */
   private void inverseDWT(float[] coefficients, int width, int height, int scale) {
       int size = width * height;
       // temp is full size so that any pass rectangle fits at index 0 with the full-width row
       // layout.
       float[] temp = new float[size];

       for(int i=19; i >= scale; i--) {
           int srcIndex = decodePassParameters[i].yOffset * width 
                   + decodePassParameters[i].xOffset;
           int dstIndex = 0;

           // Vertical step: stride 1 between columns and width between samples down a column, with
           // columnPhase choosing which half comes first.
           doIDWTPass(temp, coefficients, dstIndex, srcIndex, 
                   decodePassParameters[i].width,
                   decodePassParameters[i].height, 
                   1, width, 
                   transformTable.lowPassCoeff, 
                   transformTable.highPassCoeff,
                   decodePassParameters[i].columnPhase);

           // The vertical step wrote its result at the start of temp in the same full-width
           // layout, so the row step reads from index 0.
           srcIndex = dstIndex; 
           dstIndex = decodePassParameters[i].yOffset * width + decodePassParameters[i].xOffset;
           // Horizontal step: passWidth and passHeight swap and so do the strides, so each row of
           // the rectangle is filtered, with rowPhase choosing which half comes first.
           doIDWTPass(coefficients, temp, dstIndex, srcIndex, 
                   decodePassParameters[i].height, 
                   decodePassParameters[i].width, 
                   width, 1,
                   transformTable.lowPassCoeff, transformTable.highPassCoeff,decodePassParameters[i].rowPhase);
       }
   }
   /**
    * Synthesis in one direction. Each of passWidth input lines holds a low half and a high half,
    * and the output line of passHeight samples interleaves upsampled low-pass and high-pass
    * filtering of them. inputRowStride steps between lines and inputColumnStride between samples
    * of a line, and the output uses the same strides. At the ends of each half the read pointer
    * reflects instead of leaving the half.
    */
   private void doIDWTPass(float[] output, float[] input, int outputStartIndex, int inputStartIndex, 
           int passWidth, int passHeight, int inputRowStride, int inputColumnStride,
           float[] lowPassCoeff, float[] highPassCoeff, int phaseShift) {

       int upperEdgeCount = 0;
       
       boolean oddLength = false;
       // An odd line length makes the halves unequal; here the high half is the longer one, so 7
       // samples split 4 high and 3 low.
       if (passHeight % 2 != 0) { // odd phase
           oddLength = true;
       }
       
       boolean halfSample = false;
       // An odd-length high-pass filter selects the first set of offsets, phases and edge flags
       // below, and an even one selects the second.
       if (highPassCoeff.length % 2 != 0) { // odd length of high pass
           halfSample = true;
       }

       // Calculate lengths of the two halves
       int lowLength, highLength;
       if (oddLength) {
           highLength = (passHeight+1)/2;
           lowLength = highLength - 1;
       } else {
           highLength = passHeight/2;
           lowLength = highLength;
       }     
       //Set up for symmetrical/whole or half sample parameters
       boolean wholeSample;
       int lowSign;
       int initialUpperEdgeCount;
       int dHighStop;
       int dLowStop;
       int highConvolutionPhase;
       int lowConvolutionPhase;

       //Edge conditions
       boolean highLowerEdge;
       boolean highUpperEdge;
       boolean lowLowerEdge;
       boolean lowUpperEdge;
       
       if (halfSample) {
           wholeSample = false;
           lowSign = 1;
           initialUpperEdgeCount = 0;
           // The stop values are where the pointer starts inside each half, in samples; a 7-tap
           // high-pass gives 1 with phase 1, and a 9-tap low-pass gives 1 with phase 1.
           dHighStop = (highPassCoeff.length - 1) / 4;
           dLowStop = (lowPassCoeff.length + 1) / 4 - 1;
           highConvolutionPhase = (highPassCoeff.length - 1) / 2 % 2;
           lowConvolutionPhase = (lowPassCoeff.length + 1) / 2 % 2;
           if (oddLength) { // odd length subband
               // An edge flag that is true makes the border sample repeat once before the pointer
               // turns back; a false one turns the pointer at once.
               highLowerEdge = false;
               highUpperEdge = false;
               lowLowerEdge = true;
               lowUpperEdge = true;
           } else { // even length subband
               highLowerEdge = false;
               highUpperEdge = true;
               lowLowerEdge = true;
               lowUpperEdge = false;
           }	 
       } else {
           wholeSample = true;
           lowSign = -1;
           initialUpperEdgeCount = 2;
           // With 8 taps the stop is 1 and the phase 0.
           dHighStop = highPassCoeff.length / 4 - 1;
           dLowStop = lowPassCoeff.length / 4 - 1;
           highConvolutionPhase = highPassCoeff.length / 2 % 2;
           lowConvolutionPhase = lowPassCoeff.length / 2 % 2;

           if (oddLength) {
               highLowerEdge = true;
               highUpperEdge = false;
               lowLowerEdge = true;
               lowUpperEdge = true;
           } else { // even
               highLowerEdge = true;
               highUpperEdge = true;
               lowLowerEdge = true;
               lowUpperEdge = true;
           }
           // A filter shorter than four taps gives -1; the stop is clamped to 0 and the lower-edge
           // repeat is switched off.
           if (dHighStop == -1) {
               dHighStop = 0;
               highLowerEdge = false; 
           }
           if (dLowStop == -1) {
               dLowStop = 0;
               lowLowerEdge = false; 
           }
           // the low pass filter is negated for this pass and restored at the end
           for(int j=0; j<lowPassCoeff.length; j++) {
               // This flips the shared transformTable array in place, so the restore at the end
               // must stay paired with it, or every later pass would use the negated filter.
               lowPassCoeff[j] = -lowPassCoeff[j];
           }
       }

       // Do the convolution and upsample, one column at a time				 
       for (int xIndex=0; xIndex<passWidth; xIndex++) { 
           // High-pass terms are assigned and low-pass terms added at the same output positions,
           // so each row step does the high part first to keep the high pointer at or ahead of the
           // low one.
           int highOutput = outputStartIndex + xIndex * inputRowStride;
           int lowOutput = highOutput;
           // The first two outputs are cleared because the first low-pass step can add to two
           // samples when the first high-pass step assigns only one.
           output[lowOutput] = 0.0f;
           output[lowOutput + inputColumnStride] = 0.0f;

           int lowStart;
           int highStart;
           // phaseShift nonzero puts the low half first in the input line, followed by the high
           // half; zero puts the high half first.
           if (phaseShift != 0) {
               lowStart = inputStartIndex + xIndex * inputRowStride;
               highStart = lowStart + inputColumnStride * lowLength;
           } else {       	
               highStart = inputStartIndex + xIndex * inputRowStride;
               lowStart = highStart + inputColumnStride * highLength;
           }

           int highEnd = highStart + (highLength - 1) * inputColumnStride;
           // Each filter starts dStop samples into its half and walks backwards (negative step),
           // reflecting at the borders.
           int highPtr = highStart + dHighStop * inputColumnStride;
           int highStep = -inputColumnStride;
           int highPhase = highConvolutionPhase;
           boolean highLower = highLowerEdge;
           boolean highUpper = highUpperEdge;

           int lowEnd = lowStart + (lowLength - 1) * inputColumnStride;
           int lowPtr = lowStart + dLowStop * inputColumnStride;
           int lowStep = -inputColumnStride;
           int lowPhase = lowConvolutionPhase;
           boolean lowLower = lowLowerEdge;
           boolean lowUpper = lowUpperEdge;
           int sign = lowSign;

           // Each iteration uses one low-half position; after the first, both phases are 1, so
           // every later iteration writes two outputs from each filter.
           for (int rowIndex=0; rowIndex<lowLength; rowIndex++) {
               // high pass contribution, written first
               for (int phase=highPhase; phase>=0; phase--) {
                   boolean lower = highLower;
                   boolean upper = highUpper;
                   int ptr = highPtr;
                   int step = highStep;
                   // Only taps of one parity, chosen by phase, are applied, because after
                   // upsampling every other tap meets a real sample.
                   output[highOutput] = input[ptr] * highPassCoeff[phase];
                   for (int c=phase + 2; c<highPassCoeff.length; c += 2) {
                       // At the first sample of the half the pointer either repeats it once (edge
                       // flag set) or turns forward; at the last sample it either repeats it or
                       // turns back.
                       if (ptr == highStart) { //lower border
                           if (lower) {
                               step = 0;
                               lower = false;
                           } else {
                               step = inputColumnStride;
                           }
                       }
                       if (ptr == highEnd) { //upper border
                           if (upper) {
                               step = 0;
                               upper = false;
                           } else {
                               step = -inputColumnStride;
                           }
                       }
                       ptr += step;
                       output[highOutput] += input[ptr] * highPassCoeff[c];
                   }
                   highOutput += inputColumnStride;
               }
               // The same border rule moves the starting pointer for the next pair of outputs.
               if (highPtr == highStart) {
                   if (highLower) {
                       highStep = 0;
                       highLower = false;
                   } else {
                       highStep = inputColumnStride;
                   }
               }
               highPtr += highStep;
               highPhase = 1;

               // low pass contribution, accumulated
               for (int phase=lowPhase; phase>=0; phase--) {
                   boolean lower = lowLower;
                   boolean upper = lowUpper;
                   int ptr = lowPtr;
                   int step = lowStep;
                   upperEdgeCount = initialUpperEdgeCount;
                   // The sign applied with the low-pass taps: sign until the pointer turns at the
                   // lower border, then 1, and -1 after turning back at the upper border in the
                   // whole-sample path.
                   int coeffSign = sign;
                   for (int c=phase; c<lowPassCoeff.length; c += 2) {
                       if (ptr == lowStart) { //lower border
                           if (lower) {
                               step = 0;
                               lower = false;
                           } else {
                               step = inputColumnStride;
                               coeffSign = 1;
                           }
                       }
                       if (ptr == lowEnd) { //upper border
                           if (upper) {
                               step = 0;
                               upper = false;
                               // Whole-sample with an odd length: upperEdgeCount counts down on
                               // each repeat and becomes the sign, so starting from 2 the border
                               // sample is taken with 1 and then 0, after which the edge stops
                               // repeating.
                               if (wholeSample && oddLength) {
                                   upper = true;
                                   upperEdgeCount--;
                                   coeffSign = upperEdgeCount;
                                   if (coeffSign == 0) {
                                       upper = false;
                                   }
                               }
                           } else {
                               step = -inputColumnStride;
                               if (wholeSample) {
                                   coeffSign = -1;
                               }
                           }
                       }
                       output[lowOutput] += input[ptr] * lowPassCoeff[c] * coeffSign;
                       ptr += step;
                   }
                   lowOutput += inputColumnStride;
               }
               // Once the pointer has turned at the lower border, later outputs start with sign 1.
               if (lowPtr == lowStart) {
                   if (lowLower) {
                       lowStep = 0;
                       lowLower = false;
                   } else {
                       lowStep = inputColumnStride;
                       sign = 1;
                   }
               }
               lowPtr += lowStep;
               lowPhase = 1;
           }

           // remaining high pass outputs
           if (oddLength) {
               // The high half may still owe outputs, depending on line parity and the high
               // filter's starting phase; the loop below runs from phase 1 down to highPhase, so 0
               // gives two outputs, 1 gives one and 2 gives none.
               if (highConvolutionPhase != 0) {
                   highPhase = 1;
               } else {
                   highPhase = 0;
               }
           } else if (highConvolutionPhase != 0) {
               highPhase = 2;
           } else {
               highPhase = 1;
           }
           for (int phase=1; phase>=highPhase; phase--) {
               boolean lower = highLower;
               boolean upper = highUpper;
               int ptr = highPtr;
               int step = highStep;
               output[highOutput] = input[ptr] * highPassCoeff[phase];
               for (int c=phase + 2; c<highPassCoeff.length; c += 2) {
                   if (ptr == highStart) { //lower border
                       if (lower) {
                           step = 0;
                           lower = false;
                       } else {
                           step = inputColumnStride;
                       }
                   }
                   if (ptr == highEnd) { //upper border
                       if (upper) {
                           step = 0;
                           upper = false;
                       } else {
                           step = -inputColumnStride;
                       }
                   }
                   ptr += step;
                   output[highOutput] += input[ptr] * highPassCoeff[c];
               }
               highOutput += inputColumnStride;
           }

           // remaining low pass outputs
           if (oddLength) {
               if (lowConvolutionPhase != 0) {
                   lowPhase = 1;
               } else {
                   lowPhase = 0;
               }
               // A two-tap low-pass filter on an odd line steps the pointer back one sample and
               // starts upperEdgeCount at 1 rather than at initialUpperEdgeCount; the loop below
               // keeps that value instead of resetting it.
               if (lowPassCoeff.length == 2) {
                   lowPtr -= lowStep;
                   upperEdgeCount = 1;
               }
           } else if (lowConvolutionPhase != 0) {
               lowPhase = 2;
           } else {
               lowPhase = 1;
           }
           for (int phase=1; phase>=lowPhase; phase--) {
               boolean lower = lowLower;
               boolean upper = lowUpper;
               int ptr = lowPtr;
               int step = lowStep;
               int coeffSign = sign;
               if (lowPassCoeff.length != 2) {
                   upperEdgeCount = initialUpperEdgeCount;
               }
               for (int c=phase; c<lowPassCoeff.length; c += 2) {
                   if (ptr == lowStart) { //lower border
                       if (lower) {
                           step = 0;
                           lower = false;
                       } else {
                           step = inputColumnStride;
                           coeffSign = 1;
                       }
                   }
                   if (ptr == lowEnd) { //upper border
                       if (upper) {
                           step = 0;
                           upper = false;
                           if (wholeSample && oddLength) {
                               upper = true;
                               upperEdgeCount--;
                               coeffSign = upperEdgeCount;
                               if (coeffSign == 0) {
                                   upper = false;
                               }
                           }
                       } else {
                           step = -inputColumnStride;
                           if (wholeSample) {
                               coeffSign = -1;
                           }
                       }
                   }
                   output[lowOutput] += input[ptr] * lowPassCoeff[c] * coeffSign;
                   ptr += step;
               }
               lowOutput += inputColumnStride;
           }
       }
       // Restores the low-pass array negated at the start, so transformTable is as it was once the
       // pass returns.
       if (!halfSample) {
           for(int j=0;j<lowPassCoeff.length;j++) {
               lowPassCoeff[j] = -lowPassCoeff[j];
           }
       }
   }
   
   
   /**
    * Converts the top-left width by height area of a plane whose rows are origWidth long into
    * opaque grey ARGB. Each value becomes coefficient*rescale + midpoint, truncated toward zero
    * and clamped; -10 with rescale 2 and midpoint 128 gives 108.
    */
   private int[] scalePixels(float[] coefficients, int origWidth, int width, int height, 
           float midpoint, float rescale) {
       int[] argb = new int[width * height];
       
       for (int y=0, i=0, ai=0; y<height; y++, i+=origWidth) {
           for (int x=0, j=i; x<width; x++, j++, ai++) {
               int g = (int) (coefficients[j] * rescale + midpoint);

               // Clamps to 0 to 255; any value of 255 or more ends as 255.
               if (g < 0) {
                   g = 0;
               } else if (g > 254) {
                   g = 255;
               }
               // Alpha is fully opaque and the same grey goes into red, green and blue, so 108
               // gives 0xFF6C6C6C.
               argb[ai] = 0xFF000000 | (g << 16) | (g << 8 ) | g;
           }            
       }
       return argb;
   }

   /**
    * Entry n keeps the low n bits; readBits indexes it with counts 0 to 8, the most one buffered
    * byte can hold.
    */
   static int[] bitLengthMasks = {   0x00000000,	// 00000000
                     						 0x00000001,	// 00000001 r(1)
                     						 0x00000003,	// 00000011 r(2)
                     						 0x00000007,	// 00000111 r(3)
                    							 0x0000000F,	// 00001111 r(4)
                     						 0x0000001F,	// 00011111 r(5)
                     						 0x0000003F,	// 00111111 r(6)
                     						 0x0000007F, 	// 01111111 r(7)
                     						 0x000000FF};	// 11111111 r(8)
   
   /**
    * argb holds height rows of width pixels, one row after another, as packed by scalePixels.
    */
   public static class DecodedImage {
       int height;
       int width;
       int[] argb;
   }
    
    /**
     * Filled by readFrameHeader; midpoint and rescale are already divided by their decimal
     * exponents.
     */
    static class FrameHeader
    {
        int blackCalibrationValue;
        int whiteCalibrationValue;
        int height;
        int width;
        float midpoint;
        float rescale;
        int encoderAlgorithmID;
        int encoderSoftwareID;
    }
    
    /**
     * Full-length filters with both sides filled by the mirroring in readTransformTable;
     * doIDWTPass negates lowPassCoeff in place for the duration of a pass.
     */
    static class TransformTable
    {
        float[] lowPassCoeff;
        float[] highPassCoeff;				
    }
    
    /**
     * One bin center for all subbands, plus bin and center-bin sizes indexed by subband number 0
     * to 63.
     */
    static class QuantizationTable
    {
        float binCenter;
        float[] binSize = new float[64];
        float[] centerBinSize = new float[64];	
    }

    /**
     * numberOfCodesForLength[i] counts the codes that are i + 1 bits long, and huffVals lists
     * symbols in code order. remainingBytesInFile only matters while a segment is being parsed.
     */
    static class HuffmanTable 
    {
        final int[] numberOfCodesForLength = new int[16];
        int[] huffVals;
        int tableID;
        int remainingBytesInFile;
    }

    /**
     * Rectangle of one inverse-transform pass in the full plane, with phases of 0 or 1.
     */
    static class DecodePassParameters {
        int rowPhase;
        int columnPhase;
        int xOffset;
        int yOffset;
        int width;
        int height;
    };

    /**
     * Rectangle of one subband in the coefficient plane; length is its height in rows.
     */
    static class Subband
    {
        int xOffset;
        int yOffset;
        int width;
        int length;
    }
    
    /**
     * Milliseconds spent in each decode stage, measured with System.currentTimeMillis.
     */
    static class Feedback
    {
        public long decodeTime;
        public long unquantiseTime;
        public long idwtTime;
        public long packBitmapTime;
    }
    
    /**
     * Filled by the table readers and init during decode and read by the later stages. Because
     * decode rewrites these fields and doIDWTPass negates the low-pass filter in place, two
     * decodes on one instance must not run at the same time.
     */
    WsqDecoder.QuantizationTable quantizationTable = new QuantizationTable();
    WsqDecoder.TransformTable transformTable = new WsqDecoder.TransformTable();
    /**
     * Sized and filled again by initSubbands and initDecodePassParameters on every decode.
     */
    WsqDecoder.Subband[] subbands;
    WsqDecoder.DecodePassParameters[] decodePassParameters;
    
    static class Arrays
    {
        /**
         * The argument order is array, value, offset, length, unlike java.util.Arrays;
         * readCoefficients calls it as fill(coefficients, 0, index, count) to zero count entries
         * starting at index.
         */
        static void fill(int[] array, int element, int offset, int length)
        {
            java.util.Arrays.fill( array, offset, offset + length, element );
        }
    }
}
