/*
 * Holder for version numbers, a client id and 128 description bytes, taken by EleGetVersion as an
 * array.
 */
package Renlarel;

class ELE_LIBVERSIONINFO {

	public int ulVersionInfoSize;
	
	public int ulMajorVersion;
	public int ulMinorVersion;
	public int ulClientID;

	public byte acDesp[]=new byte[128];
}
