package com.pritanex;

parcelable PritanexSignatureCapturePoint;
