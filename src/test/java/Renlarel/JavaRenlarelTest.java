/*
 * Drives JavaRenlarel's device, PIN, module, control, sign and update calls through JUnit, and
 * checks both the successful results and, for each refused call, the code EleGetLastError reports
 * right after it. Each test starts with a device opened in exclusive mode by openFirst and ends
 * with close, so ctx is shared across a test's steps. Results come back through one-element arrays
 * such as device and size, which the calls fill. Tests that change the PIN or the vendor
 * description restore them in finally blocks, so later tests still see the starting values.
 */
package Renlarel;

import static Renlarel.JavaRenlarel.*;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Every job through JavaRenlarel and the stand-in library; each test opens device 0 as ctx. */
public class JavaRenlarelTest {

	/**
	 * Both devices accept this PIN at the start, and pinVerifiesOnlyWhenEqualAndChanges must set
	 * it back to this value.
	 */
	private static final byte[] PIN = bytes("12345678");

	private final JavaRenlarel ele = new JavaRenlarel();
	/**
	 * EleOpenFirstDevice and EleOpenNextDevice fill this one-slot array, and openSerial reuses it,
	 * so each open overwrites the slot.
	 */
	private final ELE_DEVICE_CONTEXT[] device = new ELE_DEVICE_CONTEXT[1];
	/**
	 * Write, read, list and control calls all put their byte count in this shared slot.
	 */
	private final int[] size = new int[1];
	private ELE_DEVICE_CONTEXT ctx;

	private static byte[] bytes(String text) {
		return text.getBytes(US_ASCII);
	}

	/**
	 * Asserts that a call was refused for the expected reason, reading EleGetLastError directly
	 * after the call.
	 */
	private void fails(boolean done, int error) {
		assertFalse(done);
		assertEquals(error, ele.EleGetLastError());
	}

	/**
	 * Filters the first open by serial number. The caller must close the context it gets back,
	 * because the close method below closes only ctx.
	 */
	private ELE_DEVICE_CONTEXT openSerial(String serial) {
		assertTrue(ele.EleOpenFirstDevice(null, null, bytes(serial), ELE_SHARE_MODE, device));
		return device[0];
	}

	@Before
	public void openFirst() {
		assertTrue(ele.EleOpenFirstDevice(null, null, null, ELE_EXCLUSIVE_MODE, device));
		ctx = device[0];
	}

	@After
	public void close() {
		// Only ctx is closed here, so contexts from openSerial or EleOpenNextDevice are closed
		// inside their tests. In closedHandleIsRefused this is a second close, and its false
		// result is ignored.
		ele.EleClose(ctx);
	}

	@Test
	public void opensEachDeviceInTurnThenNoMore() {
		assertArrayEquals(bytes("SN000001"), ctx.ucSerialNumber);
		assertTrue(ele.EleOpenNextDevice(device));
		ELE_DEVICE_CONTEXT next = device[0];
		assertArrayEquals(bytes("SN000002"), next.ucSerialNumber);
		assertNotEquals(ctx.hDevice, next.hDevice);
		// After the second device there are no more, so the call returns false with
		// ELE_NO_MORE_DEVICE.
		fails(ele.EleOpenNextDevice(device), ELE_NO_MORE_DEVICE);
		assertTrue(ele.EleClose(next));
	}

	@Test
	public void filtersAndShareModeChooseWhatOpens() {
		ELE_DEVICE_CONTEXT master = openSerial("SN000002");
		assertEquals(1, master.ulIndex);
		assertArrayEquals(bytes("MASTKEY1"), master.ucDesp);
		assertTrue(ele.EleClose(master));
		ELE_DEVICE_CONTEXT user = openSerial("SN000001");
		// With a serial filter on the first open, EleOpenNextDevice finds no further match, even
		// though another device exists.
		fails(ele.EleOpenNextDevice(device), ELE_NO_MORE_DEVICE);
		assertTrue(ele.EleClose(user));
		// A serial that no device carries makes the first open fail with the same no-more-device
		// code.
		fails(ele.EleOpenFirstDevice(null, null, bytes("SN000009"), ELE_SHARE_MODE, device), ELE_NO_MORE_DEVICE);
		fails(ele.EleOpenFirstDevice(null, null, null, 2, device), ELE_INVALID_SHARE_MODE);
	}

	@Test
	public void closedHandleIsRefused() {
		assertTrue(ele.EleClose(ctx));
		// Once a context is closed, closing it again fails, and other calls on it report
		// ELE_INVALID_DEVICE_HANDLE.
		fails(ele.EleClose(ctx), ELE_CLOSE_DEVICE_FAILED);
		fails(ele.EleVerifyPin(ctx, PIN), ELE_INVALID_DEVICE_HANDLE);
	}

