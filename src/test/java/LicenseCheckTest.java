import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start: the licence stand-in is asked and refuses, the answer shows, then the game's canvas. */
@RunWith(EmulatorHarness.Runner.class)
public class LicenseCheckTest {

	@Test
	public void refusedLicenseShowsThenTheGameGoesOn() throws Exception {
		EmulatorHarness h = EmulatorHarness.start("/test.jad");
		h.waitUntil(10000, () -> h.current() instanceof Form);
		assertEquals("License: invalid", ((StringItem) ((Form) h.current()).get(0)).getText());
		assertEquals("/mrc?app=racing&subNo=0000000001", h.licenseRequests().get(0));
		h.waitUntil(15000, () -> h.current() instanceof Canvas);
		assertTrue(h.errors().toString(), h.errors().isEmpty());
	}
}
