package com.pritanex;

parcelable PritanexFingerprintUserRecord;