	@Test
	public void versionRecordIsFilled() {
		ELE_LIBVERSIONINFO[] info = new ELE_LIBVERSIONINFO[1];
		assertTrue(ele.EleGetVersion(info));
		// The version record reports its own size, 144, and its description must not start with a
		// zero byte.
		assertEquals(144, info[0].ulVersionInfoSize);
		assertEquals(1, info[0].ulMajorVersion);
		assertEquals(0, info[0].ulMinorVersion);
		assertNotEquals(0, info[0].acDesp[0]);
	}

	@Test
	public void pinVerifiesOnlyWhenEqualAndChanges() {
		// The right PIN missing its last digit is refused.
		fails(ele.EleVerifyPin(ctx, bytes("1234567")), ELE_DEVICE_PIN_ERROR);
		fails(ele.EleChangePin(ctx, bytes("wrong"), bytes("87654321")), ELE_DEVICE_PIN_ERROR);
		// A 17-byte new PIN is refused, while the 8-byte one below is accepted.
		fails(ele.EleChangePin(ctx, PIN, new byte[17]), ELE_INVALID_PARAMETER);
		assertTrue(ele.EleChangePin(ctx, PIN, bytes("87654321")));
		try {
			fails(ele.EleVerifyPin(ctx, PIN), ELE_DEVICE_PIN_ERROR);
			assertTrue(ele.EleVerifyPin(ctx, bytes("87654321")));
		} finally {
			// Restoring the original PIN here means later tests that verify with PIN still pass if
			// an assertion in the try fails.
			assertTrue(ele.EleChangePin(ctx, bytes("87654321"), PIN));
		}
	}

	@Test
	public void modulesNeedThePinAndAreReadAndRenamed() {
		fails(ele.EleWriteModule(ctx, "mod-rw", bytes("contents"), 8, size), ELE_SECURITY_STATE_MISMATCH);
		assertTrue(ele.EleVerifyPin(ctx, PIN));
		// Even after the PIN is verified, 257 bytes is over the module size, which
		// controlReadsAndSetsTheDevice reads as 256.
		fails(ele.EleWriteModule(ctx, "mod-big", new byte[257], 257, size), ELE_MODULE_SIZE_BEYOND);
		fails(ele.EleWriteModule(ctx, "", bytes("x"), 1, size), ELE_INVALID_PARAMETER);
		assertTrue(ele.EleWriteModule(ctx, "mod-rw", bytes("contents"), 8, size));
		assertEquals(8, size[0]);
		byte[] read = new byte[256];
		// A read length of 4 returns the first 4 of the 8 stored bytes, and size is 4.
		assertTrue(ele.EleReadModule(ctx, "mod-rw", read, 4, size));
		assertEquals("cont", new String(read, 0, size[0], US_ASCII));
		assertTrue(ele.EleWriteModule(ctx, "mod-other", bytes("x"), 1, size));
		// Renaming onto an existing name fails. Renaming to a free name moves the contents, so the
		// old name no longer reads.
		fails(ele.EleChangeModuleName(ctx, "mod-rw", "mod-other"), ELE_OBJECT_NAME_ALREADY_EXIST);
		assertTrue(ele.EleChangeModuleName(ctx, "mod-rw", "mod-renamed"));
		fails(ele.EleReadModule(ctx, "mod-rw", read, 256, size), ELE_MODULE_NOT_FOUND);
		assertTrue(ele.EleReadModule(ctx, "mod-renamed", read, 256, size));
		assertEquals("contents", new String(read, 0, size[0], US_ASCII));
	}

	@Test
	public void listingReturnsEachModuleWithCountAndSize() {
		ELE_DEVICE_CONTEXT master = openSerial("SN000002");
		assertTrue(ele.EleVerifyPin(master, PIN));
		assertTrue(ele.EleWriteModule(master, "list-a", new byte[3], 3, size));
		assertTrue(ele.EleWriteModule(master, "list-bb", new byte[5], 5, size));
		String[] name = new String[1];
		int[] count = new int[1];
		// A name buffer length of 1 is too small for the module names here.
		fails(ele.EleGetFirstModuleName(master, name, 1, count, size), ELE_INSUFFICIENT_BUFFER);
		Map<String, Integer> listed = new HashMap<>();
		// The loop ends when a call returns false, and the last error is then
		// ELE_MODULE_NOT_FOUND. Count holds the total, which must equal the number of distinct
		// names collected.
		for (boolean more = ele.EleGetFirstModuleName(master, name, 16, count, size); more;
				more = ele.EleGetNextModuleName(master, name, 16, count, size))
			listed.put(name[0], size[0]);
		assertEquals(ELE_MODULE_NOT_FOUND, ele.EleGetLastError());
		assertEquals(listed.size(), count[0]);
		assertEquals(Integer.valueOf(3), listed.get("list-a"));
		assertEquals(Integer.valueOf(5), listed.get("list-bb"));
		assertTrue(ele.EleClose(master));
	}

