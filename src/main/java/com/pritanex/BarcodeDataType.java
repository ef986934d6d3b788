/*
 * Holds one decoded scan, as filled in by checkForReceivedBarcode: its text and a symbology code.
 */
package com.pritanex;

class BarcodeDataType {
   public String barcode;
   public int symbology;

   BarcodeDataType() {
      this.barcode = "";
      this.symbology = 0;
   }

   BarcodeDataType(String barcode, int symbology) {
      this.barcode = barcode;
      this.symbology = symbology;
   }
}
