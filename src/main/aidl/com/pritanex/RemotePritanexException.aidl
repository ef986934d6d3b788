package com.pritanex;

parcelable RemotePritanexException;