	@Test
	public void controlReadsAndSetsTheDevice() {
		byte[] out = new byte[8];
		assertTrue(ele.EleControl(ctx, ELE_GET_DEVICE_SERIAL, null, 0, out, 8, size));
		assertArrayEquals(ctx.ucSerialNumber, out);
		assertTrue(ele.EleControl(ctx, ELE_GET_MODULE_SIZE, null, 0, out, 8, size));
		assertEquals(4, size[0]);
		// The module size comes back as a 4-byte little-endian int, 256.
		assertEquals(256, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// An output length of 7 is one byte short of the 8-byte vendor description, so the call
		// fails and size reports the 8 bytes needed.
		fails(ele.EleControl(ctx, ELE_GET_VENDOR_DESC, null, 0, out, 7, size), ELE_INSUFFICIENT_BUFFER);
		assertEquals(8, size[0]);
		assertTrue(ele.EleControl(ctx, ELE_SET_VENDOR_DESC, bytes("NEWDESC"), 7, null, 0, size));
		try {
			assertTrue(ele.EleControl(ctx, ELE_GET_VENDOR_DESC, null, 0, out, 8, size));
			// The 7 bytes that were set come back padded to 8 with a zero byte.
			assertArrayEquals(bytes("NEWDESC\0"), out);
		} finally {
			assertTrue(ele.EleControl(ctx, ELE_SET_VENDOR_DESC, bytes("USERKEY1"), 8, null, 0, size));
		}
		// An unrecognised function code gives ELE_UNSUPPORTED_FUNCTION.
		fails(ele.EleControl(ctx, 0x7777, null, 0, out, 8, size), ELE_UNSUPPORTED_FUNCTION);
	}

	@Test
	public void resetDropsTheVerifiedPin() {
		assertTrue(ele.EleVerifyPin(ctx, PIN));
		// The reset clears the verified PIN, so a write that needs it is refused again.
		assertTrue(ele.EleControl(ctx, ELE_RESET_DEVICE, null, 0, null, 0, size));
		fails(ele.EleWriteModule(ctx, "mod-reset", bytes("x"), 1, size), ELE_SECURITY_STATE_MISMATCH);
	}

	@Test
	public void executeRunsOnlyAModuleThatExists() {
		byte[] out = new byte[8];
		// An unknown module name fails even before the PIN is verified. For a written module, the
		// output equals the input: 5 bytes.
		fails(ele.EleExecute(ctx, "mod-none", bytes("input"), 5, out, 8, size), ELE_MODULE_NOT_FOUND);
		assertTrue(ele.EleVerifyPin(ctx, PIN));
		assertTrue(ele.EleWriteModule(ctx, "mod-exec", bytes("code"), 4, size));
		assertTrue(ele.EleExecute(ctx, "mod-exec", bytes("input"), 5, out, 8, size));
		assertEquals("input", new String(out, 0, size[0], US_ASCII));
	}

	@Test
	public void signIsTheHmacOfTheDataKeyedWithTheModule() throws Exception {
		byte[] key = bytes("module-key"), data = bytes("data to sign"), signature = new byte[64];
		// The key bytes stand for the module. The signature equals HMAC-SHA256 of the data under
		// that key, 32 bytes in the 64-byte buffer, so only size bytes are compared.
		assertTrue(ele.EleSign(ctx, data, "SHA256", key, key.length, signature, signature.length, size));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		assertArrayEquals(mac.doFinal(data), Arrays.copyOf(signature, size[0]));
		fails(ele.EleSign(ctx, data, "NO-SUCH-DIGEST", key, key.length, signature, 64, size), ELE_INVALID_PARAMETER);
	}

	@Test
	public void updateWritesThePackagedModule() {
		// The package holds a module name, a zero byte, then the contents, and it is written here
		// without verifying the PIN. A package with no zero byte is refused with
		// ELE_INVALID_PACKAGE.
		byte[] update = bytes("mod-update\0new contents"), read = new byte[16];
		assertTrue(ele.EleUpdate(ctx, update, update.length));
		assertTrue(ele.EleReadModule(ctx, "mod-update", read, 16, size));
		assertEquals("new contents", new String(read, 0, size[0], US_ASCII));
		fails(ele.EleUpdate(ctx, bytes("no zero byte"), 12), ELE_INVALID_PACKAGE);
	}
}
