package Renlarel;

import static java.nio.charset.StandardCharsets.US_ASCII;

/**
 * A caller's use of JavaRenlarel: opens each device in turn, verifies its PIN, writes a module and
 * reads it back, lists the modules and closes the device. Run it after the build with
 * java -Djava.library.path=target -cp target/classes Renlarel.Example
 */
public class Example {

	private static final JavaRenlarel ele = new JavaRenlarel();

	/** Prints EleGetLastError's value when a call returned false. */
	private static boolean check(boolean done, String call) {
		// The result is passed through unchanged, so check can sit inside conditions and loop
		// headers.
		if (!done)
			System.out.println(call + " returned false, last error 0x" + Integer.toHexString(ele.EleGetLastError()));
		return done;
	}

	public static void main(String[] args) {
		// The open calls return the context through device[0], so this one slot is reused for
		// every device.
		ELE_DEVICE_CONTEXT[] device = new ELE_DEVICE_CONTEXT[1];
		boolean open = check(ele.EleOpenFirstDevice(null, null, null, JavaRenlarel.ELE_SHARE_MODE, device), "EleOpenFirstDevice");
		while (open) {
			ELE_DEVICE_CONTEXT ctx = device[0];
			System.out.println("Device " + new String(ctx.ucSerialNumber, US_ASCII));
			byte[] text = "Hello from the example".getBytes(US_ASCII), read = new byte[256];
			int[] size = new int[1], count = new int[1];
			// The && chain stops at the first false call, so read-back prints only after PIN,
			// write and read all succeeded, with size[0] holding the bytes read.
			if (check(ele.EleVerifyPin(ctx, "12345678".getBytes(US_ASCII)), "EleVerifyPin")
					&& check(ele.EleWriteModule(ctx, "example", text, text.length, size), "EleWriteModule")
					&& check(ele.EleReadModule(ctx, "example", read, read.length, size), "EleReadModule"))
				System.out.println("  read back: " + new String(read, 0, size[0], US_ASCII));
			String[] name = new String[1];
			// Listing ends when a call returns false; 16 is the name buffer length passed each
			// time.
			for (boolean more = check(ele.EleGetFirstModuleName(ctx, name, 16, count, size), "EleGetFirstModuleName"); more;
					more = check(ele.EleGetNextModuleName(ctx, name, 16, count, size), "EleGetNextModuleName"))
				System.out.println("  module " + name[0] + ": " + size[0] + " bytes, " + count[0] + " modules");
			check(ele.EleClose(ctx), "EleClose");
			// The loop ends when no further device opens, after ctx has been closed.
			open = check(ele.EleOpenNextDevice(device), "EleOpenNextDevice");
		}
	}
}
