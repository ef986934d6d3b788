package com.pritanex;

parcelable PritanexSmartcardSession;
