/*
 * Stand-in for the STLport runtime (libstlport_shared) that com.pritanex.jni.OpenJPEGDecoder loads
 * before its decoder. The decoder stand-in (openjpeg.c) is plain C and needs nothing from it, so
 * this library is empty.
 */
