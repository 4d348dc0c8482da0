/*
 * Mutable record of one device's identifiers, open mode and int handles, passed to the device
 * methods of JavaRenlarel.
 */
package Renlarel;

class ELE_DEVICE_CONTEXT {

	public int ulSize;
	public int ulFinger;
	public int ulMask;
	public byte ucDevNumber[]=new byte[8];
	public byte ucDesp[]=new byte[8];
	public byte ucSerialNumber[]=new byte[8];
	public int ulShareMode;
	public int ulIndex;
	public int ulDriverMode;

	public int hDevice;
	public int hMutex;
	
}
